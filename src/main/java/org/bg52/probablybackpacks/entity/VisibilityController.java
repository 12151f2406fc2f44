package org.bg52.probablybackpacks.entity;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/**
 * Handles rotation and visibility logic for backpack armor stands.
 * Syncs rotation with player and implements auto-hide feature.
 */
public class VisibilityController {

    private final ProbablyBackpacks plugin;

    public VisibilityController(ProbablyBackpacks plugin) {
        this.plugin = plugin;
    }

    /**
     * Update backpack rotation and visibility based on player state.
     * Syncs the armor stand rotation with the player's rotation.
     *
     * @param player              The player.
     * @param backpack            The backpack armor stand.
     * @param settings            The player's backpack settings.
     */
    public void updateRotationAndVisibility(Player player, ArmorStand backpack, PlayerBackpackSettings settings) {
        // Offline players and dead stands are skipped without any change. A null settings object
        // is allowed and falls back to AUTO with the configured hide angle.
        if (player == null || backpack == null || !player.isOnline() || backpack.isDead()) {
            return;
        }

        // Determine visibility mode
        PlayerBackpackSettings.VisibilityMode mode = settings != null
                ? settings.getVisibilityMode()
                : PlayerBackpackSettings.VisibilityMode.AUTO;

        // Use custom hide angle if set, otherwise use default from config
        double hideAngle = settings != null && settings.getCustomHideAngle() >= 0
                ? settings.getCustomHideAngle()
                : plugin.getConfigManager().getHideAngle();

        // Stays false for ALWAYS and for any mode the switch does not list, so the backpack is
        // shown by default.
        boolean shouldHide = false;

        switch (mode) {
            case ALWAYS:
                // Always show
                shouldHide = false;
                break;
            case NEVER:
                // Never show
                shouldHide = true;
                break;
            case AUTO:
                // Automatically hide based on game state
                if (player.isSwimming() || player.isGliding() || player.isFlying()) {
                    shouldHide = true;
                } else {
                    // Hide if looking down beyond threshold
                    double pitch = player.getLocation().getPitch();
                    // Bukkit pitch runs from -90 (looking up) to 90 (looking down). With a hide
                    // angle of 60, a pitch of 75 hides the backpack and a pitch of 45 shows it.
                    if (pitch > hideAngle) {
                        shouldHide = true;
                    }
                }
                break;
        }

        // Toggle visibility by swapping head slot item
        EntityEquipment equip = backpack.getEquipment();
        // Some entities have no equipment container. Without one there is nothing to toggle and
        // rotation is not synced either.
        if (equip == null) return;

        if (shouldHide) {
            // Hide: set head to AIR
            if (equip.getHelmet() != null && equip.getHelmet().getType() != Material.AIR) {
                // Only writes when a real item is on the head, so repeated hide calls do not
                // resend equipment.
                equip.setHelmet(new ItemStack(Material.AIR));
            }
        } else {
            // Show: ensure we have the right item equipped
            if (equip.getHelmet() == null || equip.getHelmet().getType() == Material.AIR) {
                // Re-equip from API
                CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
                if (api != null) {
                    // Reads CuriosPaper slot "back", index 0. If nothing is equipped there, the
                    // stand stays bare even in show mode.
                    ItemStack item = api.getEquippedItem(player, "back", 0);
                    if (item != null && item.getType() != Material.AIR) {
                        // The stand gets a clone so later edits to its helmet do not touch the
                        // stack returned by the API.
                        equip.setHelmet(item.clone());
                    }
                }
            }
        }

        // Sync rotation with player
        Location pLoc = player.getLocation();
        float targetYaw = pLoc.getYaw();
        float targetPitch = pLoc.getPitch();

        // Only update if rotation has changed significantly
        Location bLoc = backpack.getLocation();
        float currentYaw = bLoc.getYaw();
        float currentPitch = bLoc.getPitch();

        // A 0.5 degree deadband keeps tiny head movements from calling setRotation.
        if (Math.abs(targetYaw - currentYaw) > 0.5f || Math.abs(targetPitch - currentPitch) > 0.5f) {
            backpack.setRotation(targetYaw, targetPitch);
        }
    }

    /**
     * Deprecated: Use updateRotationAndVisibility instead.
     */
    @Deprecated
    public void updateVisibility(Player player, ArmorStand backpack, PlayerBackpackSettings settings) {
        // Kept as a pass-through so older callers still get rotation syncing.
        updateRotationAndVisibility(player, backpack, settings);
    }
}
