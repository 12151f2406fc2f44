/*
 * Holds one player's choices for how their backpack is shown: a visibility mode, an optional
 * custom hide angle, and whether the owner sees their own backpack.
 */
package org.bg52.probablybackpacks.data;

public class PlayerBackpackSettings {

    public enum VisibilityMode {
        ALWAYS, NEVER, AUTO
    }

    /**
     * This class never reads ConfigManager's default visibility, so a new instance always starts
     * at AUTO.
     */
    private VisibilityMode visibilityMode = VisibilityMode.AUTO;
    private double customHideAngle = -1; // -1 means no custom angle is set
    private boolean isSelfVisible = true; // Whether the owner can see their own backpack

    public VisibilityMode getVisibilityMode() {
        return visibilityMode;
    }

    public void setVisibilityMode(VisibilityMode visibilityMode) {
        this.visibilityMode = visibilityMode;
    }

    public double getCustomHideAngle() {
        return customHideAngle;
    }

    public void setCustomHideAngle(double customHideAngle) {
        this.customHideAngle = customHideAngle;
    }

    public boolean isSelfVisible() {
        return isSelfVisible;
    }

    public void setSelfVisible(boolean selfVisible) {
        this.isSelfVisible = selfVisible;
    }
}
