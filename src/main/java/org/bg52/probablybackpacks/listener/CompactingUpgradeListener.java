package org.bg52.probablybackpacks.listener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listener for the compacting upgrade functionality.
 * Automatically compacts items in the backpack when it is closed.
 */
public class CompactingUpgradeListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    /**
     * Shared by every instance and filled once in the static block. Each input turns into its
     * output at 9 to 1.
     */
    private static final Map<Material, Material> compressionMap = new HashMap<>();

    static {
        initializeCompressionMap();
    }

    public CompactingUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    private static void initializeCompressionMap() {
        // Vanilla Compaction
        compressionMap.put(Material.COAL, Material.COAL_BLOCK);
        compressionMap.put(Material.RAW_IRON, Material.RAW_IRON_BLOCK);
        compressionMap.put(Material.IRON_INGOT, Material.IRON_BLOCK);
        compressionMap.put(Material.RAW_COPPER, Material.RAW_COPPER_BLOCK);
        compressionMap.put(Material.COPPER_INGOT, Material.COPPER_BLOCK);
        compressionMap.put(Material.RAW_GOLD, Material.RAW_GOLD_BLOCK);
        compressionMap.put(Material.GOLD_INGOT, Material.GOLD_BLOCK);
        compressionMap.put(Material.DIAMOND, Material.DIAMOND_BLOCK);
        compressionMap.put(Material.NETHERITE_INGOT, Material.NETHERITE_BLOCK);
        compressionMap.put(Material.REDSTONE, Material.REDSTONE_BLOCK);
        compressionMap.put(Material.LAPIS_LAZULI, Material.LAPIS_BLOCK);
        compressionMap.put(Material.EMERALD, Material.EMERALD_BLOCK);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        // Only inventories opened through BackpackHolder are compacted. All other closes pass
        // through.
        if (!(inventory.getHolder() instanceof BackpackGuiManager.BackpackHolder)) {
            return;
        }

        BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) inventory.getHolder();
        // Backpack data is looked up by the holder's UUID as a string. Unknown backpacks are left
        // alone.
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());

        if (data == null) {
            return;
        }

        if (hasCompactingUpgrade(data, curiosApi)) {
            // Compacting works on the stored Base64 items in BackpackData, not on the closed
            // Inventory object.
            compactItems(data, backpackManager);
            // A page switch closes the old page after the new one was drawn; open pages must show
            // what compacting left, or their next save writes the compacted items back.
            backpackManager.syncDataToOpenGuis(data);
        }
    }

    public static void compactItems(BackpackData data, BackpackManager backpackManager) {
        // The array is decoded fresh each time and written back only when something was compacted.
        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        boolean changed = false;

        for (Map.Entry<Material, Material> entry : compressionMap.entrySet()) {
            Material input = entry.getKey();
            Material output = entry.getValue();

            // Only plain stacks count: a renamed or tagged item keeps its own data.
            ItemStack plainInput = new ItemStack(input);
            int totalCount = 0;
            for (ItemStack item : items) {
                if (plainInput.isSimilar(item)) {
                    totalCount += item.getAmount();
                }
            }

            // Example: 23 iron ingots spread over several stacks give 2 iron blocks (23 / 9) and a
            // remainder of 5 ingots (23 % 9).
            if (totalCount >= 9) {
                int blocks = totalCount / 9;
                int remainder = totalCount % 9;
                // Kept to undo this material when its blocks and remainder don't both fit.
                ItemStack[] before = Arrays.stream(items)
                        .map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);

                // Remove input items
                for (int i = 0; i < items.length; i++) {
                    // Every input stack is cleared first, so the remainder is re-added as one
                    // consolidated amount.
                    if (plainInput.isSimilar(items[i])) {
                        items[i] = null;
                    }
                }

                // Add output blocks
                int unplaced = addItems(items, output, blocks);

                // Add remainder
                if (remainder > 0) {
                    // The remainder is added after the blocks, so it can take slots the input
                    // stacks just freed.
                    unplaced += addItems(items, input, remainder);
                }
                if (unplaced > 0) {
                    System.arraycopy(before, 0, items, 0, items.length);
                } else {
                    changed = true;
                }
            }
        }

        // changed is set only when some material was compacted. Totals under 9, and blocks or a
        // remainder that would not fit, leave the data and the save untouched.
        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            // Persists all backpacks, not just this one.
            backpackManager.saveBackpacks(); // Save the updated backpack data
        }
    }

    /**
     * Returns the amount that found no slot.
     */
    private static int addItems(ItemStack[] items, Material material, int amount) {
        // Stacks are filled up to the material's own limit, for example 64 for blocks and ingots.
        int maxStack = material.getMaxStackSize();
        ItemStack plain = new ItemStack(material);
        // Try to add to existing stacks first
        for (int i = 0; i < items.length && amount > 0; i++) {
            if (plain.isSimilar(items[i])) {
                int space = maxStack - items[i].getAmount();
                if (space > 0) {
                    int toAdd = Math.min(space, amount);
                    items[i].setAmount(items[i].getAmount() + toAdd);
                    amount -= toAdd;
                }
            }
        }

        // If there are still items, add them to empty slots
        for (int i = 0; i < items.length && amount > 0; i++) {
            // AIR entries count as empty slots, the same as null.
            if (items[i] == null || items[i].getType() == Material.AIR) {
                int toAdd = Math.min(maxStack, amount);
                items[i] = new ItemStack(material, toAdd);
                amount -= toAdd;
            }
        }
        return amount;
    }

    public static boolean hasCompactingUpgrade(BackpackData data, CuriosPaperAPI curiosApi) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        // A backpack with no upgrade data cannot have the upgrade.
        if (upgrades == null) {
            return false;
        }

        for (ItemStack upg : upgrades) {
            if (upg != null && upg.getType() != Material.AIR && upg.hasItemMeta()) {
                PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
                // Items without the CuriosPaper item-id key give null here, which fails the equals
                // check below.
                String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
                if ("compacting_upgrade".equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
