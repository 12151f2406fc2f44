// Stand-in for CuriosPaper: its API. Accessory slots per player, an item registry whose ids make item stacks, and
// recipes for registered items, whose crafted or smithed results receive a CuriosRecipeTransferEvent.
package org.bg52.curiospaper.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.AccessoryEquipEvent;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class CuriosPaperAPI implements Listener {
    private final CuriosPaper plugin;
    private final NamespacedKey itemIdKey;
    private final Map<String, ItemData> created = new HashMap<>();
    private final Map<String, ItemData> registered = new HashMap<>();
    private final Map<UUID, Map<String, ItemStack>> accessories = new HashMap<>();

    public CuriosPaperAPI(CuriosPaper plugin) {
        this.plugin = plugin;
        this.itemIdKey = new NamespacedKey(plugin, "item_id");
    }

    /** The key under which a registered item keeps its id. */
    public NamespacedKey getItemIdKey() {
        return itemIdKey;
    }

    /** The stack in the slot itself, or null when it is empty. */
    public ItemStack getEquippedItem(Player player, String slotType, int index) {
        return slots(player).get(slotType + "#" + index);
    }

    /** Puts a copy of the item into the slot (null empties it); no event fires. */
    public boolean setEquippedItem(Player player, String slotType, int index, ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            slots(player).remove(slotType + "#" + index);
        } else {
            slots(player).put(slotType + "#" + index, item.clone());
        }
        return true;
    }

    /**
     * What happens when a player puts an item into an accessory slot, or takes it out with null: the slot changes,
     * then AccessoryEquipEvent fires with the action and the new item.
     */
    public void equip(Player player, String slotType, int index, ItemStack item) {
        ItemStack previous = getEquippedItem(player, slotType, index);
        setEquippedItem(player, slotType, index, item);
        ItemStack now = getEquippedItem(player, slotType, index);
        AccessoryEquipEvent.Action action = now == null ? AccessoryEquipEvent.Action.UNEQUIP
                : previous == null ? AccessoryEquipEvent.Action.EQUIP : AccessoryEquipEvent.Action.SWAP;
        Bukkit.getPluginManager().callEvent(new AccessoryEquipEvent(player, slotType, action, now));
    }

    /** A new item definition; saveItemData registers it. */
    public ItemData createItem(Plugin owner, String itemId) {
        ItemData data = new ItemData();
        created.put(itemId, data);
        return data;
    }

    public boolean saveItemData(String itemId) {
        ItemData data = created.get(itemId);
        if (data == null) {
            return false;
        }
        registered.put(itemId, data);
        return true;
    }

    /**
     * A stack of a registered item: its material, its display name with &amp; colour codes as § codes, and its id
     * under getItemIdKey(). Null for an unknown id.
     */
    public ItemStack createItemStack(String itemId) {
        ItemData data = registered.get(itemId);
        Material material = data == null ? null : Material.matchMaterial(data.getMaterial());
        if (material == null) {
            return null;
        }
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (data.getDisplayName() != null) {
            meta.setDisplayName(data.getDisplayName().replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
        }
        meta.getPersistentDataContainer().set(itemIdKey, PersistentDataType.STRING, itemId);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * SHAPED becomes a crafting recipe and SMITHING a smithing recipe on the server, keyed by the item id. An
     * ingredient is a registered item id or a material name.
     */
    public boolean registerItemRecipe(String itemId, RecipeData recipe) {
        ItemStack result = createItemStack(itemId);
        if (result == null) {
            return false;
        }
        NamespacedKey key = new NamespacedKey(plugin, itemId);
        if (recipe.getType() == RecipeData.RecipeType.SMITHING) {
            Bukkit.addRecipe(new SmithingTransformRecipe(key, result, choice(recipe.getTemplateItem()),
                    choice(recipe.getBaseItem()), choice(recipe.getAdditionItem())));
        } else {
            ShapedRecipe shaped = new ShapedRecipe(key, result).shape(recipe.getShape());
            recipe.getIngredients().forEach((symbol, ingredient) -> shaped.setIngredient(symbol, choice(ingredient)));
            Bukkit.addRecipe(shaped);
        }
        return true;
    }

    /** The pack's models are for game clients, which the stand-in server has none of. */
    public void registerResourcePackAssetsFromJar(Plugin owner) {
        plugin.getLogger().info("Resource pack assets of " + owner.getName() + " noted; no game client to send them to.");
    }

    @EventHandler
    public void onCraft(CraftItemEvent event) {
        transfer(event.getInventory().getMatrix(), event.getInventory().getResult());
    }

    @EventHandler
    public void onSmith(SmithItemEvent event) {
        transfer(new ItemStack[] {event.getInventory().getInputEquipment()}, event.getInventory().getResult());
    }

    /** A registered result made from a registered ingredient hears of that ingredient before the plug-ins do. */
    private void transfer(ItemStack[] ingredients, ItemStack result) {
        if (!registered.containsKey(idOf(result))) {
            return;
        }
        for (ItemStack ingredient : ingredients) {
            if (registered.containsKey(idOf(ingredient))) {
                Bukkit.getPluginManager().callEvent(new CuriosRecipeTransferEvent(ingredient, result));
                return;
            }
        }
    }

    private RecipeChoice choice(String ingredient) {
        return item -> registered.containsKey(ingredient) ? ingredient.equals(idOf(item))
                : item.getType() == Material.matchMaterial(ingredient);
    }

    private String idOf(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null
                : item.getItemMeta().getPersistentDataContainer().get(itemIdKey, PersistentDataType.STRING);
    }

    private Map<String, ItemStack> slots(Player player) {
        return accessories.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
    }
}
