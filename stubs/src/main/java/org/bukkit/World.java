// Stand-in for the Bukkit API: a world that holds entities; there are no blocks.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Entities whose position lies within the box of half-sizes dx, dy, dz around the location. */
    public List<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= dx && Math.abs(at.getY() - location.getY()) <= dy
                    && Math.abs(at.getZ() - location.getZ()) <= dz) {
                near.add(entity);
            }
        }
        return near;
    }

    /** Creates the entity (a class with a public (Location) constructor), lets the consumer set it up, adds it. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location.clone());
            setup.accept(entity);
            entities.add(entity);
            return entity;
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    /** A dropped item, which can't be picked up for 10 ticks, as in vanilla. */
    public Item dropItem(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> {
            item.setItemStack(stack);
            item.setPickupDelay(10);
        });
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Sounds are heard by game clients only.
    }
}
