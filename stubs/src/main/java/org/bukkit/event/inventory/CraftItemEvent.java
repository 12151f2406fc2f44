// Stand-in for the Bukkit API: a player takes a result from a crafting table. The result in the inventory is what
// the player gets.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;

public class CraftItemEvent extends Event implements Cancellable {
    private final CraftingInventory inventory;

    public CraftItemEvent(CraftingInventory inventory) {
        this.inventory = inventory;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }
}
