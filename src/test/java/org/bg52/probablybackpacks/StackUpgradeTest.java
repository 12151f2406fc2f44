package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Job 7: the stack upgrade, and the rules for slots that hold more than 64. */
class StackUpgradeTest extends PluginTestBase {

    /**
     * stack_upgrade_1 always goes first, so it lands in upgrade slot 0, and any extra ids follow.
     * For example, ("pickup_upgrade") gives {"stack_upgrade_1", "pickup_upgrade"}: copyOf pads the
     * array with nulls, and arraycopy then fills them.
     */
    private ItemStack backpackWithStackUpgrade(String... moreUpgrades) {
        openBackpack("leather_backpack");
        String[] upgrades = Arrays.copyOf(new String[] {"stack_upgrade_1"}, 1 + moreUpgrades.length);
        System.arraycopy(moreUpgrades, 0, upgrades, 1, moreUpgrades.length);
        install(upgrades);
        // The tests treat inventory slot 0 as the backpack, which is where openBackpack's
        // main-hand stack sits.
        return steve.getInventory().getItem(0);
    }

    @Test
    void slotsHoldDoubleStacksShownAs64AndRemovingTheUpgradeSplitsThem() {
        ItemStack backpack = backpackWithStackUpgrade();
        // Ender pearls normally stack to 16, so a limit of 32 means the upgrade doubles each
        // item's own limit.
        assertEquals(32, manager().getStackLimit(data(backpack), Material.ENDER_PEARL));
        Actions.use(steve);
        steve.setItemOnCursor(new ItemStack(Material.COBBLESTONE, 64));
        click(0);
        steve.setItemOnCursor(new ItemStack(Material.COBBLESTONE, 64));
        click(0);
        assertEquals(64, top(0).getAmount());
        // The window never shows more than 64 in a slot, so the real amount is carried in the
        // lore.
        assertEquals(List.of("§eAmount: 128"), top(0).getItemMeta().getLore());
        steve.closeInventory();
        // Closing the window saves the real count, 128, and not the 64 the window showed.
        assertEquals(new ItemStack(Material.COBBLESTONE, 128), stored(backpack)[0]);

        Actions.use(steve);
        click(control(1));
        // A left click with an empty cursor lifts the stack upgrade out of upgrade slot 0.
        click(0);
        steve.closeInventory();

        ItemStack[] items = stored(backpack);
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), items[0]);
        // Without the upgrade, the 128 cobblestone no longer fits one slot and is split into two
        // stacks of 64.
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), items[1]);
    }

    @Test
    void amountsOver64SurviveTheObjectStreams() {
        // The round trip must keep amounts above 64, item meta such as lore, and null cells in
        // place.
        ItemStack named = new ItemStack(Material.DIRT, 300);
        org.bukkit.inventory.meta.ItemMeta meta = named.getItemMeta();
        meta.setLore(List.of("kept"));
        named.setItemMeta(meta);
        ItemStack[] items = {new ItemStack(Material.COBBLESTONE, 200), null, named};
        assertArrayEquals(items, BackpackData.fromBase64(BackpackData.toBase64(items)));
    }

    @Test
    void shiftClickMovesTheWholeRealCountIntoTheInventory() {
        ItemStack backpack = backpackWithStackUpgrade();
        store(backpack, new ItemStack(Material.COBBLESTONE, 100));
        Actions.use(steve);

        // All 100 cobblestone leave the slot. Slot 0 holds the backpack, so they land in slots 1
        // and 2, capped at 64 each.
        click(0, ClickType.SHIFT_LEFT);

        assertNull(top(0));
        assertEquals(Material.AIR, steve.getItemOnCursor().getType());
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), steve.getInventory().getItem(1));
        assertEquals(new ItemStack(Material.COBBLESTONE, 36), steve.getInventory().getItem(2));
    }

    @Test
    void anotherItemOnTheCursorIsNotSwappedForMoreThanOneStackOfTheSlot() {
        ItemStack backpack = backpackWithStackUpgrade();
        store(backpack, new ItemStack(Material.COBBLESTONE, 100), new ItemStack(Material.ENDER_PEARL, 30));
        Actions.use(steve);

        steve.setItemOnCursor(new ItemStack(Material.DIAMOND_SWORD));
        // Swapping would hand the sword holder 100 cobblestone, more than one stack, so the click
        // is refused and the sword stays on the cursor.
        click(0);
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), steve.getItemOnCursor());
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 10));
        // The 30 ender pearls are more than their normal stack of 16, so the same refusal applies
        // here as well.
        click(1);
        assertEquals(new ItemStack(Material.DIRT, 10), steve.getItemOnCursor());

        steve.setItemOnCursor(null);
        steve.closeInventory();
        assertEquals(new ItemStack(Material.COBBLESTONE, 100), stored(backpack)[0]);
        assertEquals(new ItemStack(Material.ENDER_PEARL, 30), stored(backpack)[1]);
    }

    @Test
    void aSavedOverstackedSlotStillTakesPickedUpItems() {
        ItemStack backpack = backpackWithStackUpgrade("pickup_upgrade");
        Actions.use(steve);
        steve.setItemOnCursor(new ItemStack(Material.COBBLESTONE, 64));
        click(0);
        steve.setItemOnCursor(new ItemStack(Material.COBBLESTONE, 36));
        // 64 plus 36 gives a single slot of 100, which closing saves.
        click(0);
        steve.closeInventory();

        Actions.drop(steve, new ItemStack(Material.COBBLESTONE, 10), 1);
        // The picked-up 10 join the saved 100 in slot 0, making 110, instead of opening slot 1.
        Actions.pickup(steve);

        ItemStack[] items = stored(backpack);
        assertEquals(new ItemStack(Material.COBBLESTONE, 110), items[0]);
        assertNull(items[1]);
    }
}
