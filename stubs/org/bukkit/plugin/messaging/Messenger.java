// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
// The plug-in channels of the stand-in server: a client's message reaches the listener registered for
// its channel, and a plug-in may send only on the outgoing channels it registered.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messenger {
    private record Registration(JavaPlugin plugin, PluginMessageListener listener) {}

    private final Map<String, Registration> incoming = new HashMap<>();
    private final Map<String, JavaPlugin> outgoing = new HashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // Keeps one listener per channel, replacing any earlier one; Bukkit delivers to every
        // registered listener.
        incoming.put(channel, new Registration(plugin, listener));
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.put(channel, plugin);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin) {
        incoming.values().removeIf(registration -> registration.plugin() == plugin);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin) {
        outgoing.values().removeIf(owner -> owner == plugin);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.get(channel) == plugin;
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        Registration registration = incoming.get(channel);
        if (registration != null) registration.listener().onPluginMessageReceived(channel, source, message);
    }
}
