// Stand-in for CuriosPaper: an accessory slot of a player was filled, emptied or given another item.
package org.bg52.curiospaper.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class AccessoryEquipEvent extends Event {
    public enum Action {
        EQUIP, UNEQUIP, SWAP
    }

    private final Player player;
    private final String slotType;
    private final Action action;
    private final ItemStack newItem;

    public AccessoryEquipEvent(Player player, String slotType, Action action, ItemStack newItem) {
        this.player = player;
        this.slotType = slotType;
        this.action = action;
        this.newItem = newItem;
    }

    public Player getPlayer() {
        return player;
    }

    public String getSlotType() {
        return slotType;
    }

    public Action getAction() {
        return action;
    }

    /** The item now in the slot, or null after an unequip. */
    public ItemStack getNewItem() {
        return newItem;
    }
}
