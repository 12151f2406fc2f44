// Stand-in for the Bukkit API: an entity with an inventory, an item on the cursor and at most one open window.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private ItemStack cursor;
    private InventoryView openView;

    protected HumanEntity(UUID uuid, Location location) {
        super(uuid, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The item on the cursor itself, or air. */
    public ItemStack getItemOnCursor() {
        if (cursor != null && cursor.getAmount() <= 0) {
            cursor = null;
        }
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The open window, or null when the player sees only their own inventory. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opening a window closes the one open before, with its close event. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(this, top);
        top.getViewers().add(this);
        return openView;
    }

    /**
     * Fires the close event while the player is still among the window's viewers, then, as vanilla does, puts the
     * cursor back into the inventory and drops what doesn't fit.
     */
    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == null) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        closing.getTopInventory().getViewers().remove(this);
        if (openView == closing) {
            openView = null;
        }
        ItemStack carried = getItemOnCursor();
        if (carried.getType() != Material.AIR) {
            cursor = null;
            inventory.addItem(carried).values().forEach(rest -> getWorld().dropItem(getLocation(), rest));
        }
    }
}
