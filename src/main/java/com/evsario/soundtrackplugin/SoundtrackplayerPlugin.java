/*
 * Loads the soundtrack store on enable, then registers the plugin-message protocol, the join and
 * quit listeners and, if declared, the soundtrackplugin command. On disable it unregisters the
 * channels and saves the store. A join reloads the JSON file from disk; a quit drops the player's
 * mod-client record.
 */
package com.evsario.soundtrackplugin;

import com.google.gson.JsonParseException;

import java.io.IOException;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SoundtrackplayerPlugin extends JavaPlugin implements Listener {
    private SoundtrackStore store;
    private SoundtrackProtocol protocol;

    @Override
    public void onEnable() {
        store = new SoundtrackStore(getDataFolder().toPath().resolve("soundtracks.json"));

        try {
            store.load();
        } catch (IOException | JsonParseException ex) {
            getLogger().severe("Could not load soundtracks.json: " + ex.getMessage());
            // Clearing store makes onDisable skip saving, so the file that failed to load is not
            // overwritten with empty data.
            store = null;
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        protocol = new SoundtrackProtocol(this);
        protocol.registerChannels();
        getServer().getPluginManager().registerEvents(this, this);

        SoundtrackCommand commandHandler = new SoundtrackCommand(this);
        // Without a plugin.yml entry, getCommand returns null and the command is skipped.
        if (getCommand("soundtrackplugin") != null) {
            getCommand("soundtrackplugin").setExecutor(commandHandler);
            getCommand("soundtrackplugin").setTabCompleter(commandHandler);
        }

        getLogger().info("SoundtrackplayerPLUGIN enabled. Waiting for SoundtrackPlayer mod clients...");
    }

    @Override
    public void onDisable() {
        if (protocol != null)
            protocol.unregisterChannels();
        if (store != null) {
            try {
                store.save();
            } catch (IOException ex) {
                getLogger().warning("Could not save soundtracks.json: " + ex.getMessage());
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            // Rereads the file on every join, picking up outside edits; if that fails, the data
            // already in memory stays in use.
            store.load();
        } catch (IOException | JsonParseException ex) {
            getLogger().warning("Could not reload soundtracks.json on player join: " + ex.getMessage());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // After reconnecting, the player must send a new hello to be treated as modded.
        protocol.forget(event.getPlayer());
    }

    public SoundtrackStore getStore() {
        return store;
    }

    public SoundtrackProtocol getProtocol() {
        return protocol;
    }
}
