/*
 * Reads the plugin's settings from config.yml and keeps the values for getters used elsewhere. It
 * also prepares the two extra YAML files, backpacks.yml and upgrades.yml. If backpacks.yml holds a
 * "backpacks" section whose first key parses as a UUID, the file is first renamed to
 * backpack_data.yml, and a fresh default backpacks.yml is written in its place. Each bad or
 * out-of-range value is replaced with its default and a warning is logged. The constructor runs
 * load once, and a later load call rereads every file.
 */
package org.bg52.probablybackpacks.config;

import java.io.File;
import java.util.Set;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /**
     * Parsed from sneak-type without regard to case, so "hold" gives HOLD; any other text falls
     * back to DOUBLE.
     */
    public enum SneakType {
        SINGLE, DOUBLE, HOLD
    }

    private final ProbablyBackpacks plugin;
    private PlayerBackpackSettings.VisibilityMode defaultVisibility;
    /**
     * Hide angle and check interval are read with defaults of 45.0 and 2 but are not checked
     * against a range.
     */
    private double hideAngle;
    private int checkInterval;
    private boolean hotkeyEnabled;
    private int hotkeySlot;
    private SneakType hotkeySneakType;
    private int sneakHoldDuration;
    private int magnetTickInterval;
    private int feedingTickInterval;
    private FileConfiguration backpacksConfig;
    private FileConfiguration upgradesConfig;

    public ConfigManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // saveDefaultConfig writes config.yml only when it is absent. reloadConfig makes a second
        // load pick up edits made on disk.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // Migration: check if backpacks.yml actually holds legacy backpack data
        File backpacksFile = new File(plugin.getDataFolder(), "backpacks.yml");
        if (backpacksFile.exists()) {
            FileConfiguration tempConfig = YamlConfiguration.loadConfiguration(backpacksFile);
            if (tempConfig.contains("backpacks")) {
                // Check if keys look like UUIDs (which backpacks.yml doesn't use)
                Set<String> keys = tempConfig.getConfigurationSection("backpacks").getKeys(false);
                if (!keys.isEmpty()) {
                    // Only the first key in the section decides whether the whole file is treated
                    // as legacy data.
                    String firstKey = keys.iterator().next();
                    boolean isUuid = false;
                    try {
                        UUID.fromString(firstKey);
                        isUuid = true;
                    } catch (IllegalArgumentException ignored) {
                    }

                    if (isUuid) {
                        plugin.getLogger().info("Detected legacy probablybackpacks data in backpacks.yml. Migrating to backpack_data.yml...");
                        File dataFile = new File(plugin.getDataFolder(), "backpack_data.yml");
                        // If the rename fails, the legacy file stays in place. The existence check
                        // below then skips writing the default, so that legacy file is loaded as
                        // backpacksConfig.
                        if (backpacksFile.renameTo(dataFile)) {
                            plugin.getLogger().info("Migration successful.");
                        } else {
                            plugin.getLogger().severe("Failed to migrate backpacks.yml to backpack_data.yml!");
                        }
                    }
                }
            }
        }

        // Ensure backpacks.yml exists (now safe because we migrated it above if needed)
        if (!backpacksFile.exists()) {
            // Passing false copies the bundled default without overwriting an existing file.
            plugin.saveResource("backpacks.yml", false);
        }
        backpacksConfig = YamlConfiguration.loadConfiguration(backpacksFile);

        // Ensure upgrades.yml exists
        File upgradesFile = new File(plugin.getDataFolder(), "upgrades.yml");
        if (!upgradesFile.exists()) {
            plugin.saveResource("upgrades.yml", false);
        }
        upgradesConfig = YamlConfiguration.loadConfiguration(upgradesFile);

        // Visibility & Hotkey
        String modeStr = config.getString("probablybackpacks-addon.default-visibility", "AUTO");
        try {
            // The value is upper-cased first, so "always" matches ALWAYS; an unknown name falls
            // back to AUTO.
            defaultVisibility = PlayerBackpackSettings.VisibilityMode.valueOf(modeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            defaultVisibility = PlayerBackpackSettings.VisibilityMode.AUTO;
            plugin.getLogger().warning("Invalid default-visibility in config, using AUTO.");
        }

        hideAngle = config.getDouble("probablybackpacks-addon.hide-angle", 45.0);
        checkInterval = config.getInt("probablybackpacks-addon.check-interval", 2);

        // Hotkey settings with validation
        hotkeyEnabled = config.getBoolean("probablybackpacks-addon.hotkey.enabled", true);

        hotkeySlot = config.getInt("probablybackpacks-addon.hotkey.slot", 9);
        // Only slots 1 through 9 are accepted; for example, 0 or 10 becomes 9.
        if (hotkeySlot < 1 || hotkeySlot > 9) {
            hotkeySlot = 9;
            plugin.getLogger().warning("Invalid hotkey slot in config, using 9.");
        }

        String sneakTypeStr = config.getString("probablybackpacks-addon.hotkey.sneak-type", "double");
        try {
            hotkeySneakType = SneakType.valueOf(sneakTypeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            hotkeySneakType = SneakType.DOUBLE;
            plugin.getLogger().warning("Invalid sneak-type in config, using DOUBLE.");
        }

        sneakHoldDuration = config.getInt("probablybackpacks-addon.hotkey.sneak-hold-duration", 3);
        // The duration is in seconds, judging by the warning text; zero or a negative value
        // becomes 3.
        if (sneakHoldDuration < 1) {
            sneakHoldDuration = 3;
            plugin.getLogger().warning("Invalid sneak-hold-duration in config, using 3 seconds.");
        }

        // Performance settings with validation
        magnetTickInterval = config.getInt("probablybackpacks-addon.performance.magnet-tick-interval", 2);
        // Both tick intervals are used as timer periods, so each is kept at 1 or more. For
        // example, 0 becomes 2 for the magnet and 10 for feeding.
        if (magnetTickInterval < 1) {
            magnetTickInterval = 2;
            plugin.getLogger().warning("Invalid magnet-tick-interval in config, using 2.");
        }

        feedingTickInterval = config.getInt("probablybackpacks-addon.performance.feeding-tick-interval", 10);
        if (feedingTickInterval < 1) {
            feedingTickInterval = 10;
            plugin.getLogger().warning("Invalid feeding-tick-interval in config, using 10.");
        }
    }

    public PlayerBackpackSettings.VisibilityMode getDefaultVisibility() {
        return defaultVisibility;
    }

    public double getHideAngle() {
        return hideAngle;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public FileConfiguration getBackpacksConfig() {
        return backpacksConfig;
    }

    public FileConfiguration getUpgradesConfig() {
        return upgradesConfig;
    }

    public boolean isHotkeyEnabled() {
        return hotkeyEnabled;
    }

    public int getHotkeySlot() {
        return hotkeySlot;
    }

    public SneakType getHotkeySneakType() {
        return hotkeySneakType;
    }

    public int getSneakHoldDuration() {
        return sneakHoldDuration;
    }

    public int getMagnetTickInterval() {
        return magnetTickInterval;
    }

    public int getFeedingTickInterval() {
        return feedingTickInterval;
    }
}
