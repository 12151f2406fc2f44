package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Jobs 9 to 13: the compacting, pickup, magnet, feeding and refill upgrades. */
class UpgradeTasksTest extends PluginTestBase {

    @Test
    void compactingTurnsNineIngotsIntoABlockOnClose() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("compacting_upgrade");
        store(backpack, new ItemStack(Material.IRON_INGOT, 20));
        Actions.use(steve);
        // Compacting runs when the window closes.
        steve.closeInventory();

        ItemStack[] items = stored(backpack);
        // From 20 ingots, 18 become 2 blocks and 2 ingots are left, with the blocks first in slot
        // 0.
        assertEquals(new ItemStack(Material.IRON_BLOCK, 2), items[0]);
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), items[1]);
    }

    @Test
    void compactingLeavesNamedItemsAndWhatWouldNotFit() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("compacting_upgrade");
        ItemStack named = new ItemStack(Material.DIAMOND, 9);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Prize");
        named.setItemMeta(meta);
        ItemStack[] items = new ItemStack[27];
        java.util.Arrays.fill(items, new ItemStack(Material.DIRT, 64));
        // The custom name keeps these diamonds from being compacted.
        items[0] = named;
        // The other 25 slots are full, and 10 ingots would become 1 block plus 1 ingot, which
        // needs two slots where only slot 1 is free, so the ingots stay as they are.
        items[1] = new ItemStack(Material.IRON_INGOT, 10);
        data(backpack).setItemsBase64(BackpackData.toBase64(items));
        Actions.use(steve);
        steve.closeInventory();

        assertArrayEquals(items, stored(backpack));
    }

    @Test
    void compactingDuringAPageSwitchLeavesNoIngotsOnTheNewPage() {
        ItemStack backpack = openBackpack("iron_backpack");
        install("compacting_upgrade");
        ItemStack[] items = new ItemStack[54];
        // Slot 45 lies past the first page, so the ingots only come into view after the next-page
        // click below.
        items[45] = new ItemStack(Material.IRON_INGOT, 18);
        data(backpack).setItemsBase64(BackpackData.toBase64(items));
        Actions.use(steve);
        click(control(8));
        // The new page's first slot is empty, because the ingots were compacted during the switch.
        assertNull(top(0));
        steve.closeInventory();

        int ingots = 0;
        for (ItemStack item : stored(backpack)) {
            if (item != null) {
                // Blocks count as 9 ingots each, so the total of 18 shows that nothing was lost or
                // duplicated, whatever form the ingots end in.
                ingots += item.getAmount() * (item.getType() == Material.IRON_BLOCK ? 9 : 1);
            }
        }
        assertEquals(18, ingots);
    }

    @Test
    void pickupUpgradeTakesPickedUpItemsIntoTheBackpack() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("pickup_upgrade");
        Item ground = Actions.drop(steve, new ItemStack(Material.COBBLESTONE, 10), 1);
        Actions.pickup(steve);

        assertEquals(new ItemStack(Material.COBBLESTONE, 10), stored(backpack)[0]);
        // Inventory slot 1 stays empty, so the pickup went into the backpack and not into the
        // inventory next to the backpack.
        assertNull(steve.getInventory().getItem(1));
        assertTrue(ground.isDead());
    }

    @Test
    void aPickupDoesNotOverwriteContentsThatCantBeDecoded() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("pickup_upgrade");
        String whole = BackpackData.toBase64(new ItemStack[] {new ItemStack(Material.DIRT, 5)});
        // Cutting the string in half leaves contents that can't be decoded.
        String damaged = whole.substring(0, whole.length() / 2);
        data(backpack).setItemsBase64(damaged);
        Actions.drop(steve, new ItemStack(Material.COBBLESTONE, 10), 1);
        Actions.pickup(steve);

        // The pickup must leave the damaged contents unchanged, rather than saving over them.
        assertEquals(damaged, data(backpack).getItemsBase64());
    }

    @Test
    void whatTheBackpackCantTakeOrWithoutTheUpgradeGoesToTheInventory() {
        ItemStack backpack = openBackpack("leather_backpack");
        install("pickup_upgrade");
        ItemStack[] full = new ItemStack[27];
        java.util.Arrays.fill(full, new ItemStack(Material.DIRT, 64));
        // Only slot 26 has room, 4 more cobblestone, so of the 10 picked up, 6 are left over.
        full[26] = new ItemStack(Material.COBBLESTONE, 60);
        data(backpack).setItemsBase64(BackpackData.toBase64(full));
        Actions.drop(steve, new ItemStack(Material.COBBLESTONE, 10), 1);
        Actions.pickup(steve);
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), stored(backpack)[26]);
        // The 6 that didn't fit go to the inventory, in slot 1 after the backpack.
        assertEquals(new ItemStack(Material.COBBLESTONE, 6), steve.getInventory().getItem(1));

        Player alex = Actions.join(server, "Alex");
        Actions.drop(alex, new ItemStack(Material.STICK, 3), 1);
        Actions.pickup(alex);
        // Alex has no backpack, so the sticks go to the first inventory slot as usual.
        assertEquals(new ItemStack(Material.STICK, 3), alex.getInventory().getItem(0));
    }

    @Test
    void magnetPullsNearItemsIntoTheWornBackpack() {
        ItemStack backpack = wearBackpack("leather_backpack", "magnet_upgrade");
        // Three blocks is outside the pickup reach of 1.5, so only the magnet can collect this
        // item. The item twenty blocks away is out of the magnet's range as well.
        Item near = Actions.drop(steve, new ItemStack(Material.IRON_INGOT, 12), 3);
        Item far = Actions.drop(steve, new ItemStack(Material.IRON_INGOT, 5), 20);
        tick(20);

        assertEquals(new ItemStack(Material.IRON_INGOT, 12), stored(backpack)[0]);
        assertTrue(near.isDead());
        assertFalse(far.isDead());
    }

    @Test
    void feedingEatsStoredBreadOnlyWhenHungry() {
        ItemStack backpack = wearBackpack("leather_backpack", "feeding_upgrade");
        store(backpack, new ItemStack(Material.BREAD, 3));
        steve.setFoodLevel(10);
        tick(29);
        // One bread was eaten: food level 10 plus bread's 5 gives 15.
        assertEquals(15, steve.getFoodLevel());
        assertEquals(11f, steve.getSaturation());
        assertEquals(new ItemStack(Material.BREAD, 2), stored(backpack)[0]);

        steve.setFoodLevel(20);
        tick(10);
        // At full food, nothing more is eaten, and 2 bread stay.
        assertEquals(new ItemStack(Material.BREAD, 2), stored(backpack)[0]);
    }

    @Test
    void refillPutsTheStoredStackIntoTheEmptiedHand() {
        ItemStack backpack = wearBackpack("leather_backpack", "refill_upgrade");
        store(backpack, new ItemStack(Material.COBBLESTONE, 30));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.COBBLESTONE, 1));

        assertTrue(Actions.place(steve));
        // Placing used up the last cobblestone, so the refill has an empty hand to fill.
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());
        tick(1);

        // The refill lands one tick later and moves the whole stored stack of 30, which leaves the
        // backpack slot empty.
        assertEquals(new ItemStack(Material.COBBLESTONE, 30), steve.getInventory().getItemInMainHand());
        assertNull(stored(backpack)[0]);
    }

    @Test
    void refillFillsTheHandToItsMaxAndKeepsTheRest() {
        ItemStack backpack = wearBackpack("leather_backpack", "stack_upgrade_1", "refill_upgrade");
        store(backpack, new ItemStack(Material.COBBLESTONE, 100));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.COBBLESTONE, 1));
        Actions.place(steve);
        tick(1);

        // Of the 100 stored, the hand takes up to cobblestone's normal stack of 64, and 36 stay in
        // the backpack.
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), steve.getInventory().getItemInMainHand());
        assertEquals(new ItemStack(Material.COBBLESTONE, 36), stored(backpack)[0]);
    }
}
