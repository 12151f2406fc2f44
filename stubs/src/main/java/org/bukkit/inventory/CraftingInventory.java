// Stand-in for the Bukkit API: a crafting table's inventory, slot 0 the result and 1-9 the grid.
package org.bukkit.inventory;

public class CraftingInventory extends Inventory {
    public CraftingInventory(ItemStack[] matrix, Recipe recipe) {
        super(null, 10, "Crafting");
        for (int i = 0; i < 9; i++) {
            setItem(i + 1, matrix[i]);
        }
        setItem(0, recipe.getResult());
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }
}
