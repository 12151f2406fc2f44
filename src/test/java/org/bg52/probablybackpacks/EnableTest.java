/*
 * Covers startup and shutdown: default files and registered items, the move of an old data layout
 * out of backpacks.yml, config values that fall back to defaults with a warning, case-insensitive
 * visibility names, and an immediate save with stand removal on disable.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import console.Actions;

/** Job 1: enabling writes the default files and registers backpacks and upgrades; disabling saves and cleans up. */
class EnableTest extends PluginTestBase {

    @Test
    void enableWritesDefaultsRegistersItemsAndAnswersBp() {
        for (String name : new String[] {"config.yml", "backpacks.yml", "upgrades.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
        assertTrue(manager().isBackpack(Actions.item("iron_backpack", 1)));
        assertTrue(manager().isUpgradeItem(Actions.item("refill_upgrade", 1)));
        assertEquals(54, manager().getBackpackSlots("iron_backpack"));
        assertEquals("§6Leather Backpack", Actions.item("leather_backpack", 1).getItemMeta().getDisplayName());

        Actions.command(steve, "bp");
        // Nothing is held or worn, so /bp replies with the not-found message.
        assertEquals("§cNo backpack found in hand or back slot.", lastMessage());
    }

    @Test
    void legacyBackpacksFileIsMovedToBackpackData() throws Exception {
        String uuid = UUID.randomUUID().toString();
        YamlConfiguration legacy = new YamlConfiguration();
        // Puts per-backpack data in the old layout into backpacks.yml, which now holds backpack
        // type definitions.
        legacy.set("backpacks." + uuid + ".type", "iron_backpack");
        legacy.set("backpacks." + uuid + ".inventory", "");
        legacy.save(new File(plugin.getDataFolder(), "backpacks.yml"));

        restartPlugin();

        // After the restart, the data can be read by UUID, and backpacks.yml holds the default
        // type definitions again.
        assertEquals("iron_backpack", manager().getBackpackData(uuid).getType());
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "backpacks.yml").toPath())
                .contains("leather_backpack:"));
        assertTrue(manager().isBackpack(Actions.item("leather_backpack", 1)));
    }

    @Test
    void invalidSettingsFallBackWithAWarning() throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), String.join("\n",
                "probablybackpacks-addon:",
                "  default-visibility: sideways",
                "  hotkey:",
                "    slot: 0",
                "    sneak-type: triple",
                "    sneak-hold-duration: 0",
                "  performance:",
                "    magnet-tick-interval: 0",
                "    feeding-tick-interval: -5"));
        restartPlugin();

        ConfigManager config = plugin.getConfigManager();
        // Each invalid value falls back to its default: AUTO, slot 9, DOUBLE, 3 seconds, an
        // interval of 2 for the magnet and 10 for feeding.
        assertEquals(PlayerBackpackSettings.VisibilityMode.AUTO, config.getDefaultVisibility());
        assertEquals(9, config.getHotkeySlot());
        assertEquals(ConfigManager.SneakType.DOUBLE, config.getHotkeySneakType());
        assertEquals(3, config.getSneakHoldDuration());
        assertEquals(2, config.getMagnetTickInterval());
        assertEquals(10, config.getFeedingTickInterval());
        // There is one warning per invalid value, six in all.
        assertEquals(6, output.stream().filter(line -> line.startsWith("[WARNING] [ProbablyBackpacks] Invalid")).count());
    }

    @Test
    void lowerCaseVisibilityIsAccepted() throws Exception {
        // The lower-case name still matches, so mode names are compared without regard to case.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "probablybackpacks-addon:\n  default-visibility: never\n");
        restartPlugin();
        assertEquals(PlayerBackpackSettings.VisibilityMode.NEVER, plugin.getConfigManager().getDefaultVisibility());
    }

    @Test
    void disableSavesDataAtOnceAndRemovesStands() throws Exception {
        ItemStack backpack = wearBackpack("leather_backpack");
        store(backpack, new ItemStack(Material.DIRT, 5));
        ArmorStand stand = Actions.standOf(steve);
        assertNotNull(stand);

        // No ticks pass after disabling, so the file must be written at once rather than by the
        // 40-tick delayed save.
        server.getPluginManager().disablePlugin(plugin);

        // The stand that showed the worn backpack is gone from the world.
        assertTrue(stand.isDead());
        assertFalse(server.getWorld("world").getEntities().contains(stand));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                new File(plugin.getDataFolder(), "backpack_data.yml"));
        assertEquals(data(backpack).getItemsBase64(),
                saved.getString("backpacks." + data(backpack).getUuid() + ".inventory"));
    }
}
