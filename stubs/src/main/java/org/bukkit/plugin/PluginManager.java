// Stand-in for the Bukkit API: loads, enables and disables plug-ins and passes events to their listeners.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Reads every plugin.yml that the class loader sees, in a jar or on the class path, and creates the plug-ins
     * named there that are not loaded yet, as a server does with its plugins folder.
     */
    public List<JavaPlugin> loadPlugins(ClassLoader loader) throws IOException, ReflectiveOperationException {
        List<JavaPlugin> loaded = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            YamlConfiguration description = new YamlConfiguration();
            try (InputStream in = url.openStream()) {
                description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (getPlugin(description.getString("name")) != null) {
                continue;
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, description);
            plugins.add(plugin);
            loaded.add(plugin);
        }
        return loaded;
    }

    /** Enables every plug-in that is not enabled, each after the plug-ins it depends on. */
    public void enablePlugins() {
        List<JavaPlugin> waiting = new ArrayList<>(plugins);
        waiting.removeIf(JavaPlugin::isEnabled);
        boolean progress = true;
        while (progress) {
            progress = false;
            for (JavaPlugin plugin : new ArrayList<>(waiting)) {
                if (plugin.getDescription().getStringList("depend").stream()
                        .allMatch(name -> getPlugin(name) != null && getPlugin(name).isEnabled())) {
                    waiting.remove(plugin);
                    enablePlugin(plugin);
                    progress = true;
                }
            }
        }
        waiting.forEach(plugin -> server.getLogger().severe("Could not enable " + plugin.getName()
                + ": it depends on " + plugin.getDescription().getStringList("depend")));
    }

    private void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plug-in's tasks are cancelled and its listeners dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** Forgets a disabled plug-in, so that loadPlugins creates it anew. */
    public void removePlugin(Plugin plugin) {
        plugins.remove(plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** Registers each public @EventHandler method of the listener for the event class of its one parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Runs the handlers registered for exactly this event's class, in the order they were registered. A handler
     * that throws is logged and the rest still run, as on a server.
     */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0] != event.getClass() || !handlers.contains(handler)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
