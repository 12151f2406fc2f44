// Stand-in for the Bukkit API: a player takes a result from a smithing table. The result in the inventory is what
// the player gets.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.SmithingInventory;

public class SmithItemEvent extends Event implements Cancellable {
    private final SmithingInventory inventory;

    public SmithItemEvent(SmithingInventory inventory) {
        this.inventory = inventory;
    }

    public SmithingInventory getInventory() {
        return inventory;
    }
}
