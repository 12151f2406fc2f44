// Stand-in for CuriosPaper: the definition of a registered item. The model and the slot type are kept for game
// clients and the accessory screens, which the stand-in has none of.
package org.bg52.curiospaper.data;

import java.util.List;

public class ItemData {
    private String displayName;
    private String material;
    private String itemModel;
    private String slotType;
    private List<RecipeData> recipes;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setItemModel(String itemModel) {
        this.itemModel = itemModel;
    }

    public void setSlotType(String slotType) {
        this.slotType = slotType;
    }

    public void setRecipes(List<RecipeData> recipes) {
        this.recipes = recipes;
    }
}
