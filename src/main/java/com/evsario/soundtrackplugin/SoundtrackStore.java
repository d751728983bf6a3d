/*
 * Keeps the currently playing soundtracks, both global and per player, in memory and mirrors them
 * to a pretty-printed JSON file through Gson. Every public method is synchronized on the store.
 * Each change rewrites the whole file at once, and results are copies rather than the stored
 * tracks. load replaces the in-memory data with the sanitized file contents, or writes the current
 * data when the file does not exist. Replaying a name with the same sound keeps its playback
 * position by back-dating the new start time.
 */
package com.evsario.soundtrackplugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class SoundtrackStore
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Replaced wholesale by load; it stays non-null because a null parse result becomes a fresh
     * Data.
     */
    private Data data = new Data();

    public SoundtrackStore(Path file)
    {
        this.file = file;
    }

    public synchronized void load() throws IOException
    {
        Files.createDirectories(file.getParent());

        // A missing file is created from the current data, which is empty on first start.
        if (!Files.exists(file))
        {
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(file))
        {
            Data loaded = GSON.fromJson(reader, Data.class);
            // Gson returns null for an empty file; a parse error throws and leaves data as it was.
            data = loaded != null ? loaded.sanitize() : new Data();
        }
    }

    public synchronized void save() throws IOException
    {
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file))
        {
            // Sanitizing before writing also keeps broken entries out of the saved file.
            GSON.toJson(data.sanitize(), writer);
        }
    }

    public synchronized ActiveSoundtrack playGlobal(String name, String sound, float volume, int fadeIn, int fadeOut, boolean loop, float pitch) throws IOException
    {
        ActiveSoundtrack previous = data.globals.get(name);
        ActiveSoundtrack active = createContinuityTrack(previous, name, sound, volume, fadeIn, fadeOut, loop, pitch);
        data.globals.put(name, active);
        save();
        return active.copy();
    }

    public synchronized ActiveSoundtrack playPlayer(UUID uuid, String name, String sound, float volume, int fadeIn, int fadeOut, boolean loop, float pitch) throws IOException
    {
        // Per-player maps are keyed by the UUID string, the same form in which Data is serialized.
        Map<String, ActiveSoundtrack> personal = data.players.computeIfAbsent(uuid.toString(), ignored -> new LinkedHashMap<>());
        ActiveSoundtrack previous = personal.get(name);
        ActiveSoundtrack active = createContinuityTrack(previous, name, sound, volume, fadeIn, fadeOut, loop, pitch);
        personal.put(name, active);
        save();
        return active.copy();
    }

    public synchronized ActiveSoundtrack stopGlobal(String name) throws IOException
    {
        ActiveSoundtrack removed = data.globals.remove(name);
        // Stopping a name that isn't playing returns null and does not touch the file.
        if (removed != null)
            save();
        return removed == null ? null : removed.copy();
    }

    public synchronized ActiveSoundtrack stopPlayer(UUID uuid, String name) throws IOException
    {
        Map<String, ActiveSoundtrack> personal = data.players.get(uuid.toString());
        if (personal == null)
            return null;

        ActiveSoundtrack removed = personal.remove(name);
        // Empty player maps are removed so the file keeps only players who have tracks.
        if (personal.isEmpty())
            data.players.remove(uuid.toString());

        if (removed != null)
            save();

        return removed == null ? null : removed.copy();
    }

    public synchronized List<ActiveSoundtrack> stopAllGlobals() throws IOException
    {
        if (data.globals.isEmpty())
            return List.of();

        List<ActiveSoundtrack> removed = new ArrayList<>();
        for (ActiveSoundtrack active : data.globals.values())
            removed.add(active.copy());

        data.globals.clear();
        save();
        return removed;
    }

    public synchronized List<ActiveSoundtrack> stopAllPlayer(UUID uuid) throws IOException
    {
        Map<String, ActiveSoundtrack> removedMap = data.players.remove(uuid.toString());
        if (removedMap == null || removedMap.isEmpty())
            return List.of();

        List<ActiveSoundtrack> removed = new ArrayList<>();
        for (ActiveSoundtrack active : removedMap.values())
            removed.add(active.copy());

        save();
        return removed;
    }

    public synchronized List<ActiveSoundtrack> snapshotFor(Player player)
    {
        List<ActiveSoundtrack> result = new ArrayList<>();

        // Globals come first, then the player's own tracks, each in map iteration order; a name
        // present in both appears twice.
        for (ActiveSoundtrack active : data.globals.values())
            result.add(active.copy());

        Map<String, ActiveSoundtrack> personal = data.players.get(player.getUniqueId().toString());
        if (personal != null)
        {
            for (ActiveSoundtrack active : personal.values())
                result.add(active.copy());
        }

        return result;
    }

    public synchronized Collection<String> globalNames()
    {
        return new ArrayList<>(data.globals.keySet());
    }

    public synchronized Collection<String> personalNames(UUID uuid)
    {
        Map<String, ActiveSoundtrack> personal = data.players.get(uuid.toString());
        return personal == null ? List.of() : new ArrayList<>(personal.keySet());
    }

    private ActiveSoundtrack createContinuityTrack(
            ActiveSoundtrack previous,
            String name,
            String sound,
            float volume,
            int fadeIn,
            int fadeOut,
            boolean loop,
            float pitch
    )
    {
        long now = System.currentTimeMillis();
        long start = now;

        if (previous != null)
            previous.normalize();

        // Same sound replayed: shift the start so playback continues where it was
        if (previous != null && sound.equals(previous.sound))
        {
            // Example: 30 elapsed seconds at pitch 2.0 give a start 15000 ms before now. Pitch is
            // floored at 0.01, so a zero or negative pitch cannot divide by zero or flip the sign.
            float elapsedSeconds = previous.elapsedSeconds(now);
            start = now - (long) ((elapsedSeconds / Math.max(0.01F, pitch)) * 1000.0F);
        }

        // A different sound, or no previous track, starts fresh at now.
        return new ActiveSoundtrack(name, sound, start, fadeIn, fadeOut, loop, volume, pitch);
    }

    private static final class Data
    {
        /**
         * Gson fills these fields directly and may leave them null, which sanitize repairs.
         */
        Map<String, ActiveSoundtrack> globals = new LinkedHashMap<>();
        Map<String, Map<String, ActiveSoundtrack>> players = new LinkedHashMap<>();

        Data sanitize()
        {
            if (globals == null)
                globals = new LinkedHashMap<>();
            if (players == null)
                players = new LinkedHashMap<>();

            // Tracks without a sound are dropped; the rest are normalized in place.
            globals.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null || entry.getValue().sound == null);
            for (ActiveSoundtrack track : globals.values())
                track.normalize();

            players.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
            for (Map<String, ActiveSoundtrack> tracks : players.values())
            {
                tracks.entrySet().removeIf(entry -> entry.getKey() == null || entry.getValue() == null || entry.getValue().sound == null);
                for (ActiveSoundtrack track : tracks.values())
                    track.normalize();
            }

            return this;
        }
    }
}
