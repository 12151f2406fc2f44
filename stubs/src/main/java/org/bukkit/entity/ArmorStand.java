// Stand-in for the Bukkit API: an armour stand with equipment. Its looks are drawn by game clients, so the setters for
// them keep nothing.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(Location location) {
        super(location);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public void setVisible(boolean visible) {
    }

    public void setBasePlate(boolean basePlate) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setArms(boolean arms) {
    }

    public void setSmall(boolean small) {
    }

    public void setMarker(boolean marker) {
    }

    public void setSilent(boolean silent) {
    }

    public void setPersistent(boolean persistent) {
    }

    public void setAI(boolean ai) {
    }

    public void setCollidable(boolean collidable) {
    }
}
