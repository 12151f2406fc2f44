// Stand-in for the Bukkit API: the player is about to be moved elsewhere.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
