// Stand-in for the Bukkit API: an entity with a position, passengers and a removed state.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Location, vehicle and passengers are plain fields that remove, addPassenger and moveTo keep in
 * step; getLocation hands out a copy.
 */
public class Entity {
    private final UUID uuid;
    private Location location;
    private boolean dead;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(Location location) {
        this(UUID.randomUUID(), location);
    }

    protected Entity(UUID uuid, Location location) {
        this.uuid = uuid;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
        eject();
    }

    /**
     * Always true, with no checks; Bukkit rejects an entity riding itself and dismounts a
     * passenger from its old vehicle first.
     */
    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        passengers.add(passenger);
        passenger.follow(location);
        return true;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = getWorld().getNearbyEntities(location, x, y, z);
        near.remove(this);
        return near;
    }

    /**
     * Moves the entity as the server does. Passengers ride along in the same world, keeping their own rotation; a
     * move to another world leaves them behind.
     */
    public void moveTo(Location to) {
        if (to.getWorld() != getWorld()) {
            eject();
        }
        location = to.clone();
        for (Entity passenger : passengers) {
            passenger.follow(location);
        }
    }

    private void follow(Location vehicleAt) {
        location = new Location(vehicleAt.getWorld(), vehicleAt.getX(), vehicleAt.getY(), vehicleAt.getZ(),
                location.getYaw(), location.getPitch());
    }

    private void eject() {
        for (Entity passenger : passengers) {
            passenger.vehicle = null;
        }
        passengers.clear();
    }
}
