// Stand-in for the Bukkit API: what an armour stand wears. The helmet is stored and returned as a copy.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {
    private ItemStack helmet;

    public ItemStack getHelmet() {
        return helmet == null ? null : helmet.clone();
    }

    public void setHelmet(ItemStack item) {
        helmet = item == null || item.getType() == Material.AIR ? null : item.clone();
    }
}
