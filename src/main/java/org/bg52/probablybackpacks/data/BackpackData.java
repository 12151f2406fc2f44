package org.bg52.probablybackpacks.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * One backpack's contents and upgrades, each stored as Base64 of a Bukkit object stream. The
 * decoded items array is cached and edited in place; its Base64 form is regenerated lazily.
 */
public class BackpackData {
    private final UUID uuid;
    private String itemsBase64;
    private String upgradesBase64;
    private String type;

    // Cache to avoid repeated deserialization
    private ItemStack[] cachedItems;
    private ItemStack[] cachedUpgrades;

    // Upgrade state cache - pre-computed boolean flags
    // These are invalidated when upgrades change
    private Boolean hasMagnet = null;
    private Boolean hasFeeding = null;
    private Boolean hasPickup = null;
    private Boolean hasCrafting = null;

    // Dirty flag for persistence - tracks if items have been modified
    private boolean itemsDirty = false;

    private static NamespacedKey amountKey;

    public BackpackData(UUID uuid) {
        this(uuid, "leather_backpack");
    }

    public BackpackData(UUID uuid, String type) {
        this.uuid = uuid;
        this.itemsBase64 = "";
        this.upgradesBase64 = "";
        this.type = type;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * After addItem or markDirty the stored string is stale until this getter runs. Persistence
     * must read through here, not the field. When the cache can't be encoded, the last stored
     * string is returned and the cache stays dirty.
     */
    public String getItemsBase64() {
        // Serialize cache only if dirty
        if (itemsDirty && cachedItems != null) {
            String encoded = toBase64(cachedItems);
            if (!encoded.isEmpty()) {
                this.itemsBase64 = encoded;
                itemsDirty = false;
            }
        }
        return itemsBase64;
    }

    /**
     * Replacing the string drops the cached array, including any edits not yet serialized.
     */
    public void setItemsBase64(String itemsBase64) {
        this.itemsBase64 = itemsBase64;
        this.cachedItems = null; // invalidate cache
        this.itemsDirty = false;
    }

    public String getUpgradesBase64() {
        return upgradesBase64;
    }

    public void setUpgradesBase64(String upgradesBase64) {
        this.upgradesBase64 = upgradesBase64;
        this.cachedUpgrades = null; // invalidate cache
        invalidateUpgradeCache();
    }

    /**
     * Returns the cache itself. Changing its contents updates neither upgradesBase64 nor the
     * cached flags.
     */
    public ItemStack[] getUpgradesAsItems() {
        if (cachedUpgrades == null) {
            cachedUpgrades = fromBase64(upgradesBase64);
        }
        return cachedUpgrades;
    }

    /**
     * The caller's array becomes the cache. Later edits to it are seen by getUpgradesAsItems but
     * are not encoded until this is called again.
     */
    public void setUpgradesFromItems(ItemStack[] items) {
        this.upgradesBase64 = toBase64(items);
        this.cachedUpgrades = items;
        invalidateUpgradeCache();
    }

    /**
     * Invalidate the upgrade state cache when upgrades change.
     * This ensures cached upgrade checks reflect current state.
     */
    private void invalidateUpgradeCache() {
        hasMagnet = null;
        hasFeeding = null;
        hasPickup = null;
        hasCrafting = null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Check if this backpack has a magnet upgrade.
     * Results are cached until the upgrades change.
     * 
     * @param api CuriosPaper API for item ID lookups
     * @return true if magnet upgrade is installed
     */
    public boolean hasMagnetUpgrade(CuriosPaperAPI api) {
        if (hasMagnet == null) {
            hasMagnet = checkUpgrade(api, "magnet_upgrade");
        }
        return hasMagnet;
    }

    /**
     * Check if this backpack has a feeding upgrade.
     * 
     * @param api CuriosPaper API for item ID lookups
     * @return true if feeding upgrade is installed
     */
    public boolean hasFeedingUpgrade(CuriosPaperAPI api) {
        if (hasFeeding == null) {
            hasFeeding = checkUpgrade(api, "feeding_upgrade");
        }
        return hasFeeding;
    }

    /**
     * Check if this backpack has a crafting upgrade.
     */
    public boolean hasCraftingUpgrade(CuriosPaperAPI api) {
        if (hasCrafting == null) {
            hasCrafting = checkUpgrade(api, "crafting_station");
        }
        return hasCrafting;
    }

    /**
     * Check if this backpack has a pickup upgrade (or magnet).
     */
    public boolean hasPickupUpgrade(CuriosPaperAPI api) {
        // Also true when only a magnet upgrade is installed.
        if (hasPickup == null) {
            hasPickup = checkUpgrade(api, "pickup_upgrade") || checkUpgrade(api, "magnet_upgrade");
        }
        return hasPickup;
    }

    /**
     * Check if the backpack has a specific upgrade.
     * Scans upgrade slots for items matching the given upgrade ID.
     */
    public boolean checkUpgrade(CuriosPaperAPI api, String upgradeId) {
        ItemStack[] upgrades = getUpgradesAsItems();
        if (upgrades == null)
            return false;
        for (ItemStack item : upgrades) {
            if (item != null && item.hasItemMeta()) {
                // Matches on the CuriosPaper item id. Upgrade items without that id never match.
                String id = item.getItemMeta().getPersistentDataContainer()
                        .get(api.getItemIdKey(), PersistentDataType.STRING);
                if (upgradeId.equals(id))
                    return true;
            }
        }
        return false;
    }

    /**
     * Try to add an item to the backpack.
     * First tries to stack with existing items of the same type,
     * then fills empty slots.
     *
     * @param item The item to add
     * @return Map containing items that could not fit, or empty map if all items
     *         were added
     */
    public Map<Integer, ItemStack> addItem(ItemStack item) {
        return addItem(item, item.getType().getMaxStackSize());
    }

    /**
     * Try to add an item to the backpack with custom max stack size.
     * First tries to stack with existing items of the same type,
     * then fills empty slots.
     *
     * @param item         The item to add
     * @param maxStackSize The maximum stack size for this item type
     * @return Map containing items that could not fit, or empty map if all items
     *         were added
     */
    public Map<Integer, ItemStack> addItem(ItemStack item, int maxStackSize) {
        // A null item changes nothing and does not mark the data dirty.
        if (item == null) {
            return new HashMap<>();
        }

        // An empty itemsBase64 gives a zero-length array, so the whole item comes back as
        // leftover. An undecodable one throws, and the stored string stays as it is.
        if (cachedItems == null) {
            cachedItems = fromBase64(itemsBase64);
        }
        ItemStack[] items = cachedItems;

        ItemStack remaining = item.clone();

        // Try to add to existing stacks first
        for (int i = 0; i < items.length; i++) {
            // isSimilar ignores amount, so only stacks of otherwise identical items merge.
            if (items[i] != null && items[i].isSimilar(remaining)) {
                int existingAmount = items[i].getAmount();
                // maxStackSize may exceed 64. Example: max 128 and an existing 100 leaves space
                // 28.
                int space = maxStackSize - existingAmount;

                if (space > 0) {
                    int toAdd = Math.min(space, remaining.getAmount());
                    items[i].setAmount(existingAmount + toAdd);
                    remaining.setAmount(remaining.getAmount() - toAdd);

                    if (remaining.getAmount() <= 0) {
                        break;
                    }
                }
            }
        }

        // If there are still items remaining, try to add to empty slots
        if (remaining.getAmount() > 0) {
            // Example: 150 remaining, max 64, two empty slots gives 64 + 64, with 22 returned as
            // leftover.
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null || items[i].getType() == Material.AIR) {
                    if (remaining.getAmount() <= maxStackSize) {
                        items[i] = remaining.clone();
                        remaining.setAmount(0);
                        break;
                    } else {
                        ItemStack newStack = remaining.clone();
                        newStack.setAmount(maxStackSize);
                        items[i] = newStack;
                        remaining.setAmount(remaining.getAmount() - maxStackSize);
                    }
                }
            }
        }

        // Save changes to cache AND mark as dirty
        itemsDirty = true;

        // Return leftover items
        Map<Integer, ItemStack> leftover = new HashMap<>();
        if (remaining.getAmount() > 0) {
            // All leftover goes under key 0, whatever slot it came from.
            leftover.put(0, remaining);
        }
        return leftover;
    }

    /**
     * Mark items as needing to be saved.
     * Should be called after any direct modification to items array.
     */
    public void markDirty() {
        this.itemsDirty = true;
    }

    /**
     * Check if items have been modified and need saving.
     */
    public boolean isDirty() {
        return itemsDirty;
    }

    public static void setAmountKey(NamespacedKey key) {
        amountKey = key;
    }

    /**
     * Layout is a slot count, then one object per slot, with null slots written as null. On any
     * exception this returns "", which fromBase64 reads back as an empty array.
     */
    public static String toBase64(ItemStack[] items) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(
                    outputStream);

            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                // Stacks above 64 are stored as 64 with the real amount kept in the item's data
                if (item != null && item.getType() != Material.AIR && item.getAmount() > 64) {
                    ItemStack clone = item.clone();
                    clone.setAmount(64);
                    if (amountKey != null) {
                        ItemMeta meta = clone.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey,
                                PersistentDataType.INTEGER, item.getAmount());
                        clone.setItemMeta(meta);
                    }
                    dataOutput.writeObject(clone);
                } else {
                    dataOutput.writeObject(item);
                }
            }
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A failure throws, so data that can't be read is never taken for an empty backpack and
     * overwritten.
     */
    public static ItemStack[] fromBase64(String data) {
        if (data == null || data.isEmpty()) {
            return new ItemStack[0];
        }

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(
                    Base64.getDecoder().decode(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(
                    inputStream);

            int size = dataInput.readInt();

            ItemStack[] items = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                ItemStack item = (ItemStack) dataInput.readObject();
                // Restores amounts only when amountKey is set to the key used when writing, then
                // strips it and the "Amount:" lore line so the live item carries no marker.
                if (item != null && amountKey != null && item.hasItemMeta()) {
                    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                    if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                        int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                        item.setAmount(realAmount);
                        ItemMeta meta = item.getItemMeta();
                        meta.getPersistentDataContainer().remove(amountKey);
                        List<String> lore = meta.getLore();
                        if (lore != null) {
                            lore.removeIf(l -> l.startsWith("§eAmount:"));
                            meta.setLore(lore.isEmpty() ? null : lore);
                        }
                        item.setItemMeta(meta);
                    }
                }
                items[i] = item;
            }
            dataInput.close();
            return items;
        } catch (Exception e) {
            throw new IllegalArgumentException("Backpack data could not be decoded", e);
        }
    }
}
