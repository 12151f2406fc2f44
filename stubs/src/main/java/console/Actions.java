// Part of the stand-in server: what a game client's actions make a server do. Each action fires the event that a
// server fires and, where no handler cancelled it, carries it out as vanilla does. The console and the tests use it.
package console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPoseChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.inventory.SmithingTransformRecipe;

public final class Actions {
    /** How far from a player's position items are picked up, along each axis. */
    private static final double PICKUP_REACH = 1.5;

    private Actions() {
    }

    /** Fires the event; true when no handler cancelled it. */
    private static boolean fire(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private static CuriosPaperAPI curios() {
        return CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    public static Player join(Server server, String name) {
        Player player = server.getOrCreatePlayer(name);
        if (!player.isOnline()) {
            player.setOnline(true);
            fire(new PlayerJoinEvent(player));
        }
        return player;
    }

    /** An open window closes first. */
    public static void quit(Player player) {
        player.closeInventory();
        fire(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /** A stack of a CuriosPaper item id or of a material. */
    public static ItemStack item(String name, int amount) {
        ItemStack stack = curios().createItemStack(name);
        if (stack == null) {
            Material material = Material.matchMaterial(name);
            if (material == null || material.isAir()) {
                throw new IllegalArgumentException("no item or material " + name);
            }
            stack = new ItemStack(material);
        }
        stack.setAmount(amount);
        return stack;
    }

    /** Into the inventory; what doesn't fit drops at the player's feet. */
    public static void give(Player player, ItemStack stack) {
        player.getInventory().addItem(stack).values()
                .forEach(rest -> player.getWorld().dropItem(player.getLocation(), rest));
    }

    /** Hotbar numbers are 1-9. */
    public static void select(Player player, int hotbarNumber) {
        if (hotbarNumber < 1 || hotbarNumber > 9) {
            throw new IllegalArgumentException("hotbar slots are 1-9");
        }
        player.getInventory().setHeldItemSlot(hotbarNumber - 1);
    }

    /** A right click into the air with the held item. */
    public static void use(Player player) {
        fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, held(player)));
    }

    public static void command(Player player, String line) {
        Bukkit.getServer().dispatchCommand(player, line);
    }

    /** A click on a raw slot of the open window; hotbarButton (0-8) counts for NUMBER_KEY only. */
    public static void click(Player player, int raw, ClickType type, int hotbarButton) {
        InventoryView view = openView(player);
        if (raw < 0 || raw >= view.countSlots()) {
            throw new IllegalArgumentException("the window has no raw slot " + raw);
        }
        if (!fire(new InventoryClickEvent(view, raw, type, type == ClickType.NUMBER_KEY ? hotbarButton : -1))
                || player.getOpenInventory() != view) {
            return;
        }
        ItemStack slot = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        boolean emptyCursor = cursor.getType() == Material.AIR;
        switch (type) {
            case NUMBER_KEY -> {
                ItemStack hotbar = player.getInventory().getItem(hotbarButton);
                ItemStack taken = slot == null ? null : slot.clone();
                view.setItem(raw, hotbar);
                player.getInventory().setItem(hotbarButton, taken);
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (slot != null) {
                    quickMove(view, raw);
                }
            }
            case LEFT -> {
                if (emptyCursor && slot != null) {
                    player.setItemOnCursor(slot);
                    view.setItem(raw, null);
                } else if (!emptyCursor && (slot == null || slot.isSimilar(cursor))) {
                    place(view, raw, cursor, cursor.getAmount());
                } else if (!emptyCursor) {
                    swap(view, raw, player);
                }
            }
            case RIGHT -> {
                if (emptyCursor && slot != null) {
                    ItemStack half = slot.clone();
                    half.setAmount((slot.getAmount() + 1) / 2);
                    slot.setAmount(slot.getAmount() - half.getAmount());
                    player.setItemOnCursor(half);
                } else if (!emptyCursor && (slot == null || slot.isSimilar(cursor))) {
                    place(view, raw, cursor, 1);
                } else if (!emptyCursor) {
                    swap(view, raw, player);
                }
            }
        }
    }

    /** Moves up to amount from the cursor into the slot, never past the item's stack size. */
    private static void place(InventoryView view, int raw, ItemStack cursor, int amount) {
        ItemStack slot = view.getItem(raw);
        int there = slot == null ? 0 : slot.getAmount();
        int moved = Math.min(amount, cursor.getMaxStackSize() - there);
        if (moved > 0) {
            ItemStack placed = cursor.clone();
            placed.setAmount(there + moved);
            view.setItem(raw, placed);
            cursor.setAmount(cursor.getAmount() - moved);
        }
    }

    private static void swap(InventoryView view, int raw, Player player) {
        ItemStack taken = view.getItem(raw).clone();
        view.setItem(raw, player.getItemOnCursor());
        player.setItemOnCursor(taken);
    }

    /**
     * Shift click: the stack moves to the other inventory, onto similar stacks first, then into empty slots. Into the
     * player's inventory it goes from the hotbar's right end backwards, into a window from its first slot.
     */
    private static void quickMove(InventoryView view, int raw) {
        ItemStack moving = view.getItem(raw);
        int top = view.getTopInventory().getSize();
        List<Integer> targets = new ArrayList<>();
        if (raw < top) {
            for (int r = view.countSlots() - 1; r >= top; r--) {
                targets.add(r);
            }
        } else {
            for (int r = 0; r < top; r++) {
                targets.add(r);
            }
        }
        int max = moving.getMaxStackSize();
        for (int r : targets) {
            ItemStack there = view.getItem(r);
            if (there != null && there.isSimilar(moving) && there.getAmount() < max) {
                int moved = Math.min(max - there.getAmount(), moving.getAmount());
                there.setAmount(there.getAmount() + moved);
                moving.setAmount(moving.getAmount() - moved);
            }
        }
        for (int r : targets) {
            if (moving.getAmount() > 0 && view.getItem(r) == null) {
                ItemStack placed = moving.clone();
                placed.setAmount(Math.min(max, moving.getAmount()));
                view.setItem(r, placed);
                moving.setAmount(moving.getAmount() - placed.getAmount());
            }
        }
    }

    /**
     * A left drag of the cursor's stack over raw slots: it is spread evenly over those that can take it (empty, or
     * holding the same item with room); the rest stays on the cursor.
     */
    public static void drag(Player player, int... raws) {
        InventoryView view = openView(player);
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.getType() == Material.AIR) {
            throw new IllegalArgumentException("nothing on the cursor");
        }
        List<Integer> taking = new ArrayList<>();
        for (int raw : raws) {
            ItemStack there = view.getInventory(raw) == null ? null : view.getItem(raw);
            if (view.getInventory(raw) != null && !taking.contains(raw) && (there == null
                    || there.isSimilar(cursor) && there.getAmount() < there.getMaxStackSize())) {
                taking.add(raw);
            }
        }
        int count = Math.min(taking.size(), cursor.getAmount());
        if (count == 0) {
            return;
        }
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int used = 0;
        for (int raw : taking.subList(0, count)) {
            ItemStack there = view.getItem(raw);
            int has = there == null ? 0 : there.getAmount();
            int added = Math.min(cursor.getAmount() / count, cursor.getMaxStackSize() - has);
            ItemStack now = cursor.clone();
            now.setAmount(has + added);
            newItems.put(raw, now);
            used += added;
        }
        ItemStack oldCursor = cursor.clone();
        if (!fire(new InventoryDragEvent(view, newItems, oldCursor)) || player.getOpenInventory() != view) {
            return;
        }
        newItems.forEach(view::setItem);
        ItemStack rest = oldCursor.clone();
        rest.setAmount(oldCursor.getAmount() - used);
        player.setItemOnCursor(rest);
    }

    public static void close(Player player) {
        openView(player);
        player.closeInventory();
    }

    /** The held item goes into the CuriosPaper back slot; what was there comes into the hand. */
    public static void equip(Player player) {
        ItemStack held = held(player);
        if (held == null) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        ItemStack previous = curios().getEquippedItem(player, "back", 0);
        ItemStack previousCopy = previous == null ? null : previous.clone();
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        curios().equip(player, "back", 0, one);
        if (previousCopy != null) {
            give(player, previousCopy);
        }
    }

    /** The back slot's item goes into the inventory. */
    public static void unequip(Player player) {
        ItemStack worn = curios().getEquippedItem(player, "back", 0);
        if (worn == null) {
            throw new IllegalArgumentException(player.getName() + " wears nothing on the back");
        }
        ItemStack taken = worn.clone();
        curios().equip(player, "back", 0, null);
        give(player, taken);
    }

    /** The player is turned first; a cancelled move turns them back, as a server does. */
    public static void look(Player player, float yaw, float pitch) {
        Location from = player.getLocation();
        Location to = from.clone();
        to.setYaw(yaw);
        to.setPitch(pitch);
        player.moveTo(to);
        if (!fire(new PlayerMoveEvent(player, from, to))) {
            player.moveTo(from);
        }
    }

    public static void teleport(Player player, Location to) {
        if (fire(new PlayerTeleportEvent(player))) {
            player.moveTo(to);
        }
    }

    public static void sneak(Player player, boolean sneaking) {
        if (fire(new PlayerToggleSneakEvent(player, sneaking))) {
            player.setSneaking(sneaking);
        }
    }

    /** SWIMMING and FALL_FLYING come from the player swimming or gliding, so that state is set before the event. */
    public static void pose(Player player, Pose pose) {
        player.setSwimming(pose == Pose.SWIMMING);
        player.setGliding(pose == Pose.FALL_FLYING);
        fire(new EntityPoseChangeEvent(player));
    }

    public static void fly(Player player, boolean flying) {
        player.setFlying(flying);
    }

    /** Spectators always fly; survival and adventure players can't. */
    public static void gameMode(Player player, GameMode mode) {
        if (fire(new PlayerGameModeChangeEvent(player))) {
            player.setGameMode(mode);
            player.setFlying(mode == GameMode.SPECTATOR || mode == GameMode.CREATIVE && player.isFlying());
        }
    }

    /** To the world's spawn; passengers stay behind in the old world. */
    public static void changeWorld(Player player, World world) {
        Location to = world.getSpawnLocation();
        to.setYaw(player.getLocation().getYaw());
        to.setPitch(player.getLocation().getPitch());
        player.moveTo(to);
        fire(new PlayerChangedWorldEvent(player));
    }

    /** The stand-in server keeps inventories on death. */
    public static void die(Player player) {
        player.closeInventory();
        fire(new PlayerDeathEvent(player));
    }

    public static void respawn(Player player) {
        player.moveTo(player.getWorld().getSpawnLocation());
        fire(new PlayerRespawnEvent(player));
    }

    /** An item lying on the ground (its pickup delay over) that many blocks east of the player. */
    public static Item drop(Player player, ItemStack stack, double distance) {
        Item item = player.getWorld().dropItem(player.getLocation().add(distance, 0, 0), stack);
        item.setPickupDelay(0);
        return item;
    }

    /** The player picks up the items within reach whose pickup delay is over. */
    public static void pickup(Player player) {
        for (Entity entity : player.getNearbyEntities(PICKUP_REACH, PICKUP_REACH, PICKUP_REACH)) {
            if (!(entity instanceof Item item) || item.getPickupDelay() > 0) {
                continue;
            }
            if (!fire(new EntityPickupItemEvent(player, item)) || item.isDead()) {
                continue;
            }
            HashMap<Integer, ItemStack> rest = player.getInventory().addItem(item.getItemStack());
            if (rest.isEmpty()) {
                item.remove();
            } else {
                item.setItemStack(rest.get(0));
            }
        }
    }

    /**
     * A right click on a block with the held item; when that is not cancelled and the item is a block, one is
     * placed from the hand. Returns whether a block was placed.
     */
    public static boolean place(Player player) {
        ItemStack held = held(player);
        if (!fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held)) || held == null
                || !held.getType().isBlock() || !fire(new BlockPlaceEvent(player, held.clone(), EquipmentSlot.HAND))) {
            return false;
        }
        held.setAmount(held.getAmount() - 1);
        return true;
    }

    /**
     * A crafting table filled with one item from each given inventory slot (null for an empty cell); the result
     * goes into the inventory. Returns the result, or null when the craft was cancelled.
     */
    public static ItemStack craft(Player player, Integer[] slots) {
        ItemStack[] matrix = takeOneEach(player, slots, false);
        Recipe recipe = Bukkit.getCraftingRecipe(matrix, player.getWorld());
        if (recipe == null) {
            throw new IllegalArgumentException("no recipe matches");
        }
        CraftingInventory table = new CraftingInventory(matrix, recipe);
        return fire(new CraftItemEvent(table)) ? takeResult(player, slots, table.getResult()) : null;
    }

    /** A smithing table with one item from each of the three inventory slots; as craft otherwise. */
    public static ItemStack smith(Player player, int template, int base, int addition) {
        Integer[] slots = {template, base, addition};
        ItemStack[] inputs = takeOneEach(player, slots, false);
        for (Iterator<Recipe> it = Bukkit.getServer().recipeIterator(); it.hasNext();) {
            if (it.next() instanceof SmithingTransformRecipe recipe
                    && recipe.matches(inputs[0], inputs[1], inputs[2])) {
                SmithingInventory table = new SmithingInventory(inputs[0], inputs[1], inputs[2], recipe.getResult());
                return fire(new SmithItemEvent(table)) ? takeResult(player, slots, table.getResult()) : null;
            }
        }
        throw new IllegalArgumentException("no smithing recipe matches");
    }

    /** The ingredients leave the inventory and the result comes in. */
    private static ItemStack takeResult(Player player, Integer[] slots, ItemStack result) {
        takeOneEach(player, slots, true);
        give(player, result);
        return result;
    }

    /** Copies of one item from each slot; with take, those items leave the inventory. */
    private static ItemStack[] takeOneEach(Player player, Integer[] slots, boolean take) {
        PlayerInventory inventory = player.getInventory();
        Map<Integer, Integer> uses = new HashMap<>();
        ItemStack[] taken = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                continue;
            }
            ItemStack there = inventory.getItem(slots[i]);
            if (there == null || there.getAmount() < uses.merge(slots[i], 1, Integer::sum)) {
                throw new IllegalArgumentException("too few items in slot " + slots[i]);
            }
            taken[i] = there.clone();
            taken[i].setAmount(1);
        }
        if (take) {
            uses.forEach((slot, count) -> inventory.getItem(slot).setAmount(inventory.getItem(slot).getAmount() - count));
        }
        return taken;
    }

    /** The player's backpack stand is damaged; not cancelled, it breaks and drops what it wore. */
    public static void hit(Player owner) {
        ArmorStand stand = requireStand(owner);
        if (fire(new EntityDamageEvent(stand))) {
            ItemStack worn = stand.getEquipment().getHelmet();
            stand.remove();
            if (worn != null) {
                stand.getWorld().dropItem(stand.getLocation(), worn);
            }
        }
    }

    /** The player tries to take the helmet off the target's stand; not cancelled, it goes into their inventory. */
    public static void grab(Player player, Player target) {
        ArmorStand stand = requireStand(target);
        ItemStack worn = stand.getEquipment().getHelmet();
        if (fire(new PlayerArmorStandManipulateEvent(player, stand)) && worn != null) {
            stand.getEquipment().setHelmet(null);
            give(player, worn);
        }
    }

    /** The armour stand riding the player, or null. */
    public static ArmorStand standOf(Player player) {
        for (Entity passenger : player.getPassengers()) {
            if (passenger instanceof ArmorStand stand) {
                return stand;
            }
        }
        return null;
    }

    private static ArmorStand requireStand(Player player) {
        ArmorStand stand = standOf(player);
        if (stand == null) {
            throw new IllegalArgumentException(player.getName() + " has no backpack stand");
        }
        return stand;
    }

    private static ItemStack held(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        return held.getType() == Material.AIR ? null : held;
    }

    private static InventoryView openView(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalArgumentException(player.getName() + " has no window open");
        }
        return view;
    }
}
