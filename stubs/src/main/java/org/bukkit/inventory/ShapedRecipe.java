// Stand-in for the Bukkit API: a shaped crafting recipe of up to three rows of three. It matches a grid where the
// shape, unmirrored, sits anywhere and every other cell is empty.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char symbol, RecipeChoice choice) {
        ingredients.put(symbol, choice);
        return this;
    }

    /** The grid is nine cells, row by row; null or air is empty. */
    public boolean matches(ItemStack[] grid) {
        int width = 0;
        for (String row : rows) {
            width = Math.max(width, row.length());
        }
        for (int top = 0; top + rows.length <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                if (matchesAt(grid, top, left)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(ItemStack[] grid, int top, int left) {
        for (int cell = 0; cell < 9; cell++) {
            int r = cell / 3 - top;
            int c = cell % 3 - left;
            char symbol = r >= 0 && r < rows.length && c >= 0 && c < rows[r].length() ? rows[r].charAt(c) : ' ';
            ItemStack item = grid[cell] == null || grid[cell].getType().isAir() ? null : grid[cell];
            RecipeChoice choice = ingredients.get(symbol);
            if (choice == null ? item != null : item == null || !choice.test(item)) {
                return false;
            }
        }
        return true;
    }
}
