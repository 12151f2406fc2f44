// Stand-in for the Bukkit API: a player is about to place a block from a hand. Not cancelled, one item leaves that
// hand.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Player player, ItemStack itemInHand, EquipmentSlot hand) {
        this.player = player;
        this.itemInHand = itemInHand;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }

    /** The stack in the hand as it was when the block was placed. */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
