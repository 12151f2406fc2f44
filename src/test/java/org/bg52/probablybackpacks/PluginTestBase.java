package org.bg52.probablybackpacks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bg52.curiospaper.CuriosPaper;
import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import console.Actions;

/**
 * Starts the stand-in server in a fresh folder, loads and enables the plug-ins from the class path as the console
 * does from the jar, and lets Steve join. The helpers drive the server as a player would.
 */
abstract class PluginTestBase {
    @TempDir
    File folder;
    Server server;
    ProbablyBackpacks plugin;
    CuriosPaperAPI curios;
    Player steve;
    final List<String> output = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = Server.start(folder);
        server.setOutput(line -> {
            output.add(line);
            System.out.println(line);
        });
        server.getPluginManager().loadPlugins(getClass().getClassLoader());
        enable();
        steve = Actions.join(server, "Steve");
    }

    @AfterEach
    void stopServer() {
        server.getPluginManager().disablePlugins();
    }

    private void enable() {
        server.getPluginManager().enablePlugins();
        plugin = (ProbablyBackpacks) server.getPluginManager().getPlugin("ProbablyBackpacks");
        curios = CuriosPaper.getInstance().getCuriosPaperAPI();
    }

    /** Disables the plug-ins and loads ProbablyBackpacks anew, as the console's restart does. */
    void restartPlugin() throws Exception {
        server.getPluginManager().disablePlugins();
        server.getPluginManager().removePlugin(plugin);
        server.getPluginManager().loadPlugins(getClass().getClassLoader());
        enable();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    BackpackManager manager() {
        return plugin.getBackpackManager();
    }

    /** A new backpack of the type in Steve's main hand, opened with a right click, which gives it its UUID. */
    ItemStack openBackpack(String type) {
        steve.getInventory().setItemInMainHand(Actions.item(type, 1));
        Actions.use(steve);
        return steve.getInventory().getItemInMainHand();
    }

    /** The same with the upgrades installed, then worn in the back slot; returns the worn stack. */
    ItemStack wearBackpack(String type, String... upgradeIds) {
        openBackpack(type);
        install(upgradeIds);
        Actions.equip(steve);
        tick(1);
        return curios.getEquippedItem(steve, "back", 0);
    }

    BackpackData data(ItemStack backpack) {
        return manager().getBackpackData(backpack.getItemMeta().getPersistentDataContainer()
                .get(manager().getBackpackUuidKey(), org.bukkit.persistence.PersistentDataType.STRING));
    }

    ItemStack[] stored(ItemStack backpack) {
        return BackpackData.fromBase64(data(backpack).getItemsBase64());
    }

    /** Stores the stacks in the backpack's first slots, as if they had been put there. */
    void store(ItemStack backpack, ItemStack... stacks) {
        ItemStack[] items = new ItemStack[manager().getBackpackSlots(data(backpack).getType())];
        System.arraycopy(stacks, 0, items, 0, stacks.length);
        data(backpack).setItemsBase64(BackpackData.toBase64(items));
    }

    /** With the backpack window open: its upgrade window, the upgrades in its first slots, then closed. */
    void install(String... upgradeIds) {
        click(control(1));
        for (int i = 0; i < upgradeIds.length; i++) {
            steve.setItemOnCursor(Actions.item(upgradeIds[i], 1));
            click(i);
        }
        steve.closeInventory();
    }

    /** The raw slot of a player inventory slot in the open window. */
    int raw(int inventorySlot) {
        int top = steve.getOpenInventory().getTopInventory().getSize();
        return inventorySlot < 9 ? top + 27 + inventorySlot : top + inventorySlot - 9;
    }

    /** The raw slot of a control row button (0 visibility, 1 upgrades, 2 crafting, 7 previous, 8 next). */
    int control(int button) {
        return steve.getOpenInventory().getTopInventory().getSize() - 9 + button;
    }

    void click(int raw) {
        click(raw, ClickType.LEFT);
    }

    void click(int raw, ClickType type) {
        Actions.click(steve, raw, type, -1);
    }

    ItemStack top(int raw) {
        return steve.getOpenInventory().getTopInventory().getItem(raw);
    }

    String lastMessage() {
        return steve.getMessages().get(steve.getMessages().size() - 1);
    }
}
