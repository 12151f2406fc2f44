/*
 * Drives the sneak hotkey first with the default DOUBLE type on slot 9, then with HOLD set to one
 * second, using tick to move the server clock between sneaks.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import console.Actions;

/** Job 3: the sneak hotkey opens the worn backpack. */
class HotkeyTest extends PluginTestBase {

    @Test
    void sneakingTwiceOnSlotNineOpensTheWornBackpack() {
        wearBackpack("leather_backpack");
        // Slot 9 is the default hotkey slot, which is hotbar index 8.
        Actions.select(steve, 9);
        Actions.sneak(steve, true);
        Actions.sneak(steve, false);
        assertNull(steve.getOpenInventory());

        Actions.sneak(steve, true);
        assertNotNull(steve.getOpenInventory());
    }

    @Test
    void aSlowSecondSneakOrAnotherSlotDoesNotOpen() {
        wearBackpack("leather_backpack");
        Actions.select(steve, 9);
        Actions.sneak(steve, true);
        Actions.sneak(steve, false);
        // 11 ticks is past the 10-tick double-sneak window, so the second sneak only starts a new
        // pair.
        tick(11);
        Actions.sneak(steve, true);
        Actions.sneak(steve, false);
        assertNull(steve.getOpenInventory());

        Actions.select(steve, 8);
        Actions.sneak(steve, true);
        assertNull(steve.getOpenInventory());
    }

    @Test
    void holdOpensAfterItsSecondsUnlessSneakingStopsFirst() throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), String.join("\n",
                "probablybackpacks-addon:",
                "  hotkey:",
                "    sneak-type: hold",
                "    sneak-hold-duration: 1"));
        restartPlugin();
        wearBackpack("leather_backpack");
        Actions.select(steve, 9);

        Actions.sneak(steve, true);
        tick(10);
        // Standing up after 10 ticks cancels the pending hold, so nothing opens even once the full
        // second has passed.
        Actions.sneak(steve, false);
        tick(20);
        assertNull(steve.getOpenInventory());

        Actions.sneak(steve, true);
        tick(19);
        assertNull(steve.getOpenInventory());
        // One second is 20 ticks: nothing opens at 19, and the 20th tick opens the backpack.
        tick(1);
        assertNotNull(steve.getOpenInventory());
    }
}
