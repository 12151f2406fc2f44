package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Refill upgrade: when a player places the last block of the stack in a hand, that hand is refilled from a carried
 * backpack with the upgrade, one tick later.
 */
public class RefillListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public RefillListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack placed = event.getItemInHand();
        if (placed.getAmount() != 1) {
            return;
        }
        Player player = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        ItemStack match = placed.clone();
        // The hand is emptied after this event, so it is refilled on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> refill(player, hand, match));
    }

    private void refill(Player player, EquipmentSlot hand, ItemStack match) {
        PlayerInventory inventory = player.getInventory();
        ItemStack inHand = hand == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        if (!player.isOnline() || inHand.getType() != Material.AIR) {
            return;
        }
        BackpackData data = BackpackPickupListener.findBackpack(player, backpackManager, curiosApi,
                d -> d.checkUpgrade(curiosApi, "refill_upgrade"));
        ItemStack stack = data == null ? null : backpackManager.findAndTakeStack(data, match);
        if (stack == null) {
            return;
        }
        // A stack over the item's own limit (stack upgrade) fills the hand; the rest goes back into the backpack.
        int max = stack.getMaxStackSize();
        if (stack.getAmount() > max) {
            ItemStack rest = stack.clone();
            rest.setAmount(stack.getAmount() - max);
            stack.setAmount(max);
            data.addItem(rest, backpackManager.getStackLimit(data, rest.getType()));
            backpackManager.saveBackpacks();
        }
        if (hand == EquipmentSlot.OFF_HAND) {
            inventory.setItemInOffHand(stack);
        } else {
            inventory.setItemInMainHand(stack);
        }
    }
}
