// The start: a console that plays the server's part. It starts the stand-in server with CuriosPaper, loads the
// plug-in jar named on its command line as a server loads its plugins folder, then reads one player action a line
// from standard input and prints what the players see. Data goes under the working directory (plugins/...).
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bg52.curiospaper.CuriosPaper;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final Server server;
    private final File jar;
    private URLClassLoader jarLoader;

    private Console(File jar) {
        // Bukkit's Server is an interface with no static start method, and it has no print or tick
        // either; this stub's Server is started here on the working directory and offers both.
        this.server = Server.start(new File("."));
        this.jar = jar;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar stubs/target/server.jar target/ProbablyBackpacks.jar");
            System.exit(2);
        }
        Console console = new Console(new File(args[0]));
        // Bukkit's PluginManager.loadPlugins takes a folder of plug-in jars; this stub's takes a
        // class loader instead, and this call, made before loadJar, passes the console's own
        // loader.
        console.server.getPluginManager().loadPlugins(Console.class.getClassLoader());
        console.loadJar();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && console.run(line); line = in.readLine()) {
            // each line is one action
        }
        console.server.getPluginManager().disablePlugins();
    }

    private void loadJar() throws IOException, ReflectiveOperationException {
        jarLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
        server.getPluginManager().loadPlugins(jarLoader);
        server.getPluginManager().enablePlugins();
    }

    /** Every player quits, the plug-ins are disabled, the jar's are loaded anew, and the players join again. */
    private void restart() throws IOException, ReflectiveOperationException {
        List<Player> online = new ArrayList<>(server.getOnlinePlayers());
        online.forEach(Actions::quit);
        PluginManager plugins = server.getPluginManager();
        plugins.disablePlugins();
        for (JavaPlugin plugin : plugins.getPlugins()) {
            if (plugin.getClass().getClassLoader() == jarLoader) {
                // Bukkit's PluginManager has no removePlugin; here it drops only the plug-ins
                // whose classes came from jarLoader, so loadJar can load them again from a new
                // loader while those from the console's own loader stay.
                plugins.removePlugin(plugin);
            }
        }
        jarLoader.close();
        loadJar();
        online.forEach(player -> Actions.join(server, player.getName()));
    }

    /** Runs one line, less a trailing "# comment"; false when the console should stop. */
    private boolean run(String input) {
        String line = input.replaceFirst("\\s+#.*$", "");
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return true;
        }
        server.print("> " + line.trim());
        try {
            switch (w[0]) {
                case "join" -> Actions.join(server, w[1]);
                case "quit" -> Actions.quit(player(w[1]));
                case "give" -> Actions.give(player(w[1]), Actions.item(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
                case "select" -> Actions.select(player(w[1]), Integer.parseInt(w[2]));
                case "use" -> Actions.use(player(w[1]));
                case "cmd" -> Actions.command(player(w[1]), line.trim().split("\\s+", 3)[2]);
                case "click" -> click(player(w[1]), w);
                case "drag" -> Actions.drag(player(w[1]),
                        Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
                case "close" -> Actions.close(player(w[1]));
                case "equip" -> Actions.equip(player(w[1]));
                case "unequip" -> Actions.unequip(player(w[1]));
                case "look" -> Actions.look(player(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                case "tp" -> tp(player(w[1]), w);
                case "sneak" -> Actions.sneak(player(w[1]), on(w[2]));
                case "pose" -> Actions.pose(player(w[1]), Pose.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "fly" -> Actions.fly(player(w[1]), on(w[2]));
                case "gamemode" -> Actions.gameMode(player(w[1]), GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                // Bukkit's createWorld takes a WorldCreator; this stub's takes just a world name.
                case "world" -> Actions.changeWorld(player(w[1]), server.createWorld(w[2]));
                case "die" -> Actions.die(player(w[1]));
                case "respawn" -> Actions.respawn(player(w[1]));
                case "hunger" -> player(w[1]).setFoodLevel(Integer.parseInt(w[2]));
                case "drop" -> Actions.drop(player(w[1]), Actions.item(w[2], Integer.parseInt(w[3])),
                        Double.parseDouble(w[4]));
                case "pickup" -> Actions.pickup(player(w[1]));
                case "place" -> server.print(Actions.place(player(w[1])) ? "placed" : "nothing placed");
                case "craft" -> server.print("crafted " + Actions.craft(player(w[1]), craftSlots(w)));
                case "smith" -> server.print("smithed " + Actions.smith(player(w[1]), Integer.parseInt(w[2]),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4])));
                case "hit" -> Actions.hit(player(w[1]));
                case "grab" -> Actions.grab(player(w[1]), player(w[2]));
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "show" -> show(player(w[1]));
                case "restart" -> restart();
                case "stop" -> {
                    return false;
                }
                default -> server.print("unknown verb: " + w[0]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            server.print(w[0] + ": missing argument");
        } catch (RuntimeException | IOException | ReflectiveOperationException e) {
            server.print(w[0] + ": " + e.getMessage());
        }
        return true;
    }

    private Player player(String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private static boolean on(String word) {
        if (!word.equals("on") && !word.equals("off")) {
            throw new IllegalArgumentException("say on or off");
        }
        return word.equals("on");
    }

    /** click NAME RAW [left|right|shift|key N] */
    private static void click(Player player, String[] w) {
        int raw = Integer.parseInt(w[2]);
        String how = w.length > 3 ? w[3] : "left";
        switch (how) {
            case "left" -> Actions.click(player, raw, ClickType.LEFT, -1);
            case "right" -> Actions.click(player, raw, ClickType.RIGHT, -1);
            case "shift" -> Actions.click(player, raw, ClickType.SHIFT_LEFT, -1);
            case "key" -> Actions.click(player, raw, ClickType.NUMBER_KEY, Integer.parseInt(w[4]) - 1);
            default -> throw new IllegalArgumentException("clicks are left, right, shift or key N");
        }
    }

    private static void tp(Player player, String[] w) {
        Location at = player.getLocation();
        Actions.teleport(player, new Location(at.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                Double.parseDouble(w[4]), at.getYaw(), at.getPitch()));
    }

    private static Integer[] craftSlots(String[] w) {
        if (w.length != 11) {
            throw new IllegalArgumentException("give nine slots, - for an empty one");
        }
        Integer[] slots = new Integer[9];
        for (int i = 0; i < 9; i++) {
            slots[i] = w[i + 2].equals("-") ? null : Integer.valueOf(w[i + 2]);
        }
        return slots;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** The open window, the cursor, the inventory, the back slot, the backpack stand and the food level. */
    private void show(Player player) {
        InventoryView view = player.getOpenInventory();
        int top = view == null ? 0 : view.getTopInventory().getSize();
        server.print(player.getName() + " at " + player.getLocation() + ", food " + player.getFoodLevel()
                + ", saturation " + player.getSaturation() + ", holding hotbar slot "
                + (player.getInventory().getHeldItemSlot() + 1));
        if (view != null) {
            server.print("window " + view.getTitle() + ":");
            for (int raw = 0; raw < top; raw++) {
                print("  raw " + raw, view.getItem(raw));
            }
        }
        print("cursor", player.getItemOnCursor());
        server.print("inventory:");
        for (int slot = 0; slot < 41; slot++) {
            String raw = view == null || slot > 35 ? "" : " (raw " + (slot < 9 ? top + 27 + slot : top + slot - 9) + ")";
            print("  slot " + slot + raw, player.getInventory().getItem(slot));
        }
        print("back", CuriosPaper.getInstance().getCuriosPaperAPI().getEquippedItem(player, "back", 0));
        ArmorStand stand = Actions.standOf(player);
        server.print(stand == null ? "stand: none" : "stand: helmet " + describe(stand.getEquipment().getHelmet())
                + ", yaw " + stand.getLocation().getYaw() + ", pitch " + stand.getLocation().getPitch());
    }

    /** Empty slots are left out, but for the cursor and the back slot. */
    private void print(String label, ItemStack item) {
        boolean empty = item == null || item.getType().isAir();
        if (!empty || !label.startsWith("  ")) {
            server.print(label + ": " + describe(item));
        }
    }

    private static String describe(ItemStack item) {
        return item == null || item.getType().isAir() ? "-" : item.toString();
    }
}
