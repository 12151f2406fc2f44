// Stand-in for the Bukkit API: an item lying on the ground, with a pickup delay in ticks.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay;

    public Item(Location location) {
        super(location);
    }

    /** The stack itself, so that changing its amount changes the item on the ground, as on a server. */
    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int ticks) {
        this.pickupDelay = ticks;
    }
}
