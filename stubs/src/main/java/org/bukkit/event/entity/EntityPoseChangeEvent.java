// Stand-in for the Bukkit API: an entity takes a new pose; the state behind it (swimming, gliding) is already set.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityPoseChangeEvent extends Event {
    private final Entity entity;

    public EntityPoseChangeEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
