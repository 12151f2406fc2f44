// Stand-in for the Bukkit API: the server. It keeps the worlds, the players, the recipes and the plug-ins, runs the
// scheduler one tick at a time and prints chat and log lines to its output. Plug-ins live under <folder>/plugins.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger logger = createLogger("Server");
    private Consumer<String> output = System.out::println;

    private Server(File folder) {
        this.folder = folder;
    }

    /** A new server with the world "world", working in the folder; it becomes the one that Bukkit returns. */
    public static Server start(File folder) {
        Server server = new Server(folder);
        Bukkit.setServer(server);
        server.createWorld("world");
        return server;
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void print(String line) {
        output.accept(line);
    }

    public Logger getLogger() {
        return logger;
    }

    /** A logger whose lines go to the server's output, "[LEVEL] [name] message". */
    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringWriter trace = new StringWriter();
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                }
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (trace.toString().isEmpty() ? "" : "\n" + trace));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    /** One server tick: scheduled tasks run, and items on the ground count down their pickup delay. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item item && item.getPickupDelay() > 0) {
                    item.setPickupDelay(item.getPickupDelay() - 1);
                }
            }
        }
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** The player of that name, online or not, created in the first world on first use. */
    public Player getOrCreatePlayer(String name) {
        return players.computeIfAbsent(name, n -> new Player(n, getWorlds().get(0).getSpawnLocation()));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** The online player with that UUID, or null. */
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** Adds the recipe, replacing one with the same key. */
    public boolean addRecipe(Recipe recipe) {
        recipes.put(((Keyed) recipe).getKey(), recipe);
        return true;
    }

    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes.values()).iterator();
    }

    /** The first shaped recipe that the nine grid cells match, or null; there are no vanilla recipes. */
    public Recipe getCraftingRecipe(ItemStack[] craftingMatrix, World world) {
        return recipes.values().stream().filter(r -> r instanceof ShapedRecipe shaped && shaped.matches(craftingMatrix))
                .findFirst().orElse(null);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs "label args..." (a leading slash is allowed) with the executor of an enabled plug-in's command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split("\\s+");
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(words[0]) : null;
            if (command != null && command.getExecutor() != null) {
                if (!command.getExecutor().onCommand(sender, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage(command.getUsage());
                }
                return true;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }
}
