// Stand-in for the Bukkit API: the player's game mode is about to change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    public PlayerGameModeChangeEvent(Player player) {
        super(player);
    }
}
