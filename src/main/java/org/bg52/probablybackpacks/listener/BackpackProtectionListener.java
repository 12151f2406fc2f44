/*
 * Both handlers ask the backpack manager whether the entity in the event is a backpack display
 * stand and cancel the event if it is. They share no state apart from the manager reference.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;

/**
 * The armor stand that shows a worn backpack can neither be damaged nor stripped of the backpack.
 */
public class BackpackProtectionListener implements Listener {

    private final BackpackManager backpackManager;

    public BackpackProtectionListener(BackpackManager backpackManager) {
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (backpackManager.isBackpackArmorStand(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * This event covers a player taking, giving or swapping items with a stand, so cancelling it
     * keeps the backpack in the stand's equipment.
     */
    @EventHandler
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        if (backpackManager.isBackpackArmorStand(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }
}
