// Stand-in for the Bukkit API: an event that a handler can cancel, so that the server leaves out what it stands for.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
