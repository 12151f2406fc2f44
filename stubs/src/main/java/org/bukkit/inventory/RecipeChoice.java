// Stand-in for the Bukkit API: what a recipe accepts in one place.
package org.bukkit.inventory;

public interface RecipeChoice {
    boolean test(ItemStack item);
}
