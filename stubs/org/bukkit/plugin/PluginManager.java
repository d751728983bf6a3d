// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
// Enables and disables the plug-in, logging what they throw as a server does, and passes events
// to its @EventHandler methods, found by reflection.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // getMethods() finds only public handlers, unlike Bukkit, which also registers private and
        // protected @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(new Handler(plugin, listener, method));
        }
    }

    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                handler.plugin().getLogger().severe("Could not pass event " + event.getClass().getSimpleName() + ": " + cause);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException ex) {
            plugin.getLogger().severe("Error occurred while enabling " + plugin.getName() + ": " + ex);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (RuntimeException ex) {
            plugin.getLogger().severe("Error occurred while disabling " + plugin.getName() + ": " + ex);
        }
        // This stub leaves the plug-in's scheduled tasks queued, unlike Bukkit, whose disable also
        // cancels them.
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }
}
