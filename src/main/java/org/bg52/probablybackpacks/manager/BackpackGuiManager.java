/*
 * Drives the backpack chest windows and their upgrade window: it finds a backpack item in the main
 * hand, the off hand or the CuriosPaper "back" slot, tags it with an id and opens a paged view of
 * its stored items, five storage rows per page plus one control row. Clicks and drags are routed
 * by the window's holder type to handlers that block nesting backpacks, route control buttons and
 * keep stacks above 64 by storing the real count in a data key and an "Amount" lore line while the
 * slot shows 64. Closing a window or turning a page writes the shown page back into BackpackData
 * and saves; closing the upgrade window stores its row and may unstack contents. A per-player
 * page-switch flag links page opens to the close handler, and CraftingUpgradeManager's crafting
 * mode is checked first in the click, drag, close and quit handlers.
 */
package org.bg52.probablybackpacks.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Registers itself as an event listener in its constructor, so one instance serves every player;
 * its own per-player state is the changingPage set, while stored items, settings and open-window
 * tracking live in BackpackManager.
 */
public class BackpackGuiManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    /**
     * Built with a reference back to this manager, so crafting mode can call into the GUI code
     * while this class asks it about crafting mode before its own click, drag, close and quit
     * logic.
     */
    private final CraftingUpgradeManager craftingUpgradeManager;
    /**
     * Players whose window is being replaced by a page switch. Opening the next page closes the
     * old window, whose close handler consumes this flag and, in crafting mode, skips ending
     * crafting mode.
     */
    private final Set<UUID> changingPage = new HashSet<>();

    public BackpackGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.craftingUpgradeManager = new CraftingUpgradeManager(plugin, backpackManager, this);
        // Listener registration happens here, so the handlers below are active as soon as the
        // object is constructed and need no separate setup call.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Five rows of nine storage slots; with the one control row a full page is six rows, 54 slots,
     * the largest chest window. A backpack of 100 slots therefore spans ceil(100 / 45) = 3 pages
     * holding 45, 45 and 10 slots.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * These display items are built once when the class loads and placed into every window; the
     * pane gets a single-space name so its tooltip shows a blank title.
     */
    private static final ItemStack GUI_PANE;
    private static final ItemStack BTN_PREV;
    private static final ItemStack BTN_NEXT;
    private static final ItemStack BTN_UPGRADES;
    private static final ItemStack BTN_CRAFTING;

    static {
        GUI_PANE = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta paneMeta = GUI_PANE.getItemMeta();
        paneMeta.setDisplayName(" ");
        GUI_PANE.setItemMeta(paneMeta);

        BTN_PREV = new ItemStack(Material.ARROW);
        ItemMeta prevMeta = BTN_PREV.getItemMeta();
        prevMeta.setDisplayName("§ePrevious Page");
        BTN_PREV.setItemMeta(prevMeta);

        BTN_NEXT = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = BTN_NEXT.getItemMeta();
        nextMeta.setDisplayName("§eNext Page");
        BTN_NEXT.setItemMeta(nextMeta);

        BTN_UPGRADES = new ItemStack(Material.NETHER_STAR);
        ItemMeta upgMeta = BTN_UPGRADES.getItemMeta();
        upgMeta.setDisplayName("§bUpgrades");
        BTN_UPGRADES.setItemMeta(upgMeta);

        BTN_CRAFTING = new ItemStack(Material.CRAFTING_TABLE);
        ItemMeta craftMeta = BTN_CRAFTING.getItemMeta();
        craftMeta.setDisplayName("§6Crafting Station");
        BTN_CRAFTING.setItemMeta(craftMeta);
    }

    /**
     * Looks in the main hand first, then the off hand, then the first CuriosPaper "back" slot, and
     * opens the first backpack found on page 0; only the hands are passed as isHand true, which
     * decides where a newly tagged item is written back.
     */
    public void openBackpack(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (isBackpackItem(item)) {
            openBackpackGui(player, item, true, 0);
            return;
        }

        item = player.getInventory().getItemInOffHand();
        if (isBackpackItem(item)) {
            openBackpackGui(player, item, true, 0);
            return;
        }

        // CuriosPaper may return no API, in which case the back slot is skipped and the player
        // gets the not-found message.
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api != null) {
            ItemStack backItem = api.getEquippedItem(player, "back", 0);
            if (isBackpackItem(backItem)) {
                openBackpackGui(player, backItem, false, 0);
                return;
            }
        }

        player.sendMessage("§cNo backpack found in hand or back slot.");
    }

    /**
     * Same back-slot lookup as openBackpack, but it does nothing and sends no message when no
     * backpack is equipped there.
     */
    public void openBackpackFromCurios(Player player) {
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api != null) {
            ItemStack backItem = api.getEquippedItem(player, "back", 0);
            if (isBackpackItem(backItem)) {
                openBackpackGui(player, backItem, false, 0);
            }
        }
    }

    /**
     * Reads the backpack id string from the item's persistent data; an untagged item gets a random
     * UUID on its first open, then data is set up for that id and the window opens on the
     * requested page.
     */
    private void openBackpackGui(Player player, ItemStack item, boolean isHand, int page) {
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        String uuidStr = container.get(backpackManager.getBackpackUuidKey(),
                PersistentDataType.STRING);

        UUID uuid;
        if (uuidStr == null) {
            uuid = UUID.randomUUID();
            uuidStr = uuid.toString();
            container.set(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING,
                    uuidStr);
            // The id is also appended as a grey lore line, keeping any lore the item already had.
            List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
            lore.add("§8UUID: " + uuidStr);
            meta.setLore(lore);
            item.setItemMeta(meta);

            // The meta change is made on the ItemStack passed in, so the tagged copy is put back
            // where it came from: the main hand when it equals the current main-hand item, else
            // the off hand, or the CuriosPaper back slot for non-hand items.
            if (isHand) {
                if (item.equals(player.getInventory().getItemInMainHand())) {
                    player.getInventory().setItemInMainHand(item);
                } else {
                    player.getInventory().setItemInOffHand(item);
                }
            } else {
                CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
                if (api != null) {
                    api.setEquippedItem(player, "back", 0, item);
                }
            }

            // When the item carries a CuriosPaper item id, that id becomes the backpack's type,
            // which getBackpackSlots and getUpgradeSlots later use to size the storage and upgrade
            // windows; the save runs only when the stored type differs.
            String itemId = null;
            CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
            if (api != null) {
                NamespacedKey idKey = api.getItemIdKey();
                if (idKey != null && container.has(idKey, PersistentDataType.STRING)) {
                    itemId = container.get(idKey, PersistentDataType.STRING);
                }
            }
            if (itemId != null) {
                backpackManager.createBackpackData(uuidStr);
                BackpackData data = backpackManager.getBackpackData(uuidStr);
                if (data != null && !data.getType().equals(itemId)) {
                    data.setType(itemId);
                    backpackManager.saveBackpacks();
                }
            } else {
                backpackManager.createBackpackData(uuidStr);
            }

            player.sendMessage("§aBackpack initialized with new ID.");
        } else {
            // An already tagged item only has its string parsed back into a UUID;
            // createBackpackData is called here too, on every open of a tagged backpack.
            uuid = UUID.fromString(uuidStr);
            backpackManager.createBackpackData(uuidStr);
        }

        openBackpackGuiByUuid(player, uuid, page);
    }

    /**
     * Builds one page for a backpack id and returns quietly if no data exists. Example with 100
     * slots, page 2: startObj 90, endObj 100, 10 slots shown, ceil(10 / 9) = 2 storage rows, 3
     * rows in all, a 27-slot window whose control row starts at 18. handleBackpackClick and onDrag
     * repeat this arithmetic and must stay in step with it.
     */
    public void openBackpackGuiByUuid(Player player, UUID uuid, int page) {
        BackpackData data = backpackManager.getBackpackData(uuid.toString());
        if (data == null)
            return;

        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        int totalPages = (int) Math.ceil((double) totalSlots / PAGE_SIZE);

        // Out-of-range pages are clamped into 0..totalPages-1. With 0 slots totalPages is 0, page
        // stays 0, no storage slot is filled and the title reads (1/1).
        if (page < 0)
            page = 0;
        if (page >= totalPages && totalPages > 0)
            page = totalPages - 1;

        int startObj = page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;

        // At least one storage row is kept, so even a backpack with no slots on this page gets a
        // two-row window.
        int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
        if (storageRows < 1)
            storageRows = 1;

        int guiRows = storageRows + 1;
        int guiSize = guiRows * 9;

        BackpackHolder holder = new BackpackHolder(uuid, page);
        Inventory inv = Bukkit.createInventory(holder, guiSize,
                "§8Backpack (" + (page + 1) + "/" + (totalPages == 0 ? 1 : totalPages) + ")");

        // The stored array can be shorter than the backpack's slot count; indexes past its end and
        // null entries simply stay empty in the window.
        ItemStack[] savedItems = BackpackData.fromBase64(data.getItemsBase64());
        for (int i = 0; i < itemsOnPage; i++) {
            int itemIndex = startObj + i;
            if (itemIndex < savedItems.length && savedItems[itemIndex] != null) {
                inv.setItem(i, createVisualItem(savedItems[itemIndex], backpackManager.getAmountKey()));
            }
        }

        // The whole last row is filled with panes first, then the buttons are laid over it:
        // visibility at 0, upgrades at 1, crafting at 2, previous page at 7, next page at 8.
        int controlStart = (guiRows - 1) * 9;
        for (int i = controlStart; i < guiSize; i++) {
            inv.setItem(i, GUI_PANE);
        }

        updateVisibilityButton(inv, player, uuid, controlStart);

        if (page > 0) {
            inv.setItem(controlStart + 7, BTN_PREV);
        }
        // On the last page totalPages - 1 equals the page, so no next arrow appears; with 0 slots
        // the check is 0 < -1 and also fails.
        if (page < totalPages - 1) {
            inv.setItem(controlStart + 8, BTN_NEXT);
        }

        // The window is registered with BackpackManager before it opens; onClose unregisters the
        // same Inventory object.
        backpackManager.registerOpenInventory(uuid, inv);
        player.openInventory(inv);
    }

    /**
     * Stacks of 64 or less are returned as plain clones. Above that the clone keeps the real count
     * under amountKey and in an "Amount" lore line while its visible amount is 64; for 200 items
     * the slot shows 64 with "Amount: 200".
     */
    public static ItemStack createVisualItem(ItemStack original, NamespacedKey amountKey) {
        if (original == null)
            return null;
        if (original.getAmount() <= 64)
            return original.clone();

        ItemStack visual = original.clone();
        int realAmount = original.getAmount();

        ItemMeta meta = visual.getItemMeta();
        meta.getPersistentDataContainer().set(amountKey, PersistentDataType.INTEGER,
                realAmount);

        List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
        // Earlier "Amount" lines are removed first, so repeated conversions leave one line with
        // the current count.
        lore.removeIf(l -> l.startsWith("§eAmount:"));
        lore.add("§eAmount: " + realAmount);
        meta.setLore(lore);

        visual.setItemMeta(meta);
        visual.setAmount(64);
        return visual;
    }

    /**
     * Writes the visibility button at btnSlot and the upgrades button next to it, then the
     * crafting button at btnSlot + 2 only when the backpack has the crafting upgrade. It is called
     * when a page opens and again after each toggle to refresh the shown mode.
     */
    private void updateVisibilityButton(Inventory inv, Player player, UUID backpackUuid,
            int btnSlot) {
        PlayerBackpackSettings settings = backpackManager.getOrCreateSettings(player.getUniqueId());
        ItemStack btn = new ItemStack(Material.ENDER_EYE);
        ItemMeta meta = btn.getItemMeta();

        // A null settings object is shown as AUTO.
        PlayerBackpackSettings.VisibilityMode currentMode = settings != null
                ? settings.getVisibilityMode()
                : PlayerBackpackSettings.VisibilityMode.AUTO;
        meta.setDisplayName("§eVisibility Mode: §f" + currentMode.name());
        List<String> lore = new ArrayList<>();
        lore.add("§7Click to cycle visibility.");
        lore.add("§7Current: " + currentMode.name());
        meta.setLore(lore);
        btn.setItemMeta(meta);
        inv.setItem(btnSlot, btn);

        inv.setItem(btnSlot + 1, BTN_UPGRADES);

        BackpackData data = backpackManager.getBackpackData(backpackUuid.toString());
        if (hasCraftingUpgrade(data)) {
            inv.setItem(btnSlot + 2, BTN_CRAFTING);
        }
    }

    private boolean isBackpackItem(ItemStack item) {
        return backpackManager.isBackpack(item);
    }

    /**
     * Crafting mode is checked before anything else; in that mode clicks in the player's inventory
     * are left entirely to CraftingUpgradeManager, while clicks in a backpack's top window
     * additionally get the backpack rules. Other windows go by holder type, and windows with
     * neither holder are not touched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();

        // PRIORITY 1: Crafting Mode
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleClick(event);

            // Clicks in the backpack window itself still go through the backpack logic
            if (event.getInventory().getHolder() instanceof BackpackHolder
                    && event.getClickedInventory() == event.getView().getTopInventory()) {
                handleBackpackClick(event);
            }
            return;
        }

        // PRIORITY 2: Backpack Interaction
        if (event.getInventory().getHolder() instanceof BackpackHolder) {
            handleBackpackClick(event);
        }
        // PRIORITY 3: Upgrade Management
        else if (event.getInventory().getHolder() instanceof UpgradeHolder) {
            handleUpgradeClick(event);
        }
    }

    /**
     * Applies, in order: no moving the open backpack itself, no backpacks into backpacks, then
     * per-slot rules for storage slots, control buttons and player-inventory shift-clicks. Each
     * early return leaves the event cancelled.
     */
    private void handleBackpackClick(InventoryClickEvent event) {
        BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
        Player player = (Player) event.getWhoClicked();

        // The open backpack is matched by its id under the cursor-clicked slot or in the
        // number-key hotbar slot, so it cannot be moved from either the window or the player's
        // inventory while open.
        if (event.getCurrentItem() != null) {
            String itemId = getBackpackUuid(event.getCurrentItem());
            if (itemId != null && itemId.equals(holder.uuid.toString())) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot move the open backpack!");
                return;
            }
        }

        if (event.getClick() == ClickType.NUMBER_KEY) {
            ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
            if (hotbarItem != null) {
                String hotbarUuid = getBackpackUuid(hotbarItem);
                if (hotbarUuid != null && hotbarUuid.equals(holder.uuid.toString())) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
        }

        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        boolean isTopInventory = (event.getClickedInventory() == event.getView().getTopInventory());

        // In the top window a backpack on the cursor or in the number-key hotbar slot is refused;
        // from the player's inventory only a shift-click could send one upward, so only that case
        // is checked there.
        if (isTopInventory) {
            if (isBackpackItem(cursor)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                return;
            }
            if (event.getClick() == ClickType.NUMBER_KEY) {
                ItemStack item = player.getInventory().getItem(event.getHotbarButton());
                if (isBackpackItem(item)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                    return;
                }
            }
        } else {
            if (event.isShiftClick() && isBackpackItem(current)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                return;
            }
        }

        // Recomputes the page layout with the same arithmetic as openBackpackGuiByUuid, so slot
        // numbers here map to the same storage indexes the window was built with.
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        int totalSlots = backpackManager.getBackpackSlots(data.getType());

        int startObj = holder.page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;
        int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
        if (storageRows < 1)
            storageRows = 1;
        int guiRows = storageRows + 1;

        int controlStart = (guiRows - 1) * 9;

        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            int slot = event.getSlot();

            if (slot < controlStart) {
                // In crafting mode the player inventory holds the crafting layout, so a stack moved
                // there by a shift click or number key would be overwritten on exit.
                if (craftingUpgradeManager.isInCraftingMode(player)
                        && (event.isShiftClick() || event.getClick() == ClickType.NUMBER_KEY)) {
                    event.setCancelled(true);
                    return;
                }
                // The stack limit is looked up for the cursor's material when the cursor holds
                // something, else for the slot's material, since that is the item that would be
                // added to or taken from the slot.
                Material mat = cursor != null && cursor.getType() != Material.AIR
                        ? cursor.getType()
                        : (current != null ? current.getType() : Material.AIR);
                int limit = backpackManager.getStackLimit(data, mat);
                // Storage slots past the backpack's size are refused; with 100 slots on page 2,
                // window slot 10 maps to index 100 and the click is cancelled.
                int mappedIndex = startObj + slot;
                if (mappedIndex >= totalSlots) {
                    event.setCancelled(true);
                    return;
                }

                // A slot holding an amount key shows 64 but holds more, so vanilla handling would
                // lose the real count.
                boolean isOverstacked = (current != null && current.hasItemMeta() && current.getItemMeta()
                        .getPersistentDataContainer().has(backpackManager.getAmountKey(), PersistentDataType.INTEGER));

                // Vanilla handling runs only when the limit is at most 64 and the slot is not
                // overstacked; otherwise the event stays cancelled and handleStorageInteraction
                // applies the counts by hand.
                if (limit <= 64 && !isOverstacked) {
                    event.setCancelled(false);
                } else {
                    event.setCancelled(true);
                    handleStorageInteraction(event, limit, current, cursor);
                }
            } else if (slot >= controlStart && slot < controlStart + 9) {
                event.setCancelled(true);
                // Each button click is cancelled so the button item never leaves the window;
                // relSlot counts from the start of the control row.
                int relSlot = slot - controlStart;
                if (relSlot == 0) {
                    handleVisibilityToggle(player);
                    updateVisibilityButton(event.getInventory(), player, holder.uuid, controlStart);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                } else if (relSlot == 1) {
                    openUpgradeGui(player, holder.uuid);
                } else if (relSlot == 2) {
                    if (hasCraftingUpgrade(data)) {
                        craftingUpgradeManager.enterCraftingMode(player, holder.uuid);
                    }
                } else if (relSlot == 7) {
                    if (holder.page > 0) {
                        // The current page is written back before the next page opens, because
                        // that page is built from the saved Base64 data. The flag is set so the
                        // close caused by opening the new window does not end crafting mode.
                        saveCurrentPage(event.getInventory(), holder, data);
                        changingPage.add(player.getUniqueId());
                        openBackpackGuiByUuid(player, holder.uuid, holder.page - 1);
                    }
                } else if (relSlot == 8) {
                    // With 100 slots totalPages is 3, so the next arrow works on pages 0 and 1
                    // only.
                    int totalPages = (int) Math.ceil((double) totalSlots / PAGE_SIZE);
                    if (holder.page < totalPages - 1) {
                        saveCurrentPage(event.getInventory(), holder, data);
                        changingPage.add(player.getUniqueId());
                        openBackpackGuiByUuid(player, holder.uuid, holder.page + 1);
                    }
                }
            } else {
                event.setCancelled(true);
            }
        } else {
            // Shift-clicks from the player inventory go to handleShiftDeposit when the stack limit
            // for that item is above 64, or when the last storage row has slots past the
            // backpack's size, which normal handling would fill and saving would drop.
            if (event.isShiftClick()) {
                // Example: on a 100-slot backpack's last page 10 slots are shown while
                // controlStart is 18, so 10 < 18 and the shift-click goes to handleShiftDeposit;
                // on a full 45-slot page controlStart is also 45 and vanilla handling is allowed
                // when the limit is 64 or less.
                if (current == null || current.getType() == Material.AIR) {
                    event.setCancelled(false);
                } else {
                    int limit = backpackManager.getStackLimit(data, current.getType());
                    if (limit > 64 || itemsOnPage < controlStart) {
                        event.setCancelled(true);
                        handleShiftDeposit(event, data, limit);
                    } else {
                        event.setCancelled(false);
                    }
                }
            } else {
                event.setCancelled(false);
            }
        }
    }

    /**
     * Compares a backpack slot item with another stack while ignoring the amount key and "Amount"
     * lore that overstacked slots carry, so a slot showing 64 of 200 still matches a plain stack
     * of the same item. Items of different materials never match.
     */
    private boolean isSimilarClean(ItemStack backpackItem, ItemStack other) {
        if (backpackItem == null || other == null)
            return false;
        if (backpackItem.getType() != other.getType())
            return false;

        // If neither has meta, they are similar
        if (!backpackItem.hasItemMeta() && !other.hasItemMeta())
            return true;

        // If the standard check passes, they are similar
        if (backpackItem.isSimilar(other))
            return true;

        // If they are not similar 1:1, maybe historical 'amount' lingering on the
        // backpack item is the cause.
        // We clean the backpack item and retry.
        ItemStack clean = backpackItem.clone();
        // Only the clone is stripped, so the slot item itself keeps its real count and lore.
        ItemMeta meta = clean.getItemMeta();
        if (meta != null) {
            NamespacedKey amountKey = backpackManager.getAmountKey();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            boolean changed = false;

            // Remove Display Amount if present
            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                pdc.remove(amountKey);
                changed = true;
            }

            // Remove Lore if it matches amount pattern
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                if (lore.removeIf(l -> l.startsWith("§eAmount:"))) {
                    if (lore.isEmpty())
                        meta.setLore(null);
                    else
                        meta.setLore(lore);
                    changed = true;
                }
            }

            if (changed)
                clean.setItemMeta(meta);
        }

        return clean.isSimilar(other);
    }

    /**
     * Handles storage clicks by hand when the limit is above 64 or the slot is overstacked. The
     * slot's real count comes from the amount key when present, else from its visible amount; the
     * cursor and slot are then rewritten from that count.
     */
    private void handleStorageInteraction(InventoryClickEvent event, int limit, ItemStack current,
            ItemStack cursor) {
        NamespacedKey amountKey = backpackManager.getAmountKey();

        int currentRealAmount = 0;
        if (current != null && current.hasItemMeta()) {
            PersistentDataContainer pdc = current.getItemMeta().getPersistentDataContainer();
            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                currentRealAmount = pdc.get(amountKey, PersistentDataType.INTEGER);
            } else {
                currentRealAmount = current.getAmount();
            }
        } else if (current != null) {
            currentRealAmount = current.getAmount();
        }

        // Empty cursor, filled slot: left click takes a full vanilla stack, right click half,
        // shift-click moves as much as fits into the player's inventory. Items handed to the
        // player are stripped of the amount key and "Amount" lore.
        if ((cursor == null || cursor.getType() == Material.AIR)
                && (current != null && current.getType() != Material.AIR)) {
            // Left click example: 200 stone with max stack 64 puts 64 on the cursor and leaves 136
            // in the slot, shown as 64 with "Amount: 136".
            if (event.isLeftClick() && !event.isShiftClick()) {
                int maxPickup = current.getType().getMaxStackSize();
                int toPickup = Math.min(currentRealAmount, maxPickup);

                ItemStack newCursor = current.clone();
                ItemMeta cleanMeta = newCursor.getItemMeta();
                cleanMeta.getPersistentDataContainer().remove(amountKey);
                List<String> lore = cleanMeta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty())
                        cleanMeta.setLore(null);
                    else
                        cleanMeta.setLore(lore);
                }
                newCursor.setItemMeta(cleanMeta);
                newCursor.setAmount(toPickup);

                event.getView().setCursor(newCursor);

                int remaining = currentRealAmount - toPickup;
                updateSlotVisuals(event, current, remaining, amountKey);

            } else if (event.isRightClick() && !event.isShiftClick()) {
                // Right click takes half, rounded up, capped at one vanilla stack: 200 gives 100,
                // capped to 64, leaving 136; 5 gives 3, leaving 2.
                int toPickup = (int) Math.ceil(currentRealAmount / 2.0);
                int maxPickup = current.getType().getMaxStackSize();
                if (toPickup > maxPickup)
                    toPickup = maxPickup;

                ItemStack newCursor = current.clone();
                ItemMeta cleanMeta = newCursor.getItemMeta();
                cleanMeta.getPersistentDataContainer().remove(amountKey);
                List<String> lore = cleanMeta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty())
                        cleanMeta.setLore(null);
                    else
                        cleanMeta.setLore(lore);
                }
                newCursor.setItemMeta(cleanMeta);
                newCursor.setAmount(toPickup);

                event.getView().setCursor(newCursor);

                int remaining = currentRealAmount - toPickup;
                updateSlotVisuals(event, current, remaining, amountKey);

            } else if (event.isShiftClick()) {
                // The real count is handed over in chunks of the vanilla max stack size until it
                // is gone or the player's inventory fills.
                int maxStack = current.getType().getMaxStackSize();
                int remaining = currentRealAmount;

                ItemStack toAdd = current.clone();
                ItemMeta cleanMeta = toAdd.getItemMeta();
                cleanMeta.getPersistentDataContainer().remove(amountKey);
                List<String> lore = cleanMeta.getLore();
                if (lore != null) {
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty())
                        cleanMeta.setLore(null);
                    else
                        cleanMeta.setLore(lore);
                }
                toAdd.setItemMeta(cleanMeta);

                while (remaining > 0) {
                    int step = Math.min(remaining, maxStack);
                    toAdd.setAmount(step);

                    HashMap<Integer, ItemStack> leftover = event.getWhoClicked().getInventory()
                            .addItem(toAdd.clone());
                    if (!leftover.isEmpty()) {
                        // addItem is given a single stack, so its leftover map can only hold index
                        // 0; the part that did fit is subtracted and the loop stops, leaving the
                        // rest in the slot.
                        int notAdded = leftover.get(0).getAmount();
                        int added = step - notAdded;
                        remaining -= added;
                        break;
                    } else {
                        remaining -= step;
                    }
                }

                updateSlotVisuals(event, current, remaining, amountKey);
                event.getView().setCursor(new ItemStack(Material.AIR));
                ((Player)event.getWhoClicked()).updateInventory();
                return;
            }

        } else if (cursor != null && cursor.getType() != Material.AIR) {
            // Delegate to isSimilarClean to properly compare items with or without
            // metadata
            if (current != null && current.getType() != Material.AIR) {
                // A matching cursor stack is merged into the slot up to the stack limit rather
                // than swapped.
                if (isSimilarClean(current, cursor)) {
                    if (event.isLeftClick()) {
                        // Example: limit 256, slot 200, cursor 64 gives space 56, so the slot
                        // becomes 256 and 8 stay on the cursor; a full slot leaves the cursor
                        // unchanged.
                        int space = limit - currentRealAmount;
                        if (space > 0) {
                            int toAdd = Math.min(space, cursor.getAmount());
                            int newAmount = currentRealAmount + toAdd;
                            updateSlotVisuals(event, current, newAmount, amountKey);
                            
                            cursor.setAmount(cursor.getAmount() - toAdd);
                            event.getView().setCursor(cursor);
                        }
                    } else if (event.isRightClick()) {
                        // Right click moves a single item while the slot is below the limit.
                        if (currentRealAmount < limit) {
                            updateSlotVisuals(event, current, currentRealAmount + 1, amountKey);
                            cursor.setAmount(cursor.getAmount() - 1);
                            event.getView().setCursor(cursor);
                        }
                    }
                } else {
                    // Different items swap only when the slot's real count fits in one vanilla
                    // stack; an overstacked slot of another item is left as it was and the click
                    // does nothing.
                    int slotItemMax = current.getType().getMaxStackSize();
                    if (currentRealAmount <= slotItemMax) {
                        event.setCurrentItem(cursor.clone());
                        event.getView().setCursor(current.clone());
                    }
                }
            } else {
                // Slot is empty
                if (event.isLeftClick()) {
                    // Into an empty slot a left click places the whole cursor stack if it is
                    // within the limit, else exactly limit items; a right click places one.
                    if (cursor.getAmount() <= limit) {
                        event.setCurrentItem(cursor.clone());
                        event.getView().setCursor(new ItemStack(Material.AIR));
                    } else {
                        ItemStack toPlace = cursor.clone();
                        toPlace.setAmount(limit);
                        event.setCurrentItem(toPlace);
                        cursor.setAmount(cursor.getAmount() - limit);
                        event.getView().setCursor(cursor);
                    }
                } else if (event.isRightClick()) {
                    ItemStack toPlace = cursor.clone();
                    toPlace.setAmount(1);
                    event.setCurrentItem(toPlace);
                    cursor.setAmount(cursor.getAmount() - 1);
                    event.getView().setCursor(cursor);
                }
            }
        }
    }

    /**
     * Rewrites a slot for its new real count: 0 or less clears it, above 64 shows 64 with the
     * count under the key and in lore, otherwise the plain amount with key and "Amount" lore
     * removed.
     */
    private void updateSlotVisuals(InventoryClickEvent event, ItemStack current, int newAmount,
            NamespacedKey key) {
        if (newAmount <= 0) {
            event.setCurrentItem(new ItemStack(Material.AIR));
        } else {
            ItemStack visualItem = current.clone();
            ItemMeta meta = visualItem.getItemMeta();
            if (newAmount > 64) {
                meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, newAmount);
                List<String> oldLore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                oldLore.removeIf(l -> l.startsWith("§eAmount:"));
                oldLore.add("§eAmount: " + newAmount);
                meta.setLore(oldLore);
                visualItem.setItemMeta(meta);
                visualItem.setAmount(64);
            } else {
                meta.getPersistentDataContainer().remove(key);
                if (meta.hasLore()) {
                    List<String> lore = meta.getLore();
                    lore.removeIf(l -> l.startsWith("§eAmount:"));
                    if (lore.isEmpty())
                        meta.setLore(null);
                    else
                        meta.setLore(lore);
                }
                visualItem.setItemMeta(meta);
                visualItem.setAmount(newAmount);
            }
            event.setCurrentItem(visualItem);
        }
    }

    /**
     * Deposits a shift-clicked player stack without vanilla handling: first it tops up matching
     * slots on this page to the limit, then fills empty storage slots, and whatever does not fit
     * is written back to the clicked slot.
     */
    private void handleShiftDeposit(InventoryClickEvent event, BackpackData data, int limit) {
        ItemStack current = event.getCurrentItem();
        if (current == null)
            return;

        NamespacedKey amountKey = backpackManager.getAmountKey();
        Inventory top = event.getView().getTopInventory();

        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        BackpackHolder holder = (BackpackHolder) top.getHolder();
        int startObj = holder.page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;

        // Only the first itemsOnPage window slots are storage, so the control row and last-row
        // slots past the backpack's size are never filled here.
        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack slotItem = top.getItem(i);
            if (slotItem != null && isSimilarClean(slotItem, current)) {
                // The real count comes from the amount key when the slot carries it, matching the
                // reading in handleStorageInteraction.
                int slotRealAmount = slotItem.getAmount();
                if (slotItem.hasItemMeta() && slotItem.getItemMeta()
                        .getPersistentDataContainer().has(amountKey,
                                PersistentDataType.INTEGER)) {
                    slotRealAmount = slotItem.getItemMeta().getPersistentDataContainer()
                            .get(amountKey, PersistentDataType.INTEGER);
                }

                int space = limit - slotRealAmount;
                if (space > 0) {
                    int toAdd = Math.min(space, current.getAmount());
                    int newAmount = slotRealAmount + toAdd;

                    // Example: limit 256, slot holding 60, 30 deposited gives 90, so the slot
                    // shows 64 with the key and "Amount: 90".
                    if (newAmount > 64) {
                        ItemMeta meta = slotItem.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey,
                                PersistentDataType.INTEGER, newAmount);
                        List<String> lore = meta.hasLore() ? meta.getLore()
                                : new ArrayList<>();
                        lore.removeIf(l -> l.startsWith("§eAmount:"));
                        lore.add("§eAmount: " + newAmount);
                        meta.setLore(lore);
                        slotItem.setItemMeta(meta);
                        slotItem.setAmount(64);
                    } else {
                        slotItem.setAmount(newAmount);
                    }
                    top.setItem(i, slotItem);

                    current.setAmount(current.getAmount() - toAdd);
                    if (current.getAmount() <= 0) {
                        event.setCurrentItem(new ItemStack(Material.AIR));
                        return;
                    }
                }
            }
        }

        // Empty slots receive up to limit items each; a deposited player stack is usually below
        // the limit, so one empty slot normally takes it all.
        for (int i = 0; i < itemsOnPage; i++) {
            ItemStack slotItem = top.getItem(i);
            if (slotItem == null || slotItem.getType() == Material.AIR) {
                int toAdd = Math.min(limit, current.getAmount());
                ItemStack newItem = current.clone();
                newItem.setAmount(toAdd);
                top.setItem(i, newItem);
                current.setAmount(current.getAmount() - toAdd);
                if (current.getAmount() <= 0) {
                    event.setCurrentItem(new ItemStack(Material.AIR));
                    return;
                }
            }
        }

        event.setCurrentItem(current);
    }

    /**
     * Every click starts cancelled and is allowed again only for unlocked upgrade slots with a
     * valid item, or for ordinary player-inventory clicks; locked slots, the filler row and the
     * back button stay cancelled.
     */
    private void handleUpgradeClick(InventoryClickEvent event) {
        event.setCancelled(true);
        UpgradeHolder holder = (UpgradeHolder) event.getInventory().getHolder();
        Player player = (Player) event.getWhoClicked();
        int slot = event.getSlot();

        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        int maxSlots = backpackManager.getUpgradeSlots(data.getType());

        // Check if click is in TOP inventory (Upgrade GUI)
        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            // Row 0 holds the upgrade slots; only its first maxSlots slots are unlocked for this
            // backpack type.
            if (slot < 9) {
                if (slot < maxSlots) {
                    // Valid upgrade slot
                    ItemStack cursor = event.getCursor();
                    ItemStack current = event.getCurrentItem();

                    // Check if item being placed is valid upgrade
                    if (cursor != null && cursor.getType() != Material.AIR) {
                        if (!backpackManager.isUpgradeItem(cursor)) {
                            event.setCancelled(true); // Block placement of non-upgrades
                            player.sendMessage("§cYou can only place upgrade items here!");
                            return;
                        }
                    }

                    // Check number key swap from hotbar
                    if (event.getClick() == ClickType.NUMBER_KEY) {
                        ItemStack hotbarItem = player.getInventory()
                                .getItem(event.getHotbarButton());
                        if (hotbarItem != null && hotbarItem.getType() != Material.AIR) {
                            if (!backpackManager.isUpgradeItem(hotbarItem)) {
                                event.setCancelled(true);
                                player.sendMessage("§cYou can only place upgrade items here!");
                                return;
                            }
                        }
                    }

                    // Taking an upgrade out with an empty cursor also reaches here and is allowed.
                    event.setCancelled(false); // Allow interaction
                }
            } else if (slot == 17) {
                // Back button in Upgrade GUI
                saveUpgrades(event.getInventory(), holder);
                openBackpackGuiByUuid(player, holder.uuid, 0);
            }
        } else {
            // Click is in BOTTOM inventory (Player Inventory)
            if (event.isShiftClick()) {
                ItemStack clickedItem = event.getCurrentItem();
                // Only upgrade items may be shift-clicked into the upgrade slots
                if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                    if (!backpackManager.isUpgradeItem(clickedItem)) {
                        event.setCancelled(true);
                        player.sendMessage("§cYou can only place upgrade items in the upgrade slots!");
                        return;
                    }
                }
                // An upgrade item is only let through by shift-click when the backpack type has at
                // least one upgrade slot.
                if (maxSlots > 0) {
                    event.setCancelled(false);
                }
            } else {
                // Normal click in bottom inventory -> always allow
                event.setCancelled(false);
            }
        }
    }

    /**
     * Builds an 18-slot window: row 0 shows saved upgrades in unlocked slots and grey "Locked
     * Slot" panes past maxSlots, row 1 is black filler with the back button in slot 17, the slot
     * handleUpgradeClick checks.
     */
    private void openUpgradeGui(Player player, UUID uuid) {
        BackpackData data = backpackManager.getBackpackData(uuid.toString());
        if (data == null)
            return;

        int maxSlots = backpackManager.getUpgradeSlots(data.getType());
        UpgradeHolder holder = new UpgradeHolder(uuid);

        // 2 Rows: Row 0 = slots, Row 1 = "Back" button and filler
        Inventory inv = Bukkit.createInventory(holder, 18, "§8Upgrades");

        ItemStack[] savedUpgrades = data.getUpgradesAsItems();

        for (int i = 0; i < maxSlots; i++) {
            if (savedUpgrades != null && i < savedUpgrades.length
                    && savedUpgrades[i] != null) {
                inv.setItem(i, savedUpgrades[i]);
            }
        }

        for (int i = maxSlots; i < 9; i++) {
            ItemStack locked = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta lockedMeta = locked.getItemMeta();
            lockedMeta.setDisplayName("§cLocked Slot");
            List<String> lore = new ArrayList<>();
            lore.add("§7Upgrade your backpack to");
            lore.add("§7unlock this slot!");
            lockedMeta.setLore(lore);
            locked.setItemMeta(lockedMeta);
            inv.setItem(i, locked);
        }

        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta paneMeta = pane.getItemMeta();
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);
        for (int i = 9; i < 18; i++)
            inv.setItem(i, pane);

        ItemStack back = new ItemStack(Material.BARRIER);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Backpack");
        back.setItemMeta(backMeta);
        inv.setItem(17, back);

        player.openInventory(inv);
    }

    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
            return container.get(backpackManager.getBackpackUuidKey(),
                    PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Decodes the stored items, grows the array to the backpack's slot count if it is shorter,
     * overwrites only this page's range with the window contents, then re-encodes and saves. Slots
     * are stored as shown, so an overstacked slot is kept as 64 with its real count under the
     * amount key.
     */
    private void saveCurrentPage(Inventory inv, BackpackHolder holder, BackpackData data) {
        ItemStack[] allItems = BackpackData.fromBase64(data.getItemsBase64());
        int totalSlots = backpackManager.getBackpackSlots(data.getType());

        if (allItems.length < totalSlots) {
            ItemStack[] newArray = new ItemStack[totalSlots];
            System.arraycopy(allItems, 0, newArray, 0, allItems.length);
            allItems = newArray;
        }

        int startObj = holder.page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;

        // Only indexes startObj to endObj - 1 change; items on other pages are kept as decoded.
        for (int i = 0; i < itemsOnPage; i++) {
            allItems[startObj + i] = inv.getItem(i);
        }

        data.setItemsBase64(BackpackData.toBase64(allItems));
        backpackManager.saveBackpacks();
    }

    /**
     * Stores row 0 of the upgrade window, refreshes the viewer's abilities, and unstacks the
     * backpack contents when a stack upgrade was present before the save and is gone after it.
     */
    private void saveUpgrades(Inventory inv, UpgradeHolder holder) {
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null)
            return;

        // The stack-upgrade state is read from the saved upgrades before they are replaced, so the
        // before-and-after comparison works.
        boolean hadStackUpgrade = hasStackUpgrade(data.getUpgradesAsItems());

        ItemStack[] upgrades = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            ItemStack item = inv.getItem(i);
            // Grey panes are the locked-slot fillers from openUpgradeGui and are not stored as
            // upgrades.
            if (item != null && item.getType() != Material.GRAY_STAINED_GLASS_PANE) {
                upgrades[i] = item;
            }
        }
        data.setUpgradesFromItems(upgrades);
        backpackManager.saveBackpacks();

        // Refresh the viewer's abilities right away
        if (!inv.getViewers().isEmpty() && inv.getViewers().get(0) instanceof Player) {
            Player player = (Player) inv.getViewers().get(0);
            backpackManager.updatePlayerAbilities(player);
        }

        boolean hasStackUpgradeNow = hasStackUpgrade(upgrades);

        if (hadStackUpgrade && !hasStackUpgradeNow) {
            if (!inv.getViewers().isEmpty() && inv.getViewers().get(0) instanceof Player) {
                Player player = (Player) inv.getViewers().get(0);
                backpackManager.unstackItems(data, player);
                player.sendMessage("§eStack Upgrade removed. Excess items redistributed.");
            }
        }
    }

    /**
     * Looks for an item whose CuriosPaper item id is "stack_upgrade_1"; with no array or no
     * CuriosPaper API it reports false.
     */
    private boolean hasStackUpgrade(ItemStack[] items) {
        if (items == null)
            return false;
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api == null)
            return false;
        NamespacedKey idKey = api.getItemIdKey();

        for (ItemStack item : items) {
            if (item != null && item.hasItemMeta()) {
                PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                if (pdc.has(idKey, PersistentDataType.STRING)) {
                    String id = pdc.get(idKey, PersistentDataType.STRING);
                    if ("stack_upgrade_1".equals(id))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Drags skip the custom stack logic. In a backpack, any drag touching the control row or the
     * last row's slots past the backpack's size is cancelled. Player inventory raw slots start at
     * the window size, just past the control row, so they are not matched.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        
        // 1. Crafting Mode
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.handleDrag(event);
            // A drag that crafting mode did not cancel still goes through the backpack or upgrade
            // checks below.
            if (event.isCancelled()) {
                return;
            }
        }

        // 2. Backpack Mode
        if (event.getInventory().getHolder() instanceof BackpackHolder) {
            BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
             BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        int totalSlots = backpackManager.getBackpackSlots(data.getType());
        
        int startObj = holder.page * PAGE_SIZE;
        int endObj = Math.min(startObj + PAGE_SIZE, totalSlots);
        int itemsOnPage = endObj - startObj;
        
        int storageRows = (int) Math.ceil(itemsOnPage / 9.0);
        if (storageRows < 1) storageRows = 1;
        int guiRows = storageRows + 1;
        int controlStart = (guiRows - 1) * 9;

        // Example: 100-slot backpack, page 2: itemsOnPage 10 and controlStart 18, so raw slots 10
        // to 26 are refused while 0 to 9 and the player's inventory from 27 up are allowed.
        for (int slot : event.getRawSlots()) {
            if (slot >= itemsOnPage && slot < controlStart + 9) {
                event.setCancelled(true);
                return;
            }
        }
        } 
        // 3. Upgrade Mode
        else if (event.getInventory().getHolder() instanceof UpgradeHolder) {
            UpgradeHolder holder = (UpgradeHolder) event.getInventory().getHolder();
            BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
            int maxSlots = backpackManager.getUpgradeSlots(data.getType());
            
            // Check if dragging valid items only; a drag within the player's own inventory is left
            // alone
            ItemStack draggedItem = event.getOldCursor();
            // Raw slots below 18 belong to the upgrade window; dragging within the player's own
            // inventory is not checked here.
            boolean intoUpgradeWindow = event.getRawSlots().stream().anyMatch(slot -> slot < 18);
            if (intoUpgradeWindow && draggedItem != null && draggedItem.getType() != Material.AIR) {
                if (!backpackManager.isUpgradeItem(draggedItem)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou can only place upgrade items in the upgrade slots!");
                    return;
                }
            }

            // Only unlocked upgrade slots may receive dragged items
             for (int slot : event.getRawSlots()) {
                 if (slot >= maxSlots && slot < 18) {
                     event.setCancelled(true);
                     return;
                 }
             }
        }
    }

    /**
     * The crafting close runs only when the close is not part of a page switch. Every close
     * consumes the flag. The backpack page is saved and unregistered on every close, crafting mode
     * or not.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();

        // 1. Crafting Mode Exit
        boolean pageSwitch = changingPage.remove(player.getUniqueId());
        if (craftingUpgradeManager.isInCraftingMode(player) && !pageSwitch) {
            craftingUpgradeManager.handleClose(event);
        }
        
        // 2. Backpack Save & Cleanup (must happen even if in Crafting Mode)
        if (event.getInventory().getHolder() instanceof BackpackHolder) {
            BackpackHolder holder = (BackpackHolder) event.getInventory().getHolder();
            BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
            if (data != null) {
                // Saving on every close, including page switches, means a page turn writes the old
                // page twice: once from the button and once here.
                saveCurrentPage(event.getInventory(), holder, data);
            }
            // Unregisters the exact Inventory object passed to registerOpenInventory when the
            // window was built.
            backpackManager.unregisterOpenInventory(holder.uuid, event.getInventory());
        } else if (event.getInventory().getHolder() instanceof UpgradeHolder) {
            saveUpgrades(event.getInventory(), (UpgradeHolder) event.getInventory().getHolder());
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Both right-click actions contain "RIGHT" in their name; the event is cancelled so the
        // item's normal use does not also happen. openBackpack then searches main hand, off hand
        // and back slot again rather than using the event's item.
        if (event.getAction().name().contains("RIGHT") && event.getItem() != null) {
            if (isBackpackItem(event.getItem())) {
                event.setCancelled(true);
                openBackpack(event.getPlayer());
            }
        }
    }
    
    /**
     * Leaving in crafting mode restores the inventory. The page-switch flag is also consumed by
     * onClose, which runs first when a window is open.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The flag is only cleared here for players in crafting mode.
        if (craftingUpgradeManager.isInCraftingMode(player)) {
            craftingUpgradeManager.exitCraftingMode(player);
            changingPage.remove(player.getUniqueId());
        }
    }

    /**
     * Marks a window as a backpack page and carries which backpack and page it shows; handlers
     * identify it by instanceof. The page is fixed for the window, so turning a page opens a new
     * window with a new holder.
     */
    public static class BackpackHolder implements InventoryHolder {
        public final UUID uuid;
        public final int page;

        public BackpackHolder(UUID uuid, int page) {
            this.uuid = uuid;
            this.page = page;
        }

        @Override
        public Inventory getInventory() {
            // No inventory is tied to the holder; the manager reads windows through events and
            // registerOpenInventory instead.
            return null;
        }
    }

    /**
     * Cycles ALWAYS to NEVER to AUTO and back to ALWAYS, with any other value treated like AUTO,
     * then applies the new mode to the player's active armor stand if one exists.
     */
    private void handleVisibilityToggle(Player player) {
        PlayerBackpackSettings settings = backpackManager.getOrCreateSettings(player.getUniqueId());
        PlayerBackpackSettings.VisibilityMode current = settings.getVisibilityMode();

        PlayerBackpackSettings.VisibilityMode next;
        switch (current) {
            case ALWAYS:
                next = PlayerBackpackSettings.VisibilityMode.NEVER;
                break;
            case NEVER:
                next = PlayerBackpackSettings.VisibilityMode.AUTO;
                break;
            case AUTO:
            default:
                next = PlayerBackpackSettings.VisibilityMode.ALWAYS;
                break;
        }

        settings.setVisibilityMode(next);
        player.sendMessage("§eBackpack Visibility: §f" + next.name());

        ArmorStand stand = backpackManager.getActiveArmorStands().get(player.getUniqueId());
        if (stand != null) {
            plugin.getVisibilityController().updateVisibility(player, stand, settings);
        }
    }

    /**
     * Marks the upgrade window and carries the backpack id its slots are saved to.
     */
    public static class UpgradeHolder implements InventoryHolder {
        public final UUID uuid;

        public UpgradeHolder(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Reports false when the backpack has no data or CuriosPaper offers no API; otherwise
     * BackpackData decides using that API.
     */
    private boolean hasCraftingUpgrade(BackpackData data) {
        if (data == null)
            return false;
        CuriosPaperAPI api = CuriosPaper.getInstance().getCuriosPaperAPI();
        if (api == null)
            return false;
        return data.hasCraftingUpgrade(api);
    }
}
