// Stand-in for the Bukkit API: an event about an open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /** The window's top inventory. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The human whose window it is. */
    protected HumanEntity getViewer() {
        return view.getPlayer();
    }
}
