package org.bg52.probablybackpacks.listener;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.PlayerBackpackSettings;
import org.bg52.probablybackpacks.entity.VisibilityController;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPoseChangeEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Listener that updates backpack visibility based on player state changes.
 * Handles: rotation, crouching, pose changes, teleporting, game mode changes.
 */
public class BackpackUpdateListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final VisibilityController visibilityController;

    // Threshold for considering player rotation significant
    private static final float ROTATION_THRESHOLD = 0.1f;

    public BackpackUpdateListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
                                   VisibilityController visibilityController) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.visibilityController = visibilityController;
    }

    /**
     * Handle player movement (including rotation changes).
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();

        // getTo() can be null, and in that case there is no new rotation to compare against.
        if (to == null) return;

        // Check if rotation changed significantly
        if (Math.abs(from.getYaw() - to.getYaw()) < ROTATION_THRESHOLD
                && Math.abs(from.getPitch() - to.getPitch()) < ROTATION_THRESHOLD) {
            // No significant rotation change, skip update
            return;
        }

        // Moves that change only position end above. Rotation changes of 0.1 degrees or more get
        // here, but the controller still skips setRotation below its own 0.5 degree deadband.
        updateBackpack(event.getPlayer(), false);
    }

    /**
     * Handle player teleportation.
     */
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        updateBackpack(event.getPlayer(), true);
    }

    /**
     * Handle crouch state changes.
     */
    @EventHandler
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        updateBackpack(event.getPlayer(), false);
    }

    /**
     * Handle entity pose changes (swimming, gliding, etc.).
     */
    @EventHandler
    public void onEntityPoseChange(EntityPoseChangeEvent event) {
        // Pose events fire for every entity. Only players have backpacks to update.
        if (event.getEntity() instanceof Player player) {
            updateBackpack(player, false);
        }
    }

    /**
     * Handle game mode changes.
     */
    @EventHandler
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        // Schedule update for next tick to ensure game mode change is applied
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs one tick later because isFlying and similar state still show the old game mode
            // while the event fires. The player may log off in that tick, and updateBackpack
            // checks isOnline for that case.
            updateBackpack(event.getPlayer(), false);
        }, 1L);
    }

    /**
     * Update backpack visibility and rotation for a player.
     */
    private void updateBackpack(Player player, boolean force) {
        // A player can be offline here when the update was scheduled from an earlier event.
        if (player == null || !player.isOnline()) {
            return;
        }

        ArmorStand stand = backpackManager.getBackpackArmorStand(player.getUniqueId());
        // Players without a spawned or living backpack stand are ignored. Settings are not created
        // for them.
        if (stand == null || stand.isDead()) {
            return;
        }

        PlayerBackpackSettings settings = backpackManager.getSettings(player.getUniqueId());
        // Falls back to getOrCreateSettings, so an update always passes non-null settings to the
        // controller.
        if (settings == null) {
            // Create default settings if missing
            settings = backpackManager.getOrCreateSettings(player.getUniqueId());
        }

        visibilityController.updateRotationAndVisibility(player, stand, settings);
    }
}
