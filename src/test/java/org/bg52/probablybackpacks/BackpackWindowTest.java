/*
 * Drives a simulated player, steve, through helpers from PluginTestBase. The tests cover window
 * titles and sizes per page, a delayed save followed by a reload after restart, blocked slots past
 * the configured size, refusal of backpacks inside backpacks, the visibility button cycle, and the
 * upgrade window's checks on item kind and locked slots.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Jobs 3 to 6: opening a backpack, storing items in its pages, the visibility button and the upgrade window. */
class BackpackWindowTest extends PluginTestBase {

    @Test
    void rightClickAndBpOpenTheBackpackButNotForTheConsole() {
        ItemStack backpack = openBackpack("leather_backpack");
        assertEquals("§8Backpack (1/1)", steve.getOpenInventory().getTitle());
        assertEquals(36, steve.getOpenInventory().getTopInventory().getSize());
        steve.closeInventory();

        // With the main hand empty, /bp falls through to the off hand. The holder's uuid shows
        // that this backpack, and not some other one, was opened.
        steve.getInventory().setItemInMainHand(null);
        steve.getInventory().setItemInOffHand(backpack);
        Actions.command(steve, "/bp");
        BackpackGuiManager.BackpackHolder holder =
                (BackpackGuiManager.BackpackHolder) steve.getOpenInventory().getTopInventory().getHolder();
        assertEquals(data(backpack).getUuid(), holder.uuid);

        // The console sends the command without a slash. Because it is not a player, it only
        // receives the error message.
        server.dispatchCommand(server.getConsoleSender(), "bp");
        assertEquals(List.of("§cOnly players can open a backpack."), server.getConsoleSender().getMessages());
    }

    @Test
    void itemsOnBothPagesAreWrittenAfter40TicksAndReadBackAfterARestart() throws Exception {
        ItemStack backpack = openBackpack("iron_backpack");
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 10));
        click(0);
        click(control(8));
        assertEquals("§8Backpack (2/2)", steve.getOpenInventory().getTitle());
        assertEquals(18, steve.getOpenInventory().getTopInventory().getSize());
        steve.setItemOnCursor(new ItemStack(Material.COBBLESTONE, 20));
        // Page two starts at stored index 45, so slot 8 here is index 53, the last of the iron
        // backpack's 54 slots. That matches the 18-slot window and the 2/2 title.
        click(8);
        click(control(7));
        assertEquals(new ItemStack(Material.DIRT, 10), top(0));
        steve.closeInventory();

        File file = new File(plugin.getDataFolder(), "backpack_data.yml");
        // Saving is delayed: after 39 ticks there is still no file, and the 40th tick writes it.
        tick(39);
        assertFalse(file.exists());
        tick(1);
        assertEquals(data(backpack).getItemsBase64(), YamlConfiguration.loadConfiguration(file)
                .getString("backpacks." + data(backpack).getUuid() + ".inventory"));

        // After the restart, the items are read back at the same stored indexes, 0 and 53.
        restartPlugin();
        ItemStack[] items = stored(backpack);
        assertEquals(new ItemStack(Material.DIRT, 10), items[0]);
        assertEquals(new ItemStack(Material.COBBLESTONE, 20), items[53]);
    }

    @Test
    void theLastRowsSlotsPastTheBackpackSizeTakeNoItems() throws Exception {
        File config = new File(plugin.getDataFolder(), "backpacks.yml");
        // This raises the leather backpack to 50 slots, so page two holds only stored indexes 45
        // to 49, which are then filled with full stacks of dirt.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("slots: 27", "slots: 50"));
        restartPlugin();
        ItemStack backpack = openBackpack("leather_backpack");
        steve.closeInventory();
        ItemStack[] items = new ItemStack[50];
        Arrays.fill(items, 45, 50, new ItemStack(Material.DIRT, 64));
        data(backpack).setItemsBase64(BackpackData.toBase64(items));
        Actions.use(steve);
        click(control(8));

        Actions.give(steve, new ItemStack(Material.COBBLESTONE, 10));
        // Indexes 45 to 49 are full, so the shift-click finds no free stored slot and the
        // cobblestone stays in the player's inventory.
        click(raw(1), ClickType.SHIFT_LEFT);
        assertEquals(new ItemStack(Material.COBBLESTONE, 10), steve.getInventory().getItem(1));
        steve.setItemOnCursor(new ItemStack(Material.STONE, 8));
        // Page-two slots 5 and 6 would be indexes 50 and 51, past the size, so the drag places
        // nothing.
        Actions.drag(steve, 5, 6);
        assertEquals(new ItemStack(Material.STONE, 8), steve.getItemOnCursor());
    }

    @Test
    void backpacksCantGoIntoBackpacksAndTheOpenOneCantMove() {
        ItemStack backpack = openBackpack("leather_backpack");
        ItemStack other = Actions.item("leather_backpack", 1);
        steve.setItemOnCursor(other);
        click(0);
        assertNull(top(0));
        assertEquals("§cYou cannot put backpacks inside backpacks!", lastMessage());

        steve.setItemOnCursor(null);
        steve.getInventory().setItem(9, other);
        // A shift-click from the player's inventory cannot move a backpack in either.
        click(raw(9), org.bukkit.event.inventory.ClickType.SHIFT_LEFT);
        assertEquals(other, steve.getInventory().getItem(9));

        // The player's slot 0 holds the open backpack, so clicking it is refused and the item
        // stays put.
        click(raw(0));
        assertEquals("§cYou cannot move the open backpack!", lastMessage());
        assertEquals(backpack, steve.getInventory().getItem(0));
    }

    @Test
    void visibilityButtonCyclesAndAppliesToTheWornBackpack() {
        wearBackpack("leather_backpack");
        ArmorStand stand = Actions.standOf(steve);
        Actions.command(steve, "bp");

        // Starting from AUTO, each click moves to the next mode: ALWAYS, then NEVER, which clears
        // the stand's helmet, then AUTO, which puts the chest back because the backpack is worn.
        click(control(0));
        assertEquals("§eBackpack Visibility: §fALWAYS", lastMessage());
        click(control(0));
        assertEquals("§eBackpack Visibility: §fNEVER", lastMessage());
        assertNull(stand.getEquipment().getHelmet());
        click(control(0));
        assertEquals("§eBackpack Visibility: §fAUTO", lastMessage());
        assertEquals(Material.CHEST, stand.getEquipment().getHelmet().getType());
        assertEquals("§eVisibility Mode: §fAUTO", top(control(0)).getItemMeta().getDisplayName());
    }

    @Test
    void upgradeWindowTakesOnlyUpgradesAndOnlyInUnlockedSlots() {
        ItemStack backpack = openBackpack("leather_backpack");
        click(control(1));
        assertEquals("§8Upgrades", steve.getOpenInventory().getTitle());

        steve.setItemOnCursor(new ItemStack(Material.DIRT));
        click(0);
        assertNull(top(0));
        assertEquals("§cYou can only place upgrade items here!", lastMessage());

        ItemStack magnet = Actions.item("magnet_upgrade", 1);
        steve.setItemOnCursor(magnet);
        // Slot 5 shows a gray pane, a slot locked for this backpack, so the magnet stays on the
        // cursor and then goes into the unlocked slot 1.
        click(5);
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top(5).getType());
        click(1);
        assertEquals(magnet, top(1));

        // Slot 17 returns to the storage window. The upgrade is then stored at index 1 of the
        // data, where hasMagnetUpgrade finds it.
        click(17);
        assertEquals("§8Backpack (1/1)", steve.getOpenInventory().getTitle());
        assertEquals(magnet, data(backpack).getUpgradesAsItems()[1]);
        assertTrue(data(backpack).hasMagnetUpgrade(curios));
    }
}
