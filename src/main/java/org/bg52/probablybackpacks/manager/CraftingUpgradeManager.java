package org.bg52.probablybackpacks.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the crafting mode that can be triggered from a crafting upgrade.
 * This allows users to click an upgrade and get a 3x3 crafting grid.
 */
public class CraftingUpgradeManager {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BackpackGuiManager guiManager;

    // Store saved player inventories when entering crafting mode
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    /**
     * Kept in step with savedInventories. Both are filled on entry and both are cleared on exit.
     */
    private final Set<UUID> playersInCraftingMode = new HashSet<>();

    // Slot mappings for the crafting GUI layout
    private static final int[] CRAFTING_GRID_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30}; // 3x3 crafting grid
    /**
     * All slot constants are player inventory indexes. Slots 9-35 are the three storage rows, so
     * the grid takes columns 1-3 of those rows, the result sits at row 2 column 6, and slot 35 is
     * the last storage slot.
     */
    private static final int RESULT_SLOT = 24;
    private static final int EXIT_BUTTON_SLOT = 35; // Bottom-right corner for exit

    public CraftingUpgradeManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BackpackGuiManager guiManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.guiManager = guiManager;
    }

    /**
     * Enter crafting mode with player's full inventory.
     */
    public void enterCraftingMode(Player player, UUID backpackUuid) {
        // Entering again would overwrite the snapshot with the crafting layout and lose the real
        // inventory.
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            player.sendMessage("§eYou are already in crafting mode!");
            return;
        }

        // Save player's inventory
        PlayerInventory inv = player.getInventory();
        // Snapshot layout: indexes 0-35 are storage and hotbar, 36-39 are helmet, chestplate,
        // leggings and boots, and 40 is the off hand. exitCraftingMode restores from the same
        // indexes.
        ItemStack[] savedInv = new ItemStack[41]; // 36 main slots + 4 armor + 1 offhand
        for (int i = 0; i < 36; i++) {
            savedInv[i] = inv.getItem(i);
        }
        savedInv[36] = inv.getHelmet();
        savedInv[37] = inv.getChestplate();
        savedInv[38] = inv.getLeggings();
        savedInv[39] = inv.getBoots();
        savedInv[40] = inv.getItemInOffHand();

        // Stored before inv.clear() so exit can put everything back.
        savedInventories.put(player.getUniqueId(), savedInv);
        playersInCraftingMode.add(player.getUniqueId());

        // Clear inventory first
        inv.clear();

        // Create GUI-like layout using glass panes in the inventory
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta paneMeta = pane.getItemMeta();
        // A single space hides the pane's default item name.
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);

        // Fill in background with panes for areas that aren't crafting grid or result
        for (int i = 0; i < 36; i++) {
            // Covers the hotbar too: 36 slots minus 9 grid slots, the result and the exit leaves
            // 25 panes.
            if (!isCraftingGridSlot(i) && i != RESULT_SLOT && i != EXIT_BUTTON_SLOT) {
                inv.setItem(i, pane.clone());
            }
        }

        // Place the exit button (barrier)
        ItemStack exitBtn = new ItemStack(Material.BARRIER);
        ItemMeta exitMeta = exitBtn.getItemMeta();
        exitMeta.setDisplayName("§cExit Crafting Mode");
        exitBtn.setItemMeta(exitMeta);
        inv.setItem(EXIT_BUTTON_SLOT, exitBtn);

        // Update the player's inventory view
        player.updateInventory();
        player.sendMessage("§aEntered crafting mode! Click the barrier to exit.");
    }

    /**
     * Exit crafting mode and restore the original inventory, returning items left in the grid.
     */
    public void exitCraftingMode(Player player) {
        // Makes exit a no-op when repeated, so a close event after the barrier click does nothing.
        if (!playersInCraftingMode.contains(player.getUniqueId())) {
            return;
        }

        PlayerInventory inv = player.getInventory();

        // Collect items from crafting grid before restoring
        ItemStack[] gridItems = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            gridItems[i] = inv.getItem(CRAFTING_GRID_SLOTS[i]);
        }

        // Restore saved inventory
        ItemStack[] savedInv = savedInventories.get(player.getUniqueId());
        if (savedInv != null) {
            for (int i = 0; i < 36; i++) {
                inv.setItem(i, savedInv[i]);
            }
            inv.setHelmet(savedInv[36]);
            inv.setChestplate(savedInv[37]);
            inv.setLeggings(savedInv[38]);
            inv.setBoots(savedInv[39]);
            inv.setItemInOffHand(savedInv[40]);
        }

        // Try to re-add grid items, dropping what doesn't fit
        for (ItemStack item : gridItems) {
            if (item != null && item.getType() != Material.AIR) {
                // addItem returns whatever did not fit. Those stacks are dropped at the player's
                // feet.
                HashMap<Integer, ItemStack> leftover = inv.addItem(item);
                leftover.forEach((k, v) -> player.getWorld().dropItem(player.getLocation(), v));
            }
        }

        savedInventories.remove(player.getUniqueId());
        playersInCraftingMode.remove(player.getUniqueId());
        player.updateInventory();
        player.sendMessage("§aExited crafting mode.");
    }

    public boolean isInCraftingMode(Player player) {
        return playersInCraftingMode.contains(player.getUniqueId());
    }

    /**
     * Handle clicks during crafting mode.
     */
    public void handleClick(InventoryClickEvent event) {
        // Assumes the clicker is a Player. Any other HumanEntity would fail this cast.
        Player player = (Player) event.getWhoClicked();

        if (!playersInCraftingMode.contains(player.getUniqueId())) {
            return;
        }

        // Only handle clicks in player inventory
        if (!(event.getClickedInventory() instanceof PlayerInventory)) {
            // Clicks in the top inventory are left to other handlers, uncancelled.
            return;
        }

        // getSlot() is the index inside the clicked inventory, so it matches the slot constants.
        int slot = event.getSlot();

        // Handle exit button
        if (slot == EXIT_BUTTON_SLOT) {
            event.setCancelled(true);
            exitCraftingMode(player);
            return;
        }

        // Handle result pickup
        if (slot == RESULT_SLOT) {
            event.setCancelled(true);
            handleCraftResult(player);
            return;
        }

        // Allow crafting grid interactions, but not a number key, which swaps with a hotbar slot
        // of the crafting layout
        if (isCraftingGridSlot(slot) && event.getClick() != ClickType.NUMBER_KEY) {
            // The click has not been applied yet while this handler runs, so the result is
            // recomputed on the next tick.
            event.setCancelled(false);
            // Update result after a tick
            Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
            return;
        }

        // Cancel clicks on background panes and armor slots
        event.setCancelled(true);
    }

    /**
     * Handle inventory close during crafting mode.
     */
    public void handleClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            // Closing the inventory always leaves crafting mode and restores the saved items.
            exitCraftingMode(player);
        }
    }

    /**
     * Handle drag events during crafting mode.
     */
    public void handleDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        if (!playersInCraftingMode.contains(player.getUniqueId())) {
            return;
        }

        // Cancel if dragging into non-crafting slots
        boolean draggedInCraftingGrid = false;
        // Raw slots in the top view are ignored. Any dragged slot in the player inventory outside
        // the grid cancels the whole drag.
        for (int rawSlot : event.getRawSlots()) {
            if (event.getView().getInventory(rawSlot) instanceof PlayerInventory) {
                // Converts the view's raw index into the player inventory index the slot constants
                // use.
                int slot = event.getView().convertSlot(rawSlot);
                if (slot == RESULT_SLOT || slot == EXIT_BUTTON_SLOT) {
                    event.setCancelled(true);
                    return;
                }
                if (isCraftingGridSlot(slot)) {
                    draggedInCraftingGrid = true;
                } else {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        if (draggedInCraftingGrid) {
            Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
        }
    }

    private boolean isCraftingGridSlot(int slot) {
        for (int gridSlot : CRAFTING_GRID_SLOTS) {
            if (slot == gridSlot) return true;
        }
        return false;
    }

    private void updateCraftingResult(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] matrix = new ItemStack[9];

        for (int i = 0; i < 9; i++) {
            matrix[i] = inv.getItem(CRAFTING_GRID_SLOTS[i]);
        }

        // Get the crafting recipe result
        Recipe recipe = Bukkit.getCraftingRecipe(matrix, player.getWorld());
        // An unmatched grid clears the result slot.
        if (recipe != null) {
            // The recipe's result stack is cloned so the result slot never shares it.
            ItemStack result = recipe.getResult().clone();
            inv.setItem(RESULT_SLOT, result);
        } else {
            inv.setItem(RESULT_SLOT, null);
        }
    }

    private void handleCraftResult(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack result = inv.getItem(RESULT_SLOT);
        if (result == null || result.getType() == Material.AIR) {
            return;
        }

        // Put the result on the cursor
        ItemStack cursor = player.getItemOnCursor();
        ItemStack craftedItem = result.clone();

        if (cursor != null && cursor.getType() != Material.AIR) {
            // Try to stack onto cursor item
            if (!cursor.isSimilar(craftedItem)) {
                player.sendMessage("§cClear your cursor first!");
                return;
            }
            int newAmount = cursor.getAmount() + craftedItem.getAmount();
            int maxStack = cursor.getMaxStackSize();
            // Example: 60 torches on the cursor plus 4 crafted makes 64 and is allowed. With 62 on
            // the cursor, 66 would exceed 64, so the craft is refused and nothing is consumed.
            if (newAmount > maxStack) {
                player.sendMessage("§cCursor is full!");
                return;
            }
            cursor.setAmount(newAmount);
            player.setItemOnCursor(cursor);
        } else {
            player.setItemOnCursor(craftedItem);
        }

        // Consume ingredients in crafting grid
        for (int slot : CRAFTING_GRID_SLOTS) {
            // Every occupied grid slot loses exactly one item per craft.
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getAmount() > 0) {
                item.setAmount(item.getAmount() - 1);
                if (item.getAmount() == 0) {
                    inv.setItem(slot, null);
                } else {
                    inv.setItem(slot, item);
                }
            }
        }

        // Clear result slot and recompute it on the next tick
        inv.setItem(RESULT_SLOT, null);
        // Recomputing on the next tick lets the result show what the remaining ingredients can
        // still make.
        Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
    }
}
