/*
 * Sets up the backpack system when the server enables the plugin and tears it down on disable.
 * Enabling builds the config and visibility controller, gets the CuriosPaper API and stops early
 * if it is missing, then creates the backpack manager and GUI manager. It then wires those
 * managers into the bp command and the event listeners and starts the magnet and feeding timers.
 * Disabling cancels the timers, shuts down the manager and cleans up the hotkey listener.
 */
package org.bg52.probablybackpacks;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.command.BackpackCommand;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.entity.VisibilityController;
import org.bg52.probablybackpacks.listener.BackpackHotkeyListener;
import org.bg52.probablybackpacks.listener.BackpackPickupListener;
import org.bg52.probablybackpacks.listener.BackpackProtectionListener;
import org.bg52.probablybackpacks.listener.BackpackUpdateListener;
import org.bg52.probablybackpacks.listener.CompactingUpgradeListener;
import org.bg52.probablybackpacks.listener.RefillListener;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.task.FeedingTask;
import org.bg52.probablybackpacks.task.MagnetTask;
import org.bukkit.plugin.java.JavaPlugin;

public class ProbablyBackpacks extends JavaPlugin {

    private ConfigManager configManager;
    private CuriosPaperAPI curiosPaperAPI;
    private VisibilityController visibilityController;
    private BackpackManager backpackManager;
    /**
     * Both task fields are kept so onDisable can cancel them; they stay null if enabling stopped
     * at the API check.
     */
    private MagnetTask magnetTask;
    private FeedingTask feedingTask;
    private BackpackHotkeyListener hotkeyListener;

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public VisibilityController getVisibilityController() {
        return visibilityController;
    }

    public BackpackManager getBackpackManager() {
        return backpackManager;
    }

    @Override
    public void onEnable() {
        getLogger().info("ProbablyBackpacks enabling...");

        // Config & Visibility
        configManager = new ConfigManager(this);
        visibilityController = new VisibilityController(this);

        // API Check
        CuriosPaper curiosPaper = CuriosPaper.getInstance();
        curiosPaperAPI = curiosPaper.getCuriosPaperAPI();

        // Returning here leaves the manager, listeners, tasks and hotkey listener unset, which is
        // why onDisable null-checks each of them.
        if (curiosPaperAPI == null) {
            getLogger().severe("CuriosPaper API not available! Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Register Assets
        curiosPaperAPI.registerResourcePackAssetsFromJar(this);

        // Core Managers
        backpackManager = new BackpackManager(this, curiosPaperAPI);
        // The amount key is static on BackpackData and must be set before any backpack is encoded
        // or decoded. Without it, toBase64 saves stacks above 64 as plain 64, and fromBase64
        // restores no real amounts.
        BackpackData.setAmountKey(backpackManager.getAmountKey());
        BackpackGuiManager guiManager = new BackpackGuiManager(this, backpackManager);

        // Command Registration
        getCommand("bp").setExecutor(new BackpackCommand(guiManager));

        // Event Listeners
        getServer().getPluginManager().registerEvents(new BackpackUpdateListener(this, backpackManager, visibilityController), this);
        getServer().getPluginManager().registerEvents(new BackpackProtectionListener(backpackManager), this);
        // This listener is held in a field, unlike the others, because onDisable must call its
        // cleanup.
        hotkeyListener = new BackpackHotkeyListener(this, configManager, guiManager);
        getServer().getPluginManager().registerEvents(hotkeyListener, this);

        // Pickup, refill and compacting listeners
        getServer().getPluginManager().registerEvents(new BackpackPickupListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new RefillListener(this, backpackManager, curiosPaperAPI), this);
        getServer().getPluginManager().registerEvents(new CompactingUpgradeListener(this, backpackManager, curiosPaperAPI), this);

        // Magnet & Feeding Tasks
        magnetTask = new MagnetTask(this, backpackManager, curiosPaperAPI);
        // The first run comes after 20 ticks, then one run every configured interval. With the
        // default of 2, it runs every 2 ticks, or ten times a second at 20 ticks per second.
        // ConfigManager keeps the period at 1 or more.
        magnetTask.runTaskTimer(this, 20L, configManager.getMagnetTickInterval());

        // Feeding Task with configurable interval
        feedingTask = new FeedingTask(this, backpackManager, curiosPaperAPI);
        // The 30-tick initial delay puts the first feeding run 10 ticks after the first magnet
        // run. With the default interval of 10, feeding then repeats every half second.
        feedingTask.runTaskTimer(this, 30L, configManager.getFeedingTickInterval());

        getLogger().info("ProbablyBackpacks system initialized (Event-Based Mode).");
    }

    @Override
    public void onDisable() {
        getLogger().info("ProbablyBackpacks disabled");

        // Cancel all active tasks
        if (magnetTask != null && !magnetTask.isCancelled()) {
            // The tasks are stopped before the manager shuts down, so neither can run against a
            // manager that has already shut down.
            magnetTask.cancel();
        }
        if (feedingTask != null && !feedingTask.isCancelled()) {
            feedingTask.cancel();
        }

        // Shut down managers
        if (backpackManager != null) {
            backpackManager.shutdown();
        }

        // Cleanup hotkey listener
        if (hotkeyListener != null) {
            hotkeyListener.cleanup();
        }
    }
}
