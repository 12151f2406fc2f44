/*
 * Keeps the plugin's backpack items tied to their stored contents and shows them on players. Each
 * backpack item carries a UUID string in its persistent data, and that string is the key into the
 * in-memory map and the sections of backpack_data.yml. Backpack and upgrade definitions come from
 * two config files. They are registered locally and with the CuriosPaper API, and the local
 * registration is what decides whether an item counts as a backpack or an upgrade. Event handlers
 * give crafted backpacks UUIDs, ride an invisible armor stand wearing the backpack on each player,
 * and keep the magnet and feeding player sets current. Content changes while a GUI is open go in
 * three steps: the open page is written into stored data, the data is changed, and the page is
 * drawn again. Saves are batched onto an async task.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registers itself as an event listener in its constructor. The fields that are read by the async
 * save, or handed out to other code, use concurrent collections; the armor stand, settings and
 * definition maps are plain hash maps.
 */
public class BackpackManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final CuriosPaperAPI curiosApi;
    /**
     * Concurrent, since the delayed asynchronous save iterates it while the main thread adds to it.
     */
    private final Map<String, BackpackData> backpacks = new ConcurrentHashMap<>();
    private final File dataFile;
    /**
     * Persistent-data key whose string value is the backpack's UUID. The same string keys the
     * backpacks map and names the YAML section.
     */
    private final NamespacedKey backpackUuidKey;

    // Track registered IDs
    private final Set<String> registeredBackpackIds = new HashSet<>();
    /**
     * Filled only by loadDefinitions from the config section keys. isBackpack and isUpgradeItem
     * check an item's CuriosPaper id against these sets.
     */
    private final Set<String> registeredUpgradeIds = new HashSet<>();
    /**
     * Integer persistent-data key on GUI display copies that holds the real stored count.
     * savePageToData strips it again before storing.
     */
    private final NamespacedKey amountKey;

    /**
     * At most one armor stand per player UUID, because spawnBackpackVisual removes any existing
     * one before adding a new one.
     */
    private final Map<UUID, ArmorStand> activeArmorStands = new HashMap<>();
    /**
     * Rebuilt per player by updatePlayerAbilities. The live set is returned to callers rather than
     * a copy.
     */
    private final Set<UUID> magnetPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> feedingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Maps a backpack UUID to every GUI inventory currently open on that backpack, so changes from
     * pickup or consumption can be drawn into them.
     */
    private final Map<UUID, Set<Inventory>> openInventories = new ConcurrentHashMap<>(); // Track active GUIs
    /**
     * Volatile because saveBackpacks sets it on the main thread and the async save task clears it.
     */
    private volatile boolean saveQueued = false;

    /**
     * Order matters here. Stored backpacks load first, then the definitions fill the registered id
     * sets that isBackpack relies on, and only then are the event handlers registered. The delayed
     * loop sets abilities for players who are already online, who get no join event.
     */
    public BackpackManager(ProbablyBackpacks plugin, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.curiosApi = curiosApi;
        this.dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
        this.backpackUuidKey = new NamespacedKey(plugin, "backpack_uuid");
        this.amountKey = new NamespacedKey(plugin, "pb_amount");
        loadBackpacks();
        loadDefinitions();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Initial ability check for online players
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                updatePlayerAbilities(p);
            }
        }, 20L); // 1 second delay
    }

    public Set<UUID> getMagnetPlayers() {
        return magnetPlayers;
    }

    public Set<UUID> getFeedingPlayers() {
        return feedingPlayers;
    }

    /**
     * Looks in back slot index 0 first, then through the inventory contents in order. Returns the
     * first backpack whose stored data has a magnet upgrade. Items without a UUID, or without a
     * stored record, are skipped, and the result is null if nothing matches or the player is
     * offline.
     */
    public BackpackData getActiveBackpackWithMagnet(Player player) {
        if (player == null || !player.isOnline())
            return null;

        // Check Curios (Back Slot)
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasMagnetUpgrade(curiosApi)) {
                    return data;
                }
            }
        }

        // Check Main Inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasMagnetUpgrade(curiosApi)) {
                        return data;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search order and null rules as getActiveBackpackWithMagnet, but tests for the feeding
     * upgrade.
     */
    public BackpackData getActiveBackpackWithFeeding(Player player) {
        if (player == null || !player.isOnline())
            return null;

        // Check Curios
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            String id = getBackpackUuidFromItem(backItem);
            if (id != null) {
                BackpackData data = backpacks.get(id);
                if (data != null && data.hasFeedingUpgrade(curiosApi)) {
                    return data;
                }
            }
        }

        // Check Inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (isBackpack(item)) {
                String id = getBackpackUuidFromItem(item);
                if (id != null) {
                    BackpackData data = backpacks.get(id);
                    if (data != null && data.hasFeedingUpgrade(curiosApi)) {
                        return data;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The two flags are ORed across the back slot and every inventory backpack, so they may come
     * from different backpacks. For example, a magnet backpack worn on the back and a feeding
     * backpack in the inventory put the player in both sets.
     */
    public void updatePlayerAbilities(Player player) {
        if (player == null || !player.isOnline())
            return;

        boolean hasMag = false;
        boolean hasFeed = false;

        // Check Curios (Back Slot)
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (isBackpack(backItem)) {
            // getBackpackData returns null for a null UUID, so a backpack item without a UUID is
            // simply skipped.
            BackpackData data = getBackpackData(getBackpackUuidFromItem(backItem));
            if (data != null) {
                if (data.hasMagnetUpgrade(curiosApi))
                    hasMag = true;
                if (data.hasFeedingUpgrade(curiosApi))
                    hasFeed = true;
            }
        }

        // Check Main Inventory (if needed and not already found)
        if (!hasMag || !hasFeed) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (isBackpack(item)) {
                    BackpackData data = getBackpackData(getBackpackUuidFromItem(item));
                    if (data != null) {
                        if (data.hasMagnetUpgrade(curiosApi))
                            hasMag = true;
                        if (data.hasFeedingUpgrade(curiosApi))
                            hasFeed = true;
                    }
                }
                if (hasMag && hasFeed)
                    break;
            }
        }

        // Removing the player when a flag is false is what clears an ability once the backpack is
        // unequipped or gone from the inventory.
        if (hasMag)
            magnetPlayers.add(player.getUniqueId());
        else
            magnetPlayers.remove(player.getUniqueId());

        if (hasFeed)
            feedingPlayers.add(player.getUniqueId());
        else
            feedingPlayers.remove(player.getUniqueId());
    }

    /**
     * Returns null when the item has no meta or has no UUID entry.
     */
    private String getBackpackUuidFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        return item.getItemMeta().getPersistentDataContainer().get(backpackUuidKey, PersistentDataType.STRING);
    }

    /**
     * Tries the exact type id first, then the text between the first and second colon. For
     * example, "p_backpack:iron_backpack" is looked up as "iron_backpack". The result falls back
     * to 27 when neither is found, and a null id also gives 27.
     */
    public int getBackpackSlots(String backpackId) {
        if (backpackSlots.containsKey(backpackId)) {
            return backpackSlots.get(backpackId);
        }
        // Fallback: look up the part after the namespace prefix
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1)
                return backpackSlots.getOrDefault(parts[1], 27);
        }
        return 27;
    }

    /**
     * Same lookup as getBackpackSlots against the upgrade slot counts, with 0 as the fallback.
     */
    public int getUpgradeSlots(String backpackId) {
        if (upgradeSlots.containsKey(backpackId)) {
            return upgradeSlots.get(backpackId);
        }
        // Fallback: look up the part after the namespace prefix
        if (backpackId != null && backpackId.contains(":")) {
            String[] parts = backpackId.split(":");
            if (parts.length > 1) {
                return upgradeSlots.getOrDefault(parts[1], 0);
            }
        }
        return 0;
    }

    /**
     * Returns the material's normal maximum stack size, doubled if any installed upgrade has the
     * CuriosPaper id "stack_upgrade_1". For example, stone goes from 64 to 128 and ender pearls
     * from 16 to 32. Null data or a null material gives 64.
     */
    public int getStackLimit(BackpackData data, Material material) {
        if (data == null || material == null)
            return 64;

        int defaultMax = material.getMaxStackSize();
        ItemStack[] upgrades = data.getUpgradesAsItems();

        boolean hasStackUpgrade = false;
        if (upgrades != null) {
            for (ItemStack item : upgrades) {
                if (item != null && item.hasItemMeta()) {
                    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                    NamespacedKey idKey = curiosApi.getItemIdKey();
                    if (idKey != null) {
                        String id = pdc.get(idKey, PersistentDataType.STRING);
                        if ("stack_upgrade_1".equals(id)) {
                            hasStackUpgrade = true;
                            break;
                        }
                    }
                }
            }
        }

        return hasStackUpgrade ? defaultMax * 2 : defaultMax;
    }

    // --- Visuals & Events ---

    private final Set<UUID> backpackEntityIds = new HashSet<>();
    private final Map<UUID, Integer> rotationTasks = new HashMap<>();
    /**
     * Per-player GUI and visual settings, created on demand with the configured default
     * visibility. performSave does not write them.
     */
    private final Map<UUID, PlayerBackpackSettings> playerSettings = new HashMap<>();
    /**
     * Slot counts keyed by the bare config key, such as "iron_backpack". They are cleared and
     * refilled by each loadDefinitions call.
     */
    private final Map<String, Integer> backpackSlots = new HashMap<>();
    private final Map<String, Integer> upgradeSlots = new HashMap<>();

    /**
     * Number of storage slots per GUI page. Page p covers storage indexes p*45 to p*45+44. For a
     * 54-slot backpack, page 0 holds indexes 0–44 and page 1 holds 45–53, which is 9 slots.
     */
    private static final int PAGE_SIZE = 45;

    /**
     * The local id sets and slot maps are cleared and rebuilt from both configs. Each key is
     * registered locally even when CuriosPaper's createItem returns null, so backpacks and
     * upgrades are still recognised without the CuriosPaper item.
     */
    private void loadDefinitions() {
        // Clear old registrations
        registeredBackpackIds.clear();
        registeredUpgradeIds.clear();
        backpackSlots.clear();
        upgradeSlots.clear();

        // Load Backpacks
        FileConfiguration bpConfig = plugin.getConfigManager().getBackpacksConfig();
        if (bpConfig.contains("backpacks")) {
            for (String key : bpConfig.getConfigurationSection("backpacks").getKeys(false)) {
                // Path with a trailing dot, so each setting is read as path + name, for example
                // "backpacks.iron_backpack.slots".
                String path = "backpacks." + key + ".";

                String name = bpConfig.getString(path + "name", "&6Backpack");
                String itemType = bpConfig.getString(path + "item", "CHEST");
                String itemModel = bpConfig.getString(path + "item_model");
                int slots = bpConfig.getInt(path + "slots", 27);
                int upgradeSlotCount = bpConfig.getInt(path + "upgrade_slots", 0);

                backpackSlots.put(key, slots);
                upgradeSlots.put(key, upgradeSlotCount);
                registeredBackpackIds.add(key); // Register ID

                // --- CuriosPaper Integration ---
                ItemData itemData = curiosApi.createItem(plugin, key);
                if (itemData != null) {
                    itemData.setDisplayName(name);
                    itemData.setMaterial(itemType);
                    itemData.setItemModel(itemModel);
                    itemData.setSlotType("back");
                    // Any recipes on the item data are cleared before it is saved. The configured
                    // recipe is then added through registerItemRecipe below.
                    itemData.setRecipes(Collections.emptyList());
                    curiosApi.saveItemData(key);

                    // Recipe Parsing
                    if (bpConfig.contains(path + "recipe")) {
                        // The type is upper-cased before the enum lookup, so "smithing" becomes
                        // SMITHING. Any unknown name falls back to SHAPED instead of failing.
                        String recipeTypeStr = bpConfig.getString(path + "recipe.type", "SHAPED").toUpperCase();
                        RecipeData.RecipeType recipeType;
                        try {
                            recipeType = RecipeData.RecipeType.valueOf(recipeTypeStr);
                        } catch (IllegalArgumentException e) {
                            recipeType = RecipeData.RecipeType.SHAPED;
                        }

                        RecipeData recipe = new RecipeData(recipeType);

                        // Smithing recipes take base, addition and template item ids. A
                        // "p_backpack:" prefix is stripped from each, leaving the bare key, so a
                        // recipe can name another backpack tier.
                        if (recipeType == RecipeData.RecipeType.SMITHING) {
                            String base = bpConfig.getString(path + "recipe.base");
                            String addition = bpConfig.getString(path + "recipe.addition");
                            String template = bpConfig.getString(path + "recipe.template");

                            // Strip the p_backpack: prefix to get just the ID
                            if (base != null && base.startsWith("p_backpack:"))
                                base = base.substring("p_backpack:".length());
                            if (addition != null && addition.startsWith("p_backpack:"))
                                addition = addition.substring("p_backpack:".length());
                            if (template != null && template.startsWith("p_backpack:"))
                                template = template.substring("p_backpack:".length());

                            recipe.setBaseItem(base);
                            recipe.setAdditionItem(addition);
                            recipe.setTemplateItem(template);
                        } else {
                            // A missing shape list becomes an empty array. Ingredient keys longer
                            // than one character are ignored, because each one must map to a
                            // single shape character.
                            List<String> shapeList = bpConfig.getStringList(path + "recipe.shape");
                            recipe.setShape(shapeList.toArray(new String[0]));

                            if (bpConfig.contains(path + "recipe.ingredients")) {
                                for (String ingKey : bpConfig
                                        .getConfigurationSection(path + "recipe.ingredients")
                                        .getKeys(false)) {
                                    String ingVal = bpConfig.getString(path + "recipe.ingredients." + ingKey);
                                    // Strip p_backpack: prefix for prefixed ingredients
                                    if (ingVal != null && ingVal.startsWith("p_backpack:"))
                                        ingVal = ingVal.substring("p_backpack:".length());
                                    if (ingKey.length() == 1) {
                                        recipe.addIngredient(ingKey.charAt(0), ingVal);
                                    }
                                }
                            }
                        }
                        curiosApi.registerItemRecipe(key, recipe);
                    }
                } else {
                    plugin.getLogger().warning("Could not register item '" + key
                            + "' with CuriosPaper API (ItemEditor likely disabled). GUI/Visuals will work, but recipes/give command may not.");
                }
                // -------------------------------
            }
        }

        // Load Upgrades
        FileConfiguration upConfig = plugin.getConfigManager().getUpgradesConfig();
        // Upgrades have no slot type and always use a SHAPED recipe, whatever type the config
        // names.
        if (upConfig.contains("upgrades")) {
            for (String key : upConfig.getConfigurationSection("upgrades").getKeys(false)) {
                String path = "upgrades." + key + ".";
                String name = upConfig.getString(path + "name", "&bUpgrade");
                String itemType = upConfig.getString(path + "item", "PAPER");
                String itemModel = upConfig.getString(path + "item_model");

                registeredUpgradeIds.add(key); // Register ID

                // --- CuriosPaper Integration ---
                ItemData itemData = curiosApi.createItem(plugin, key);
                if (itemData != null) {
                    itemData.setDisplayName(name);
                    itemData.setMaterial(itemType);
                    itemData.setItemModel(itemModel);
                    itemData.setRecipes(Collections.emptyList());
                    curiosApi.saveItemData(key);

                    // Recipe Parsing for Upgrade
                    if (upConfig.contains(path + "recipe")) {
                        RecipeData recipe = new RecipeData(RecipeData.RecipeType.SHAPED);
                        List<String> shapeList = upConfig.getStringList(path + "recipe.shape");
                        recipe.setShape(shapeList.toArray(new String[0]));

                        if (upConfig.contains(path + "recipe.ingredients")) {
                            for (String ingKey : upConfig
                                    .getConfigurationSection(path + "recipe.ingredients")
                                    .getKeys(false)) {
                                String ingVal = upConfig.getString(path + "recipe.ingredients." + ingKey);
                                // Strip p_backpack: prefix for prefixed ingredients
                                if (ingVal != null && ingVal.startsWith("p_backpack:"))
                                    ingVal = ingVal.substring("p_backpack:".length());
                                if (ingKey.length() == 1) {
                                    recipe.addIngredient(ingKey.charAt(0), ingVal);
                                }
                            }
                        }
                        curiosApi.registerItemRecipe(key, recipe);
                    }
                } else {
                    plugin.getLogger().warning("Could not register upgrade item '" + key
                            + "' with CuriosPaper API (ItemEditor likely disabled). Upgrade functionality should work, but recipes/give command may not.");
                }
                // -------------------------------
            }
        }
    }

    /**
     * Moves the source backpack's UUID onto the result of a CuriosPaper recipe transfer, so the
     * new item still points at the same stored contents. It returns early if the source is not a
     * backpack or the result has no meta.
     */
    @EventHandler
    public void onRecipeTransfer(CuriosRecipeTransferEvent event) {
        ItemStack source = event.getSource();
        ItemStack result = event.getResult();

        if (!isBackpack(source) || result == null || result.getItemMeta() == null)
            return;

        // The source meta is present here because isBackpack already required hasItemMeta.
        ItemMeta sourceMeta = source.getItemMeta();
        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer sourceContainer = sourceMeta.getPersistentDataContainer();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        if (sourceContainer.has(backpackUuidKey, PersistentDataType.STRING)) {
            String uuid = sourceContainer.get(backpackUuidKey, PersistentDataType.STRING);

            // Copy UUID to result PDC
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, uuid);

            // Add the UUID line to the result lore
            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();

            // Check if UUID line already exists
            boolean hasUuidLine = lore.stream().anyMatch(l -> l.startsWith("§8UUID:"));
            if (!hasUuidLine) {
                lore.add("§8UUID: " + uuid);
            }

            resultMeta.setLore(lore);
            // The edited meta has to be written back with setItemMeta before the result stack
            // shows the UUID and lore.
            result.setItemMeta(resultMeta);
        }
    }

    /**
     * Passes the crafting inventory's result stack to the shared handler.
     */
    @EventHandler
    public void onCraft(CraftItemEvent event) {
        onCraftedResult(event.getInventory().getResult());
    }

    /**
     * A backpack tier with a SMITHING recipe is made on a smithing table; its result takes the
     * same path as a crafted one.
     */
    @EventHandler
    public void onSmith(SmithItemEvent event) {
        onCraftedResult(event.getInventory().getResult());
    }

    /**
     * A result that already has a UUID, for example one copied by onRecipeTransfer, keeps it. Its
     * record's type is updated to the result's id, or a new record is created. A result without a
     * UUID gets a random one in its persistent data and lore, plus a new empty record. Only
     * registered backpacks are handled.
     */
    private void onCraftedResult(ItemStack result) {
        if (result == null || !isBackpack(result))
            return;

        ItemMeta resultMeta = result.getItemMeta();
        PersistentDataContainer resultContainer = resultMeta.getPersistentDataContainer();

        // The CuriosPaper item id becomes the backpack type, which getBackpackSlots and
        // getUpgradeSlots later use to size the backpack.
        String resultId = resultContainer.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
        String uuidStr = resultContainer.get(backpackUuidKey, PersistentDataType.STRING);

        // Fetch or create data for this UUID
        if (uuidStr != null) {
            try {
                // If we have data for this UUID already, update its type
                if (backpacks.containsKey(uuidStr)) {
                    BackpackData data = backpacks.get(uuidStr);
                    // On a tier change only the type is replaced, so the stored contents stay and
                    // the slot count follows the new tier.
                    if (!data.getType().equals(resultId)) {
                        data.setType(resultId);
                        saveBackpacks();
                    }
                } else {
                    // This UUID is new to us, create it
                    BackpackData data = new BackpackData(UUID.fromString(uuidStr), resultId);
                    backpacks.put(uuidStr, data);
                    saveBackpacks();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error updating backpack data on craft: " + e.getMessage());
            }
        } else {
            // New craft without UUID: assign one
            UUID newUuid = UUID.randomUUID();
            resultContainer.set(backpackUuidKey, PersistentDataType.STRING, newUuid.toString());
            // Refresh lore/meta
            List<String> lore = resultMeta.hasLore() ? resultMeta.getLore() : new ArrayList<>();
            lore.add("§8UUID: " + newUuid.toString());
            resultMeta.setLore(lore);
            result.setItemMeta(resultMeta);

            BackpackData data = new BackpackData(newUuid, resultId);
            backpacks.put(newUuid.toString(), data);
            saveBackpacks();
        }
    }

    /**
     * Writes the file synchronously instead of waiting for a batched save. The keys are iterated
     * over a copy because removeBackpackVisual removes entries from activeArmorStands.
     */
    public void shutdown() {
        performSave(); // Immediate save on shutdown
        for (UUID uuid : new HashMap<>(activeArmorStands).keySet()) {
            removeBackpackVisual(Bukkit.getPlayer(uuid));
        }
    }

    // --- Data Methods ---

    private void loadBackpacks() {
        if (!dataFile.exists())
            return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(dataFile);

        if (config.contains("backpacks")) {
            for (String key : config.getConfigurationSection("backpacks").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                String type = config.getString("backpacks." + key + ".type", "leather_backpack");
                BackpackData data = new BackpackData(uuid, type);
                data.setItemsBase64(config.getString("backpacks." + key + ".inventory", ""));

                // Upgrades: a legacy list can't be decoded as Base64, so it is cleared
                if (config.isList("backpacks." + key + ".upgrades")) {
                    plugin.getLogger().warning(
                            "Legacy upgrade data found for " + key + ". Clearing upgrades as format changed.");
                    data.setUpgradesBase64("");
                } else {
                    data.setUpgradesBase64(config.getString("backpacks." + key + ".upgrades", ""));
                }
                // The record is stored under the raw key string, which is the same form that items
                // carry in their persistent data.
                backpacks.put(key, data);
            }
        }
    }

    /**
     * Saves are batched. The first call schedules one async write 40 ticks later, and later calls
     * are dropped until that write starts. No change is lost, because performSave reads the map
     * when it runs, so changes made inside the window are included, and a change made while it
     * runs queues the next write.
     */
    public void saveBackpacks() {
        if (saveQueued)
            return;
        saveQueued = true;

        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            saveQueued = false;
            performSave();
        }, 40L); // 2 seconds delay (40 ticks)
    }

    /**
     * Synchronized so the shutdown save and an async save never write the file at once. It
     * rebuilds the whole file from the map each time, using the same type, inventory and upgrades
     * paths that loadBackpacks reads.
     */
    private synchronized void performSave() {
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, BackpackData> entry : backpacks.entrySet()) {
            String key = entry.getKey();
            BackpackData data = entry.getValue();

            String items = data.getItemsBase64();
            String upgrades = data.getUpgradesBase64();

            config.set("backpacks." + key + ".type", data.getType());
            config.set("backpacks." + key + ".inventory", items);
            config.set("backpacks." + key + ".upgrades", upgrades);
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            // A failed write is only logged. The map keeps its data, so the next save writes
            // everything again.
            plugin.getLogger().severe("Could not save backpacks: " + e.getMessage());
        }
    }

    public BackpackData getBackpackData(String uuid) {
        // A backpack item without a UUID gives null here, which the concurrent map can't look up.
        return uuid == null ? null : backpacks.get(uuid);
    }

    /**
     * Does nothing if a record already exists for the UUID. Otherwise it creates an empty
     * "leather_backpack" record and schedules a save. The string must parse as a UUID.
     */
    public void createBackpackData(String uuid) {
        if (!backpacks.containsKey(uuid)) {
            backpacks.put(uuid, new BackpackData(UUID.fromString(uuid), "leather_backpack"));
            saveBackpacks();
        }
    }

    public NamespacedKey getBackpackUuidKey() {
        return backpackUuidKey;
    }

    /**
     * Handles only the "back" slot. A SWAP removes the old stand and spawns a new one. The ability
     * recheck is scheduled as a task rather than run inside the event.
     */
    @EventHandler
    public void onEquip(AccessoryEquipEvent event) {
        if (!"back".equalsIgnoreCase(event.getSlotType()))
            return;

        Player player = event.getPlayer();
        AccessoryEquipEvent.Action action = event.getAction();

        if (action == AccessoryEquipEvent.Action.UNEQUIP || action == AccessoryEquipEvent.Action.SWAP) {
            removeBackpackVisual(player);
        }

        if (action == AccessoryEquipEvent.Action.EQUIP || action == AccessoryEquipEvent.Action.SWAP) {
            ItemStack newItem = event.getNewItem();
            if (isBackpack(newItem)) {
                spawnBackpackVisual(player, newItem);
                // Update magnet/feeding status
                Bukkit.getScheduler().runTask(plugin, () -> updatePlayerAbilities(player));
            }
        }
    }

    /**
     * Removes the player's stand and ability entries. Their playerSettings entry is kept.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removeBackpackVisual(event.getPlayer());
        magnetPlayers.remove(event.getPlayer().getUniqueId());
        feedingPlayers.remove(event.getPlayer().getUniqueId());
    }

    /**
     * The back slot is read ten ticks after joining. The stand is spawned if a backpack is worn,
     * and both abilities are recomputed.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Delayed check
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ItemStack item = curiosApi.getEquippedItem(player, "back", 0);
            if (isBackpack(item)) {
                spawnBackpackVisual(player, item);
            }
            updatePlayerAbilities(player);
        }, 10L);
    }

    /**
     * The stand is removed on death. onPlayerRespawn spawns a new one five ticks after respawn if
     * a backpack is still worn.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        removeBackpackVisual(event.getEntity());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ItemStack item = curiosApi.getEquippedItem(player, "back", 0);
            if (isBackpack(item)) {
                spawnBackpackVisual(player, item);
            }
        }, 5L);
    }

    /**
     * Spawns the stand again ten ticks after a world change. spawnBackpackVisual removes the
     * previous stand first.
     */
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ItemStack item = curiosApi.getEquippedItem(player, "back", 0);
            if (isBackpack(item)) {
                spawnBackpackVisual(player, item);
            }
        }, 10L);
    }

    /**
     * Recognises a backpack only by its CuriosPaper id in persistent data matching a registered
     * backpack key. Material and display name play no part, and a missing id key gives false.
     */
    public boolean isBackpack(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;

        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null)
            return false;

        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);

        return id != null && registeredBackpackIds.contains(id);
    }

    /**
     * Same test as isBackpack, against the registered upgrade keys.
     */
    public boolean isUpgradeItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;

        NamespacedKey itemIdKey = curiosApi.getItemIdKey();
        if (itemIdKey == null)
            return false;

        String id = item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
        return id != null && registeredUpgradeIds.contains(id);
    }

    public ArmorStand getBackpackArmorStand(UUID playerId) {
        return activeArmorStands.get(playerId);
    }

    /**
     * Spawns an invisible, gravity-free marker armor stand at the player. It wears a copy of the
     * backpack on its head and rides the player as a passenger, so it follows their movement. The
     * stand is recorded by both player UUID and entity UUID, and the player's settings are created
     * if they do not exist yet.
     */
    private void spawnBackpackVisual(Player player, ItemStack backpackItem) {
        removeBackpackVisual(player);

        Location spawnLoc = player.getLocation();
        World world = player.getWorld();

        // The setup runs in the spawn consumer, so the stand is already configured when it enters
        // the world.
        ArmorStand stand = world.spawn(spawnLoc, ArmorStand.class, as -> {
            as.setVisible(false);
            as.setBasePlate(false);
            as.setGravity(false);
            as.setInvulnerable(true);
            as.setArms(false);
            as.setSmall(false);
            as.setMarker(true);
            as.setSilent(true);
            // A non-persistent stand is not saved with the chunk, so none are left behind after a
            // restart.
            as.setPersistent(false);
            as.setAI(false);
            as.setCollidable(false);
        });

        if (stand.getEquipment() != null) {
            // A clone, so later changes to the player's item do not change what the stand wears.
            stand.getEquipment().setHelmet(backpackItem.clone());
        }

        player.addPassenger(stand);

        activeArmorStands.put(player.getUniqueId(), stand);
        backpackEntityIds.add(stand.getUniqueId());

        if (!playerSettings.containsKey(player.getUniqueId())) {
            PlayerBackpackSettings settings = new PlayerBackpackSettings();
            settings.setVisibilityMode(plugin.getConfigManager().getDefaultVisibility());
            playerSettings.put(player.getUniqueId(), settings);
        }
    }

    /**
     * A null player is ignored. Otherwise the stand is removed from both tracking structures and
     * from the world.
     */
    private void removeBackpackVisual(Player player) {
        if (player == null)
            return;

        ArmorStand stand = activeArmorStands.remove(player.getUniqueId());

        if (stand != null) {
            backpackEntityIds.remove(stand.getUniqueId());
            stand.remove();
        }
    }

    /**
     * Read-only view of the live map, which still reflects later spawns and removals.
     */
    public Map<UUID, ArmorStand> getActiveArmorStands() {
        return Collections.unmodifiableMap(activeArmorStands);
    }

    /**
     * May return null for a player who has never had a stand spawned. getOrCreateSettings creates
     * an entry instead.
     */
    public PlayerBackpackSettings getSettings(UUID playerId) {
        return playerSettings.get(playerId);
    }

    public PlayerBackpackSettings getOrCreateSettings(UUID playerId) {
        if (!playerSettings.containsKey(playerId)) {
            PlayerBackpackSettings settings = new PlayerBackpackSettings();
            settings.setVisibilityMode(plugin.getConfigManager().getDefaultVisibility());
            playerSettings.put(playerId, settings);
        }
        return playerSettings.get(playerId);
    }

    /**
     * True only for stands spawned by spawnBackpackVisual and not yet removed.
     */
    public boolean isBackpackArmorStand(Entity entity) {
        if (entity == null)
            return false;
        return backpackEntityIds.contains(entity.getUniqueId());
    }

    // Auto-Pickup Logic
    public boolean attemptPickup(Player player, Item itemEntity, BackpackData data) {
        if (player == null || itemEntity == null || data == null) {
            return false;
        }

        ItemStack itemStack = itemEntity.getItemStack();
        // Don't pick up other backpacks
        if (isBackpack(itemStack)) {
            return false;
        }

        // Recorded before the add so the leftover can be compared with it below.
        int originalAmount = itemStack.getAmount();
        Map<Integer, ItemStack> leftovers = addWithGuiSync(data, itemStack);

        // Compacting Upgrade Logic
        if (CompactingUpgradeListener.hasCompactingUpgrade(data, curiosApi)) {
            CompactingUpgradeListener.compactItems(data, this);
            syncDataToOpenGuis(data);
        }

        if (leftovers.isEmpty()) {
            // Fully picked up
            itemStack.setAmount(0);
            itemEntity.remove();
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.0f);
            saveBackpacks();
            return true;
        } else {
            // Check leftovers. If amount changed, update the entity.
            ItemStack left = leftovers.get(0);

            // A leftover as large as the original means nothing was stored, so the entity is left
            // as it was and no save is scheduled.
            if (left != null && left.getAmount() < originalAmount) {
                // Partially picked up
                itemStack.setAmount(left.getAmount());
                itemEntity.setItemStack(itemStack);
                saveBackpacks(); // Save change
                return false;
            } else {
                // Nothing picked up
                return false;
            }
        }
    }

    // --- GUI Sync Implementation ---

    public void registerOpenInventory(UUID backpackId, Inventory inv) {
        openInventories.computeIfAbsent(backpackId, k -> ConcurrentHashMap.newKeySet()).add(inv);
    }

    /**
     * Once a backpack's last GUI closes, its entry is dropped from the map.
     */
    public void unregisterOpenInventory(UUID backpackId, Inventory inv) {
        if (openInventories.containsKey(backpackId)) {
            Set<Inventory> set = openInventories.get(backpackId);
            if (set != null) {
                set.remove(inv);
                if (set.isEmpty())
                    openInventories.remove(backpackId);
            }
        }
    }

    /**
     * Returns an immutable empty set when no GUI is open on the backpack.
     */
    public Set<Inventory> getOpenInventories(UUID backpackId) {
        return openInventories.getOrDefault(backpackId, Collections.emptySet());
    }

    // Update all open GUIs for this backpack to reflect data changes (like
    // compacting)
    public void syncDataToOpenGuis(BackpackData data) {
        UUID uuid = data.getUuid();
        for (Inventory inv : getOpenInventories(uuid)) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) inv.getHolder();
                // Double check uuid match (safety)
                if (holder.uuid.equals(uuid)) {
                    loadPageFromData(inv, holder.page, data);
                }
            }
        }
    }

    /**
     * Only the first open backpack GUI is flushed and redrawn here. Without an open GUI, the item
     * is added straight to stored data using the stack limit from getStackLimit.
     */
    private Map<Integer, ItemStack> addWithGuiSync(BackpackData data, ItemStack itemStack) {
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();

        // Use the first open backpack GUI, if any
        Set<Inventory> guis = getOpenInventories(uuid);
        if (!guis.isEmpty()) {
            for (Inventory inv : guis) {
                if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                    openInv = inv;
                    page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                    break;
                }
            }
        }

        if (openInv != null) {
            // 1. Flush current GUI state to Data (e.g. valid edits before pickup)
            savePageToData(openInv, page, data);

            // 2. Add to Data
            int limit = getStackLimit(data, itemStack.getType());
            Map<Integer, ItemStack> leftovers = data.addItem(itemStack, limit);

            // 3. Reload GUI from Data (visuals update)
            loadPageFromData(openInv, page, data);

            return leftovers;
        } else {
            // No GUI open. Just add to Data.
            int limit = getStackLimit(data, itemStack.getType());
            return data.addItem(itemStack, limit);
        }
    }

    public NamespacedKey getAmountKey() {
        return amountKey;
    }

    /**
     * Decodes all stored items and grows the array to the backpack's slot count if it is shorter.
     * It then overwrites only this page's range from GUI slots 0 onward. For example, on page 1 of
     * a 54-slot backpack, GUI slot 3 goes to storage index 48. An array longer than the slot count
     * keeps its extra entries.
     */
    private void savePageToData(Inventory inv, int page, BackpackData data) {
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }

        int startObj = page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;

        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack guiItem = inv.getItem(i);
            if (guiItem != null && guiItem.hasItemMeta()) {
                PersistentDataContainer pdc = guiItem.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    // The real stored count comes from the persistent data, not from the GUI
                    // stack's visible amount.
                    int realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                    ItemStack storageItem = guiItem.clone();
                    ItemMeta meta = storageItem.getItemMeta();

                    // REMOVE "Amount:" LORE LINE
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        // Removes the added amount lines. An empty lore list becomes null, so an
                        // item that had no lore goes back to having none.
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        if (lore.isEmpty())
                            meta.setLore(null);
                        else
                            meta.setLore(lore);
                    }

                    meta.getPersistentDataContainer().remove(amountKey);
                    storageItem.setItemMeta(meta);
                    storageItem.setAmount(realAmount);
                    allItems[startObj + i] = storageItem;
                } else {
                    // Items without the amount key, including null for an empty slot, are stored
                    // as they are.
                    allItems[startObj + i] = guiItem;
                }
            } else {
                allItems[startObj + i] = guiItem;
            }
        }
        data.setItemsBase64(BackpackData.toBase64(allItems));
    }

    /**
     * Fills GUI slots 0 to itemsOnPage-1 with display copies made by createVisualItem. Indexes
     * beyond the stored array, or null entries, become empty. GUI slots from itemsOnPage onward
     * are not touched.
     */
    private void loadPageFromData(Inventory inv, int page, BackpackData data) {
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = getBackpackSlots(data.getType());

        int startObj = page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;

        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startObj + i;
            // Bounds check & null check before processing
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                // Cloned so that building the display copy does not change the decoded stored
                // item.
                ItemStack item = savedItems[itemIndex].clone();
                ItemStack visualItem = BackpackGuiManager.createVisualItem(item, amountKey);
                inv.setItem(i, visualItem);
            } else {
                inv.setItem(i, null);
            }
        }
    }

    // Removes one item from the given storage index, keeping open GUIs in sync
    public boolean consumeItemWithGuiSync(BackpackData data, int itemIndex) {
        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();

        for (Inventory inv : getOpenInventories(uuid)) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) {
            savePageToData(openInv, page, data);
        }

        // An empty stored string is treated as no items rather than being decoded.
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0]
                : BackpackData.fromBase64(data.getItemsBase64());
        if (itemIndex >= 0 && itemIndex < items.length && items[itemIndex] != null) {
            ItemStack target = items[itemIndex];
            if (target.getType() == Material.AIR)
                return false; // Sanity check

            target.setAmount(target.getAmount() - 1);
            if (target.getAmount() <= 0) {
                items[itemIndex] = null;
            }
            // Else keep the item with reduced amount object

            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();

            if (openInv != null) {
                loadPageFromData(openInv, page, data);
            }
            return true;
        }
        return false;
    }

    /**
     * Removes and returns the whole stack in the first slot whose item isSimilar to matchItem,
     * meaning the same type and meta regardless of amount. It returns null if there is no match or
     * an argument is null. The open GUI is flushed before the search and redrawn afterwards.
     */
    public ItemStack findAndTakeStack(BackpackData data, ItemStack matchItem) {
        if (data == null || matchItem == null)
            return null;

        Inventory openInv = null;
        int page = 0;
        UUID uuid = data.getUuid();

        for (Inventory inv : getOpenInventories(uuid)) {
            if (inv.getHolder() instanceof BackpackGuiManager.BackpackHolder) {
                openInv = inv;
                page = ((BackpackGuiManager.BackpackHolder) inv.getHolder()).page;
                break;
            }
        }

        if (openInv != null) {
            savePageToData(openInv, page, data);
        }

        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0]
                : BackpackData.fromBase64(data.getItemsBase64());
        ItemStack found = null;
        int foundIndex = -1;

        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].isSimilar(matchItem)) {
                found = items[i]; // This object has the flat amount from storage
                foundIndex = i;
                break;
            }
        }

        if (found != null) {
            // The whole slot is cleared, so the caller receives the full stored amount.
            items[foundIndex] = null;
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            if (openInv != null) {
                loadPageFromData(openInv, page, data);
            }
        }

        return found;
    }

    /**
     * Takes any stored stack whose real count is above the material's normal maximum down to that
     * maximum. The real count is the amount key if present, otherwise the stack amount. For
     * example, 200 stone becomes 64 with 136 as overflow. The overflow is added back through
     * addItem using getStackLimit. Whatever still does not fit goes to the player's inventory and
     * then drops at their feet, so the player is only used in that case.
     */
    public void unstackItems(BackpackData data, Player player) {
        if (data == null)
            return;

        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        List<ItemStack> overflow = new ArrayList<>();
        boolean changed = false;

        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR)
                continue;

            int maxStack = item.getType().getMaxStackSize();

            // 1. Resolve Real Total Amount
            int realAmount = item.getAmount();
            if (item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                    realAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
                }
            }

            // Stacks at or below the normal maximum are left unchanged, along with their amount
            // key and lore.
            if (realAmount > maxStack) {
                int excess = realAmount - maxStack;

                // Set current stack to max
                item.setAmount(maxStack);
                ItemMeta meta = item.getItemMeta();
                meta.getPersistentDataContainer().remove(amountKey);
                // Remove amount lore
                List<String> lore = meta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty())
                        meta.setLore(null);
                    else
                        meta.setLore(lore);
                }
                item.setItemMeta(meta);
                changed = true;

                // Create overflow from the cleaned stack
                ItemStack overflowItem = item.clone();

                // Clean the clone's amount PDC and lore, then give it only the excess amount
                ItemMeta overflowMeta = overflowItem.getItemMeta();
                overflowMeta.getPersistentDataContainer().remove(amountKey);
                // The overflow copy loses all of its lore, not just the amount lines, before it
                // gets the excess count.
                overflowMeta.setLore(null);
                overflowItem.setItemMeta(overflowMeta);

                overflowItem.setAmount(excess);
                overflow.add(overflowItem);
            }
        }

        // The trimmed array is stored first. The overflow is added afterwards in a separate pass.
        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            saveBackpacks();
            syncDataToOpenGuis(data);
        }

        for (ItemStack stack : overflow) {
            int limit = getStackLimit(data, stack.getType());

            Map<Integer, ItemStack> leftovers = data.addItem(stack, limit);
            if (!leftovers.isEmpty()) {
                // Try player inventory for leftovers, drop the rest
                ItemStack remaining = leftovers.get(0);
                // Bukkit's addItem returns what did not fit, keyed by argument index. Key 0 is the
                // single stack passed in.
                HashMap<Integer, ItemStack> playerLeftovers = player.getInventory().addItem(remaining);
                if (!playerLeftovers.isEmpty()) {
                    player.getWorld().dropItem(player.getLocation(), playerLeftovers.get(0));
                }
            }
        }

        // A second save and redraw cover the overflow stacks that addItem placed into the
        // backpack.
        if (!overflow.isEmpty()) {
            saveBackpacks();
            syncDataToOpenGuis(data);
        }
    }

}
