/*
 * Tests the armour stand that carries the worn backpack as a passenger of its wearer. The stand is
 * found through Actions.standOf, and each test drives events such as unequipping, quitting, dying,
 * changing worlds, grabbing, hitting, looking, posing or switching game mode, then checks whether
 * the stand exists and what it wears. Some checks need a few ticks first, because the stand comes
 * back after a join, a respawn or a world change.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Jobs 14 and 15: the backpack shown on a stand riding its wearer. */
class WornBackpackTest extends PluginTestBase {

    @Test
    void theStandFollowsEquippingQuittingDyingAndWorldChanges() {
        ItemStack backpack = wearBackpack("leather_backpack");
        ArmorStand stand = Actions.standOf(steve);
        // The stand wears the worn backpack stack as its helmet.
        assertEquals(backpack, stand.getEquipment().getHelmet());

        Actions.unequip(steve);
        assertTrue(stand.isDead());
        // Unequipping removes the stand instead of just emptying it.
        assertNull(Actions.standOf(steve));

        Actions.equip(steve);
        Actions.quit(steve);
        assertNull(Actions.standOf(steve));
        Actions.join(server, "Steve");
        tick(10);
        assertNotNull(Actions.standOf(steve));

        Actions.die(steve);
        assertNull(Actions.standOf(steve));
        Actions.respawn(steve);
        tick(5);
        assertNotNull(Actions.standOf(steve));

        World nether = server.createWorld("nether");
        Actions.changeWorld(steve, nether);
        tick(10);
        assertEquals(nether, Actions.standOf(steve).getWorld());
        // The old world must be left empty, with no stand left over there.
        assertTrue(server.getWorld("world").getEntities().isEmpty());
    }

    @Test
    void theStandCanBeNeitherStrippedNorDamaged() {
        wearBackpack("leather_backpack");
        ArmorStand stand = Actions.standOf(steve);
        Player alex = Actions.join(server, "Alex");

        Actions.grab(alex, steve);
        // Both actions fire events, and the stand stays whole only if those events are cancelled.
        Actions.hit(steve);

        assertNotNull(stand.getEquipment().getHelmet());
        assertNull(alex.getInventory().getItem(0));
        assertFalse(stand.isDead());
    }

    @Test
    void autoHidesTheBackpackLookingDownSwimmingAndFlying() {
        wearBackpack("leather_backpack");
        ArmorStand stand = Actions.standOf(steve);

        Actions.look(steve, 90, 60);
        // At pitch 60, looking down, the backpack is hidden, and the stand still turns with the
        // player to yaw 90.
        assertNull(stand.getEquipment().getHelmet());
        assertEquals(90f, stand.getLocation().getYaw());
        Actions.look(steve, 90, 10);
        assertNotNull(stand.getEquipment().getHelmet());

        Actions.pose(steve, Pose.SWIMMING);
        assertNull(stand.getEquipment().getHelmet());
        Actions.pose(steve, Pose.STANDING);
        assertNotNull(stand.getEquipment().getHelmet());

        Actions.gameMode(steve, GameMode.SPECTATOR);
        // Spectator mode makes the player fly, and the backpack is hidden from the next tick on.
        tick(1);
        assertNull(stand.getEquipment().getHelmet());
    }
}
