package org.bg52.probablybackpacks.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Items that a player picks up go into a carried backpack with the pickup (or magnet) upgrade. Whatever the backpack
 * can't take goes to the player's inventory as usual.
 */
public class BackpackPickupListener implements Listener {

    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public BackpackPickupListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        BackpackData data = findBackpack(player, backpackManager, curiosApi, d -> d.hasPickupUpgrade(curiosApi));
        // attemptPickup shrinks the item on the ground by what it took; it returns true only when it took all.
        if (data != null && backpackManager.attemptPickup(player, event.getItem(), data)) {
            event.setCancelled(true);
        }
    }

    /**
     * The first carried backpack whose data passes the test: the back slot first, then the main inventory, as
     * BackpackManager.getActiveBackpackWithMagnet searches. Null when there is none.
     */
    static BackpackData findBackpack(Player player, BackpackManager backpackManager, CuriosPaperAPI curiosApi,
            Predicate<BackpackData> test) {
        List<ItemStack> carried = new ArrayList<>();
        carried.add(curiosApi.getEquippedItem(player, "back", 0));
        carried.addAll(Arrays.asList(player.getInventory().getContents()));
        for (ItemStack item : carried) {
            if (backpackManager.isBackpack(item)) {
                String uuid = item.getItemMeta().getPersistentDataContainer()
                        .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
                BackpackData data = uuid == null ? null : backpackManager.getBackpackData(uuid);
                if (data != null && test.test(data)) {
                    return data;
                }
            }
        }
        return null;
    }
}
