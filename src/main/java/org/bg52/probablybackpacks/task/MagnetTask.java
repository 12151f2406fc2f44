package org.bg52.probablybackpacks.task;

import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Magnet upgrade: each run pulls the items lying near a magnet player into their backpack.
 */
public class MagnetTask extends BukkitRunnable {

    /** Items within this many blocks of the player are pulled in. */
    private static final double RADIUS = 5.0;

    private final BackpackManager backpackManager;

    public MagnetTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID id : backpackManager.getMagnetPlayers()) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) {
                continue;
            }
            BackpackData data = backpackManager.getActiveBackpackWithMagnet(player);
            if (data == null) {
                continue;
            }
            for (Entity entity : player.getNearbyEntities(RADIUS, RADIUS, RADIUS)) {
                // Items still in their pickup delay, such as one just dropped, stay on the ground for now.
                if (entity instanceof Item item && !item.isDead() && item.getPickupDelay() <= 0
                        && item.getLocation().distance(player.getLocation()) <= RADIUS) {
                    backpackManager.attemptPickup(player, item, data);
                }
            }
        }
    }
}
