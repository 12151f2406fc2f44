/*
 * Runs as a scheduler task over the players the manager lists as feeding. For each online player
 * below a full food bar, it gets the backpack with the feeding upgrade from the manager and
 * decodes that backpack's stored items. The first slot whose material is in FOODS is then consumed
 * through the manager, which also keeps an open backpack window in sync. Hunger is capped at 20,
 * and saturation is capped at the new food level.
 */
package org.bg52.probablybackpacks.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Feeding upgrade: each run, a hungry feeding player eats the first food stored in their backpack.
 */
public class FeedingTask extends BukkitRunnable {

    /** Vanilla hunger and saturation points of the foods that are eaten; nothing else is. */
    private record Food(int hunger, float saturation) {
    }

    private static final Map<Material, Food> FOODS = new HashMap<>();

    static {
        FOODS.put(Material.APPLE, new Food(4, 2.4f));
        FOODS.put(Material.BREAD, new Food(5, 6.0f));
        FOODS.put(Material.CARROT, new Food(3, 3.6f));
        FOODS.put(Material.GOLDEN_CARROT, new Food(6, 14.4f));
        FOODS.put(Material.BAKED_POTATO, new Food(5, 6.0f));
        FOODS.put(Material.COOKED_BEEF, new Food(8, 12.8f));
        FOODS.put(Material.COOKED_PORKCHOP, new Food(8, 12.8f));
        FOODS.put(Material.COOKED_CHICKEN, new Food(6, 7.2f));
        FOODS.put(Material.COOKED_MUTTON, new Food(6, 9.6f));
        FOODS.put(Material.COOKED_COD, new Food(5, 6.0f));
        FOODS.put(Material.COOKED_SALMON, new Food(6, 9.6f));
    }

    private final BackpackManager backpackManager;

    public FeedingTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }

    @Override
    public void run() {
        for (UUID id : backpackManager.getFeedingPlayers()) {
            Player player = Bukkit.getPlayer(id);
            // 20 is a full food bar, so players who are already full are skipped and no food is
            // used.
            if (player == null || !player.isOnline() || player.getFoodLevel() >= 20) {
                continue;
            }
            BackpackData data = backpackManager.getActiveBackpackWithFeeding(player);
            if (data == null) {
                continue;
            }
            // This decoded array is only read. The slot is consumed through the manager by its
            // index, so the stored data stays the single source.
            ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
            for (int i = 0; i < items.length; i++) {
                Food food = items[i] == null ? null : FOODS.get(items[i].getType());
                // If consuming the slot fails, the loop goes on to the next food slot instead of
                // feeding the player for nothing.
                if (food != null && backpackManager.consumeItemWithGuiSync(data, i)) {
                    int level = Math.min(20, player.getFoodLevel() + food.hunger());
                    player.setFoodLevel(level);
                    // Example: at food 14 with saturation 16, bread gives level min(20, 19) = 19
                    // and saturation min(19, 22) = 19.
                    player.setSaturation(Math.min(level, player.getSaturation() + food.saturation()));
                    // A player eats at most one food per run.
                    break;
                }
            }
        }
    }
}
