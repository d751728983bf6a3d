// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
// A player of the stand-in server: what is sent to it is printed on the server's output.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private boolean op;
    private boolean online;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        // Printed even if the client never registered the channel; Bukkit drops such messages.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Attempted to send on unregistered channel " + channel);
        server.print("[" + name + " <- " + channel + "] " + HexFormat.of().formatHex(message));
    }
}
