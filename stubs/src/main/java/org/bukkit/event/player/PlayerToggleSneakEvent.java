// Stand-in for the Bukkit API: the player starts or stops sneaking; fired before the player's state changes.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {
    private final boolean sneaking;

    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        super(player);
        this.sneaking = sneaking;
    }

    /** The new state. */
    public boolean isSneaking() {
        return sneaking;
    }
}
