// Stand-in for the Bukkit API: an event. The cancelled state lives here for every event; only those that implement
// Cancellable are ever cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
