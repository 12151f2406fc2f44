// Stand-in for the Bukkit API: a smithing table's inventory: template, base, addition and result.
package org.bukkit.inventory;

public class SmithingInventory extends Inventory {
    public SmithingInventory(ItemStack template, ItemStack base, ItemStack addition, ItemStack result) {
        super(null, 4, "Smithing");
        setItem(0, template);
        setItem(1, base);
        setItem(2, addition);
        setItem(3, result);
    }

    public ItemStack getInputEquipment() {
        return getItem(1);
    }

    public ItemStack getResult() {
        return getItem(3);
    }
}
