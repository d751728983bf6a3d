/*
 * Handles the play and stop subcommands for ops and the console. Arguments are validated, the
 * plugin's store records or removes the soundtrack, and the result is pushed only to modded
 * clients through the plugin's protocol. Validation helpers throw IllegalArgumentException, which
 * onCommand turns into a red chat message, while store IOExceptions are reported as a failed save
 * of soundtracks.json and logged. Tab completion suggests subcommands, targets, known IDs, sound
 * keys and default values by argument position, capped at 100 matches.
 */
package com.evsario.soundtrackplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class SoundtrackCommand implements CommandExecutor, TabCompleter {
    private static final List<String> DEFAULT_IDS = List.of("1", "2", "3");
    private static final List<String> DEFAULT_VOLUMES = List.of("100", "75", "50", "25");
    private static final List<String> DEFAULT_FADE_TICKS = List.of("0", "20", "40", "60", "100");
    private static final List<String> BOOLEAN_VALUES = List.of("true", "false");
    private static final List<String> DEFAULT_PITCHES = List.of("1.0", "0.5", "1.5", "2.0");
    private final SoundtrackplayerPlugin plugin;
    /**
     * Null until the first sound-argument completion, then reused for the lifetime of this
     * executor.
     */
    private List<String> vanillaSoundCache;

    public SoundtrackCommand(SoundtrackplayerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The op check comes first, so non-op players never see the usage text either.
        if (!isAllowedSender(sender)) {
            sender.sendMessage(ChatColor.RED + "Only OP players and the server console can use this command.");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender, label);
            return true;
        }

        // Both exception branches return true, so Bukkit never adds the command's own usage line
        // on an error.
        try {
            String sub = args[0].toLowerCase(Locale.ROOT);
            return switch (sub) {
                case "play" -> play(sender, label, args);
                case "stop" -> stop(sender, label, args);
                default -> {
                    sendUsage(sender, label);
                    yield true;
                }
            };
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(ChatColor.RED + ex.getMessage());
            return true;
        } catch (IOException ex) {
            sender.sendMessage(ChatColor.RED + "Could not save soundtracks.json: " + ex.getMessage());
            plugin.getLogger().warning("Could not update soundtracks.json: " + ex.getMessage());
            return true;
        }
    }

    private boolean play(CommandSender sender, String label, String[] args) throws IOException {
        // play needs the subcommand, selector, ID and sound; everything after those is optional.
        if (args.length < 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /" + label + " play <player|@a> <id> <sound> [volume fadeinTicks fadeoutTicks loop pitch]");
            return true;
        }

        String selector = args[1];
        String id = requireId(args[2]);
        String sound = requireSound(args[3]);
        // Optional arguments are positional, so setting pitch requires volume, both fades and loop
        // too. Volume is a percent converted below, e.g. 75 becomes 0.75.
        int volumeArg = args.length >= 5 ? parseInt(args[4], 0, 100, "volume") : 100;
        int fadeInTicks = args.length >= 6 ? parseInt(args[5], 0, Integer.MAX_VALUE, "fadeinTicks") : 0;
        int fadeOutTicks = args.length >= 7 ? parseInt(args[6], 0, Integer.MAX_VALUE, "fadeoutTicks") : 0;
        // Loop is false when absent; when present it must read true or false.
        boolean loop = args.length >= 8 && parseBoolean(args[7], "loop");
        float pitch = args.length >= 9 ? parseFloat(args[8], 0.5F, 2.0F, "pitch") : 1.0F;
        float volume = volumeArg / 100.0F;

        // The @a selector is matched case-insensitively and stores the track as global before any
        // packets go out.
        if ("@a".equalsIgnoreCase(selector)) {
            ActiveSoundtrack track = plugin.getStore().playGlobal(id, sound, volume, fadeInTicks, fadeOutTicks, loop, pitch);
            plugin.getLogger().info("Play global: id=" + id + " sound=" + sound + " volume=" + volume);
            // Counts only modded clients; vanilla players are skipped and get nothing from this
            // command.
            int sent = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getProtocol().isModded(player)) {
                    plugin.getProtocol().sendPlay(player, track);
                    sent++;
                }
            }
            sender.sendMessage(ChatColor.GREEN + "Global soundtrack '" + id + "' started for @a. Modded clients reached: " + sent + ".");
            return true;
        }

        // Any other selector must be an exact online player name; otherwise the thrown exception
        // becomes a red message.
        Player target = requireOnlinePlayer(selector);
        ActiveSoundtrack track = plugin.getStore().playPlayer(target.getUniqueId(), id, sound, volume, fadeInTicks, fadeOutTicks, loop, pitch);
        plugin.getLogger().info("Play player: player=" + target.getName() + " uuid=" + target.getUniqueId() + " id=" + id + " sound=" + sound + " volume=" + volume);
        // The track is stored even when the target is not modded; only the packet is skipped.
        if (plugin.getProtocol().isModded(target)) plugin.getProtocol().sendPlay(target, track);
        sender.sendMessage(ChatColor.GREEN + "Soundtrack '" + id + "' started for " + target.getName() + ".");
        return true;
    }


    private boolean stop(CommandSender sender, String label, String[] args) throws IOException {
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /" + label + " stop <player|@a> <id|all>");
            return true;
        }

        String selector = args[1];
        String idRaw = args[2];
        // all is checked before requireId, so an ID literally named all can't be stopped on its
        // own.
        if ("all".equalsIgnoreCase(idRaw)) {
            if ("@a".equalsIgnoreCase(selector)) {
                List<ActiveSoundtrack> removedTracks = plugin.getStore().stopAllGlobals();
                int reached = 0;
                int packets = 0;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // reached counts modded players who got at least one packet; packets is tracks
                    // times modded players, e.g. 2 tracks and 3 modded players give 6 packets and
                    // 3 reached. With no removed tracks, reached stays 0.
                    if (!plugin.getProtocol().isModded(player)) continue;
                    int before = packets;
                    for (ActiveSoundtrack track : removedTracks) {
                        plugin.getProtocol().sendStop(player, track.name, track.fadeOutTicks);
                        packets++;
                    }
                    if (packets != before) reached++;
                }
                // Yellow signals that nothing was removed, green that at least one track was.
                sender.sendMessage((removedTracks.isEmpty() ? ChatColor.YELLOW : ChatColor.GREEN)
                        + "Stopped " + removedTracks.size() + " global soundtrack(s) for @a. Modded clients reached: " + reached + ". Packets sent: " + packets + ".");
                return true;
            }

            Player target = requireOnlinePlayer(selector);
            List<ActiveSoundtrack> removedTracks = plugin.getStore().stopAllPlayer(target.getUniqueId());
            plugin.getLogger().info("Stop all player: player=" + target.getName() + " uuid=" + target.getUniqueId() + " count=" + removedTracks.size());
            // Each stop packet uses the removed track's own fade-out ticks.
            if (plugin.getProtocol().isModded(target)) {
                for (ActiveSoundtrack track : removedTracks) {
                    plugin.getProtocol().sendStop(target, track.name, track.fadeOutTicks);
                }
            }
            sender.sendMessage((removedTracks.isEmpty() ? ChatColor.YELLOW : ChatColor.GREEN)
                    + "Stopped " + removedTracks.size() + " soundtrack(s) for " + target.getName() + ".");
            return true;
        }

        String id = requireId(idRaw);
        if ("@a".equalsIgnoreCase(selector)) {
            ActiveSoundtrack removed = plugin.getStore().stopGlobal(id);
            plugin.getLogger().info("Stop global: id=" + id + " removed=" + (removed != null));
            int sent = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (plugin.getProtocol().isModded(player)) {
                    // The stop packet is sent even when no global track had this ID, then with a
                    // fade of 0 ticks.
                    plugin.getProtocol().sendStop(player, id, removed == null ? 0 : removed.fadeOutTicks);
                    sent++;
                }
            }
            sender.sendMessage((removed != null ? ChatColor.GREEN : ChatColor.YELLOW)
                    + "Global soundtrack '" + id + "' stopped for @a. Modded clients reached: " + sent + ".");
            return true;
        }

        Player target = requireOnlinePlayer(selector);
        ActiveSoundtrack removed = plugin.getStore().stopPlayer(target.getUniqueId(), id);
        plugin.getLogger().info("Stop player: player=" + target.getName() + " uuid=" + target.getUniqueId() + " id=" + id + " removed=" + (removed != null));
        // As with @a, a stop is sent to a modded target whether or not the store held the ID,
        // using 0 fade ticks when it didn't.
        if (plugin.getProtocol().isModded(target)) plugin.getProtocol().sendStop(target, id, removed == null ? 0 : removed.fadeOutTicks);
        sender.sendMessage((removed != null ? ChatColor.GREEN : ChatColor.YELLOW) + "Soundtrack '" + id + "' stopped for " + target.getName() + ".");
        return true;
    }

    private boolean isAllowedSender(CommandSender sender) {
        // Any sender that isn't a Player, such as the console, passes; players must be op.
        return !(sender instanceof Player player) || player.isOp();
    }

    private void sendUsage(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.YELLOW + "Usage:");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " play <player|@a> <id> <sound> [volume fadeinTicks fadeoutTicks loop pitch]");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " stop <player|@a> <id|all>");
    }

    private Player requireOnlinePlayer(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("Player not found or offline: " + name);
        return player;
    }

    private String requireId(String value) {
        // Allows letters, digits, underscore, hyphen and dot, at least one character.
        if (!value.matches("[A-Za-z0-9_\\-.]+")) throw new IllegalArgumentException("Invalid ID: " + value);
        return value;
    }

    private String requireSound(String value) {
        // Requires a lowercase namespace:path key, e.g. minecraft:music.game; uppercase letters or
        // a missing colon are rejected.
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")) throw new IllegalArgumentException("Invalid sound ID: " + value);
        return value;
    }

    private int parseInt(String raw, int min, int max, String name) {
        try {
            int value = Integer.parseInt(raw);
            // Out-of-range values reuse NumberFormatException so malformed and out-of-range input
            // give the same message.
            if (value < min || value > max) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ".");
        }
    }

    private float parseFloat(String raw, float min, float max, String name) {
        try {
            float value = Float.parseFloat(raw);
            // The negated test also rejects NaN, which fails both comparisons.
            if (!(value >= min && value <= max)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ".");
        }
    }

    private boolean parseBoolean(String raw, String name) {
        if ("true".equalsIgnoreCase(raw)) return true;
        if ("false".equalsIgnoreCase(raw)) return false;
        throw new IllegalArgumentException(name + " must be true or false.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!isAllowedSender(sender)) return Collections.emptyList();

        // args.length includes the word being typed, so length 1 means the subcommand itself is
        // being completed.
        if (args.length == 1) return startsWith(args[0], List.of("play", "stop"));

        if (args.length == 2) return startsWith(args[1], targetSuggestions());

        // Any other subcommand in third position falls through to the empty list.
        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("play")) return startsWith(args[2], idSuggestions(args[1]));
            if (args[0].equalsIgnoreCase("stop")) return startsWith(args[2], stopIdSuggestions(args[1]));
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("play")) return startsWith(args[3], vanillaSounds());
        if (args.length == 5 && args[0].equalsIgnoreCase("play")) return startsWith(args[4], DEFAULT_VOLUMES);
        // Positions 6 and 7 are fade-in and fade-out ticks, both completed from the same defaults.
        if ((args.length == 6 || args.length == 7) && args[0].equalsIgnoreCase("play")) return startsWith(args[args.length - 1], DEFAULT_FADE_TICKS);
        if (args.length == 8 && args[0].equalsIgnoreCase("play")) return startsWith(args[7], BOOLEAN_VALUES);
        if (args.length == 9 && args[0].equalsIgnoreCase("play")) return startsWith(args[8], DEFAULT_PITCHES);

        return Collections.emptyList();
    }

    private Collection<String> targetSuggestions() {
        List<String> values = new ArrayList<>();
        values.add("@a");
        for (Player player : Bukkit.getOnlinePlayers()) values.add(player.getName());
        return values;
    }

    private Collection<String> idSuggestions(String selector) {
        // LinkedHashSet keeps the default IDs first and drops known IDs that repeat them.
        Set<String> ids = new LinkedHashSet<>(DEFAULT_IDS);
        ids.addAll(knownIdsFor(selector));
        return ids;
    }

    private Collection<String> stopIdSuggestions(String selector) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("all");
        ids.addAll(idSuggestions(selector));
        return ids;
    }

    private Collection<String> knownIdsFor(String selector) {
        if ("@a".equalsIgnoreCase(selector)) return plugin.getStore().globalNames();
        Player player = Bukkit.getPlayerExact(selector);
        // An unknown or offline name yields no known IDs, leaving only the defaults.
        return player == null ? List.of() : plugin.getStore().personalNames(player.getUniqueId());
    }

    private Collection<String> vanillaSounds() {
        if (vanillaSoundCache != null) return vanillaSoundCache;
        Set<String> sounds = new LinkedHashSet<>();

        // Reflection keeps this working across server versions with and without the sound registry.
        try {
            // Registry.SOUNDS is read reflectively; any failure, such as a missing class or field,
            // leaves the set empty and triggers the enum fallback below.
            Object registry = Class.forName("org.bukkit.Registry").getField("SOUNDS").get(null);
            if (registry instanceof Iterable<?> iterable) {
                for (Object sound : iterable) {
                    Object key = sound.getClass().getMethod("getKey").invoke(sound);
                    if (key != null) sounds.add(key.toString());
                }
            }
        } catch (Throwable ignored) {
        }

        if (sounds.isEmpty()) {
            // Each constant uses its own getKey when that exists and returns non-null.
            for (Sound sound : Sound.values()) {
                try {
                    Object key = sound.getClass().getMethod("getKey").invoke(sound);
                    if (key != null) {
                        sounds.add(key.toString());
                        continue;
                    }
                } catch (Throwable ignored) {
                }
                // Otherwise the key is derived from the constant name, e.g. AMBIENT_CAVE becomes
                // minecraft:ambient.cave.
                sounds.add("minecraft:" + sound.name().toLowerCase(Locale.ROOT).replace('_', '.'));
            }
        }

        // An empty result is cached too, so the lookup never runs again for this executor.
        vanillaSoundCache = new ArrayList<>(sounds);
        return vanillaSoundCache;
    }

    private List<String> startsWith(String prefix, Collection<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        // Matching ignores case but returns values in their original casing and source order,
        // stopping after 100 matches.
        int limit = 100;
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(value);
                if (--limit <= 0) break;
            }
        }
        return result;
    }
}
