/*
 * Uses simulated crafting, smithing and clicks to check two things. First, a backpack's UUID, lore
 * and stored contents carry over as it is raised a tier. Second, the crafting station upgrade
 * turns part of the player's inventory into a crafting grid, fed from backpack items, with the
 * result slot at 24 and a barrier at 35. Leaving that mode, whether by the barrier or by closing,
 * gives back the inventory the player had before.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Job 2, crafting and upgrading backpacks, and job 8, the crafting station upgrade. */
class CraftingTest extends PluginTestBase {

    @Test
    void craftedBackpackGetsAUuidThatTheNextTierKeepsWithItsContents() {
        Actions.give(steve, new ItemStack(Material.LEATHER, 7));
        Actions.give(steve, new ItemStack(Material.STRING, 1));
        // Each cell names the inventory slot to take from: leather from slot 0 in seven cells,
        // string from slot 1 at the top centre, and an empty middle cell.
        ItemStack leather = Actions.craft(steve, new Integer[] {0, 1, 0, 0, null, 0, 0, 0, 0});
        String uuid = data(leather).getUuid().toString();
        assertEquals(List.of("§8UUID: " + uuid), leather.getItemMeta().getLore());
        assertEquals("leather_backpack", data(leather).getType());
        store(leather, new ItemStack(Material.DIRT, 5));

        Actions.give(steve, new ItemStack(Material.IRON_INGOT, 8));
        // The leather backpack from slot 0 sits in the centre, with the iron ingots from slot 1
        // around it. The result replaces the backpack in slot 0 under the same UUID.
        ItemStack iron = Actions.craft(steve, new Integer[] {1, 1, 1, 1, 0, 1, 1, 1, 1});

        assertEquals("iron_backpack", iron.getItemMeta().getPersistentDataContainer()
                .get(curios.getItemIdKey(), PersistentDataType.STRING));
        assertEquals(List.of("§8UUID: " + uuid), iron.getItemMeta().getLore());
        assertEquals("iron_backpack", data(iron).getType());
        assertEquals(new ItemStack(Material.DIRT, 5), stored(iron)[0]);
        assertEquals(iron, steve.getInventory().getItem(0));
    }

    @Test
    void smithedTopTierKeepsTheUuidAndSwitchesTheType() {
        ItemStack iron = openBackpack("iron_backpack");
        steve.closeInventory();
        Actions.give(steve, new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        Actions.give(steve, new ItemStack(Material.NETHERITE_INGOT));

        // The arguments follow the smithing table's order of template, base and addition: the
        // template in slot 1, the iron backpack in slot 0, and the ingot in slot 2.
        ItemStack top = Actions.smith(steve, 1, 0, 2);

        assertEquals(data(iron).getUuid(), data(top).getUuid());
        assertEquals("netherite_backpack", data(top).getType());
        assertEquals(90, manager().getBackpackSlots(data(top).getType()));
    }

    @Test
    void craftingStationCraftsFromItsGridAndTheBarrierRestoresTheInventory() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("crafting_station");
        store(backpack, new ItemStack(Material.GOLD_INGOT, 8), new ItemStack(Material.PAPER));
        steve.getInventory().setItem(5, new ItemStack(Material.DIRT, 3));
        Actions.use(steve);

        click(control(2));
        assertEquals(Material.BARRIER, steve.getInventory().getItem(35).getType());
        click(0);
        // One gold ingot goes into each cell around the centre. Raw slot 20, the centre, is left
        // for the paper, and one tick later the stack upgrade appears in slot 24.
        Actions.drag(steve, raw(10), raw(11), raw(12), raw(19), raw(21), raw(28), raw(29), raw(30));
        click(1);
        click(raw(20));
        tick(1);
        assertEquals(curios.createItemStack("stack_upgrade_1"), steve.getInventory().getItem(24));

        // Taking the result uses up one of each ingredient, which empties all nine cells.
        click(raw(24));
        assertEquals(curios.createItemStack("stack_upgrade_1"), steve.getItemOnCursor());
        for (int slot : new int[] {10, 11, 12, 19, 20, 21, 28, 29, 30}) {
            assertNull(steve.getInventory().getItem(slot));
        }
        // The barrier ends crafting mode. It gives back the dirt in slot 5, removes the barrier,
        // and leaves the backpack in slot 0.
        click(raw(35));
        assertEquals(new ItemStack(Material.DIRT, 3), steve.getInventory().getItem(5));
        assertNull(steve.getInventory().getItem(35));
        assertNotNull(steve.getInventory().getItem(0));
    }

    @Test
    void craftingModeMovesNoStackIntoItsLayout() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("crafting_station");
        store(backpack, new ItemStack(Material.COBBLESTONE, 9), new ItemStack(Material.DIRT, 10));
        Actions.use(steve);
        click(control(2));
        click(0);
        Actions.drag(steve, raw(10), raw(11), raw(12), raw(19), raw(20), raw(21), raw(28), raw(29), raw(30));

        // Neither a shift-click from the backpack nor a number-key swap into a grid cell may move
        // a stack into the layout. So the dirt stays in backpack slot 1, and the cobblestone
        // returns to inventory slot 1.
        click(1, ClickType.SHIFT_LEFT);
        Actions.click(steve, raw(10), ClickType.NUMBER_KEY, 0);
        click(raw(35));

        assertEquals(new ItemStack(Material.DIRT, 10), top(1));
        assertEquals(new ItemStack(Material.COBBLESTONE, 9), steve.getInventory().getItem(1));
    }

    @Test
    void closingAfterAPageSwitchStillEndsCraftingMode() {
        openBackpack("iron_backpack");
        install("crafting_station");
        steve.getInventory().setItem(5, new ItemStack(Material.DIRT, 3));
        Actions.use(steve);

        // Crafting mode is entered on page two, so closing has to end it even though the page
        // changed after the window opened.
        click(control(8));
        click(control(2));
        steve.closeInventory();

        assertEquals(new ItemStack(Material.DIRT, 3), steve.getInventory().getItem(5));
    }
}
