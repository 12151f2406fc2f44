// Stand-in for the Bukkit API: the cursor's stack is dragged over raw slots, fired before the server spreads it.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private final ItemStack oldCursor;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems, ItemStack oldCursor) {
        super(view);
        this.newItems = newItems;
        this.oldCursor = oldCursor;
    }

    public HumanEntity getWhoClicked() {
        return getViewer();
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }
}
