package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.config.ConfigManager;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Opens the worn backpack when a player sneaks with the configured hotbar slot selected: on the first sneak
 * (SINGLE), on a second sneak soon after the first (DOUBLE), or after sneaking for the configured seconds (HOLD).
 */
public class BackpackHotkeyListener implements Listener {

    /** A second sneak within this many ticks (500 ms) of the first counts as a double sneak. */
    private static final int DOUBLE_SNEAK_WINDOW_TICKS = 10;

    private final ProbablyBackpacks plugin;
    private final ConfigManager configManager;
    private final BackpackGuiManager guiManager;
    private final Map<UUID, Integer> lastSneakTick = new HashMap<>();
    private final Map<UUID, BukkitTask> holdTasks = new HashMap<>();

    public BackpackHotkeyListener(ProbablyBackpacks plugin, ConfigManager configManager,
            BackpackGuiManager guiManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.guiManager = guiManager;
    }

    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (!event.isSneaking()) {
            // Standing up ends a hold before it opens anything.
            BukkitTask hold = holdTasks.remove(id);
            if (hold != null) {
                hold.cancel();
            }
            return;
        }
        if (!configManager.isHotkeyEnabled() || !holdsHotkeySlot(player)) {
            return;
        }

        switch (configManager.getHotkeySneakType()) {
            case SINGLE:
                guiManager.openBackpackFromCurios(player);
                break;
            case DOUBLE:
                int now = Bukkit.getCurrentTick();
                Integer last = lastSneakTick.put(id, now);
                if (last != null && now - last <= DOUBLE_SNEAK_WINDOW_TICKS) {
                    // A third quick sneak starts a new pair instead of opening again.
                    lastSneakTick.remove(id);
                    guiManager.openBackpackFromCurios(player);
                }
                break;
            case HOLD:
                holdTasks.put(id, Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    holdTasks.remove(id);
                    if (player.isOnline() && player.isSneaking() && holdsHotkeySlot(player)) {
                        guiManager.openBackpackFromCurios(player);
                    }
                }, configManager.getSneakHoldDuration() * 20L));
                break;
        }
    }

    /** The configured slot is one-based: slot 9 is hotbar index 8. */
    private boolean holdsHotkeySlot(Player player) {
        return player.getInventory().getHeldItemSlot() == configManager.getHotkeySlot() - 1;
    }

    /** Cancels pending holds and forgets every player's sneak state. */
    public void cleanup() {
        holdTasks.values().forEach(BukkitTask::cancel);
        holdTasks.clear();
        lastSneakTick.clear();
    }
}
