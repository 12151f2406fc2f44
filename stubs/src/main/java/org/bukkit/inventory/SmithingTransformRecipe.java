// Stand-in for the Bukkit API: a smithing recipe that turns a base item into its result with a template and an
// addition.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice template;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base,
            RecipeChoice addition) {
        this.key = key;
        this.result = result.clone();
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    /**
     * Any null slot fails here, whereas Bukkit's recipe has no such method and leaves matching to
     * the server.
     */
    public boolean matches(ItemStack templateItem, ItemStack baseItem, ItemStack additionItem) {
        return templateItem != null && baseItem != null && additionItem != null && template.test(templateItem)
                && base.test(baseItem) && addition.test(additionItem);
    }
}
