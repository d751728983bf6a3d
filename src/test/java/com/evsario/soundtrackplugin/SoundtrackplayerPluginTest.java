/*
 * Tests the plug-in end to end on the stub server. Each test sends console lines to that server:
 * joins, hex plug-in messages, commands and completion requests. It then checks the printed text,
 * the packets sent to players and the soundtracks.json left in a temporary plugins folder. start()
 * must run before run(), and every run() returns only what was printed since the previous call.
 * Players announce themselves either with soundtrackplayer:hello or with soundtrackplayer:main,
 * and decode() reads each of the two packet layouts.
 */
package com.evsario.soundtrackplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the stand-in server loads it, through console lines, and reads what it shows. */
class SoundtrackplayerPluginTest {
    /**
     * The UUID the stub Player gives the name Bob, which is the key of his entry under "players"
     * in the stored JSON.
     */
    private static final String BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8)).toString();

    /**
     * JUnit supplies a fresh directory for each test, so no test sees another's soundtracks.json;
     * the plug-in's data folder is the SoundtrackplayerPlugin folder inside it.
     */
    @TempDir
    Path plugins;
    /**
     * Collects everything the server, its logger and its players print; the PrintStream flushes on
     * each println, so run() sees each line at once.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    private Path file() {
        return plugins.resolve("SoundtrackplayerPlugin/soundtracks.json");
    }

    /**
     * Each call builds a new Server, which also replaces the one Bukkit's static methods use; one
     * test starts a second server after the first failed.
     */
    private String start() throws Exception {
        server = new Server(plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load();
        return run();
    }

    /**
     * Server.handle ticks the scheduler after every line, so tasks the plug-in schedules have run
     * before the output is read; reset() makes the next call return only new text, and run() with
     * no lines just drains what start() printed.
     */
    private String run(String... lines) {
        for (String line : lines) server.handle(line);
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return printed;
    }

    /**
     * Reads the file anew on each call, so it shows what the plug-in last wrote, or what a test
     * wrote by hand.
     */
    private JsonObject json() throws Exception {
        return JsonParser.parseString(Files.readString(file())).getAsJsonObject();
    }

    /**
     * Decodes the first packet printed for target ("Alice <- channel"): v a varint or varlong, s a
     * string, b a boolean, f a float. The whole packet must be read.
     */
    private static List<Object> decode(String printed, String target, String layout) {
        // Only the first packet for the target is read; \p{XDigit}* also matches an empty packet.
        Matcher matcher = Pattern.compile("\\[" + Pattern.quote(target) + "\\] (\\p{XDigit}*)").matcher(printed);
        assertTrue(matcher.find(), "no packet for " + target + " in " + printed);
        ByteBuffer in = ByteBuffer.wrap(HexFormat.of().parseHex(matcher.group(1)));
        List<Object> values = new ArrayList<>();
        for (char type : layout.toCharArray()) {
            long number = 0;
            // For v and s, next starts at 0x80 so at least one byte is read; for b and f the loop
            // reads nothing and number stays 0. Each byte adds its low 7 bits, and a set high bit
            // asks for another; bytes 96 01 give 0x16 + (1 << 7) = 150.
            for (int shift = 0, next = type == 'v' || type == 's' ? 0x80 : 0; (next & 0x80) != 0; shift += 7) {
                next = in.get();
                number |= (long) (next & 0x7F) << shift;
            }
            // An s uses the varint it just read as the UTF-8 byte length; f reads a big-endian
            // float, ByteBuffer's default; any non-zero byte makes b true.
            values.add(switch (type) {
                case 'b' -> in.get() != 0;
                case 'f' -> in.getFloat();
                case 's' -> {
                    byte[] raw = new byte[(int) number];
                    in.get(raw);
                    yield new String(raw, StandardCharsets.UTF_8);
                }
                default -> number;
            });
        }
        // Fails when the layout is shorter than the packet, so each layout string must describe
        // every field.
        assertFalse(in.hasRemaining(), "bytes left in the packet for " + target);
        return values;
    }

    private static void assertNear(long expected, Object actual) {
        // Timestamps only need to fall within a second of the expected time; the cast needs a
        // value decoded from a v slot.
        assertTrue(Math.abs(expected - (Long) actual) < 1000, actual + " is not near " + expected);
    }

    @Test
    void startCreatesTheStoreAndStopSavesIt() throws Exception {
        assertTrue(start().contains("[INFO] [SoundtrackplayerPlugin] SoundtrackplayerPLUGIN enabled."));
        assertEquals("{\"globals\":{},\"players\":{}}", json().toString());

        run("soundtrackplugin play @a 1 minecraft:music.game");
        // With the file deleted, only a save made by stop() can bring it back, so this checks that
        // stopping writes the store.
        Files.delete(file());
        server.stop();
        assertEquals("minecraft:music.game", json().getAsJsonObject("globals").getAsJsonObject("1").get("sound").getAsString());
    }

    @Test
    void aStoreThatCannotBeLoadedDisablesThePlugin() throws Exception {
        // A plain file where the data folder should be keeps the store from loading; PluginCommand
        // then answers every command with the disabled message.
        Files.writeString(plugins.resolve("SoundtrackplayerPlugin"), "");

        String printed = start();
        assertTrue(printed.contains("[SEVERE] [SoundtrackplayerPlugin] Could not load soundtracks.json"), printed);
        assertFalse(printed.contains("enabled."));
        assertTrue(run("soundtrackplugin play @a 1 minecraft:music.game").contains("plugin is disabled"));

        // The JSON ends on a comma and is not valid; after the failed start and the stop it must
        // remain exactly as written.
        String malformed = "{\"globals\":{\"1\":{\"name\":\"1\",\"sound\":\"minecraft:music.game\"}},";
        Files.delete(plugins.resolve("SoundtrackplayerPlugin"));
        Files.createDirectories(file().getParent());
        Files.writeString(file(), malformed);
        assertTrue(start().contains("[SEVERE] [SoundtrackplayerPlugin] Could not load soundtracks.json"));
        server.stop();
        assertEquals(malformed, Files.readString(file()));
    }

    @Test
    void playSendsToModdedClientsAndStoresTheTrack() throws Exception {
        start();
        // Carol sends no message, so she counts as unmodded and gets no packet; Alice and Bob each
        // register over a different channel.
        run("join Alice", "join Bob", "join Carol", "send Alice soundtrackplayer:hello 02", "send Bob soundtrackplayer:main 0401");

        // Arguments are volume 75, fade-in 20, fade-out 40, loop true and pitch 1.5; both packets
        // carry the volume as 75 / 100 = 0.75F.
        String printed = run("soundtrackplugin play @a 1 minecraft:music.game 75 20 40 true 1.5");
        long now = System.currentTimeMillis();
        assertTrue(printed.contains("\u00A7aGlobal soundtrack '1' started for @a. Modded clients reached: 2."), printed);
        assertFalse(printed.contains("[Carol"));
        // The fields are id, sound, start time, fade-in, fade-out, loop, volume and pitch;
        // remove(2) takes out the start time, which is compared against the clock.
        List<Object> fabric = decode(printed, "Alice <- soundtrackplayer:play", "ssvvvbff");
        assertNear(now, fabric.remove(2));
        assertEquals(List.of("1", "minecraft:music.game", 20L, 40L, true, 0.75F, 1.5F), fabric);
        // This layout opens with a varint and puts the start time at index 3, before three
        // booleans.
        List<Object> forge = decode(printed, "Bob <- soundtrackplayer:main", "vssvbbbff");
        assertNear(now, forge.remove(3));
        assertEquals(List.of(1L, "1", "minecraft:music.game", true, true, true, 0.75F, 1.5F), forge);

        // A track for one player prints no reach count, reaches only Bob and is stored under his
        // UUID.
        printed = run("soundtrackplugin play Bob 2 minecraft:music.creative");
        assertTrue(printed.contains("\u00A7aSoundtrack '2' started for Bob."), printed);
        assertFalse(printed.contains("[Alice <-"));
        assertEquals("minecraft:music.creative", decode(printed, "Bob <- soundtrackplayer:main", "vssvbbbff").get(2));
        assertEquals("minecraft:music.creative", json().getAsJsonObject("players").getAsJsonObject(BOB).getAsJsonObject("2").get("sound").getAsString());
    }

    @Test
    void stopRemovesTracksAndTellsModdedClients() throws Exception {
        start();
        run("join Alice", "join Bob", "send Alice soundtrackplayer:hello 02", "send Bob soundtrackplayer:main 0401",
                "soundtrackplugin play @a 1 minecraft:music.game 100 0 40", "soundtrackplugin play Bob 2 minecraft:music.end");

        String printed = run("soundtrackplugin stop @a 1");
        assertTrue(printed.contains("\u00A7aGlobal soundtrack '1' stopped for @a. Modded clients reached: 2."), printed);
        // The stop packet carries the id and 40, the fade-out the track was played with.
        assertEquals(List.of("1", 40L), decode(printed, "Alice <- soundtrackplayer:stop", "sv"));
        // The boolean is true for this global track and false for Bob's own track below.
        assertEquals(List.of(2L, "1", true), decode(printed, "Bob <- soundtrackplayer:main", "vsb"));

        printed = run("soundtrackplugin stop Bob all");
        assertTrue(printed.contains("\u00A7aStopped 1 soundtrack(s) for Bob."), printed);
        assertEquals(List.of(2L, "2", false), decode(printed, "Bob <- soundtrackplayer:main", "vsb"));
        // Both stops removed their tracks, so the store is back to empty.
        assertEquals("{\"globals\":{},\"players\":{}}", json().toString());

        // When nothing was stopped, the message uses yellow (§e) instead of green (§a).
        assertTrue(run("soundtrackplugin stop Bob all").contains("\u00A7eStopped 0 soundtrack(s) for Bob."));
        assertTrue(run("soundtrackplugin stop @a all").contains("\u00A7eStopped 0 global soundtrack(s) for @a. Modded clients reached: 0. Packets sent: 0."));
    }

    @Test
    void completesEveryArgument() throws Exception {
        start();
        run("join Alice", "soundtrackplugin play Alice 7 minecraft:music.end");

        // Each tab line prints one comma-joined line, so lines() pairs the results with the
        // requests in order. Ids list the defaults 1 to 3 plus Alice's stored 7 for her target,
        // but not for @a, which has no stored globals. The prefix minecraft:music.e keeps only the
        // key derived from MUSIC_END. Alice is not an operator, so she gets an empty line.
        assertEquals(List.of("play, stop", "@a, Alice", "1, 2, 3, 7", "all, 1, 2, 3", "minecraft:music.end",
                "100, 75, 50, 25", "0, 20, 40, 60, 100", "0, 20, 40, 60, 100", "true, false", "1.0, 0.5, 1.5, 2.0", ""),
                run("tab soundtrackplugin ", "tab soundtrackplugin play ", "tab soundtrackplugin play Alice ",
                        "tab soundtrackplugin stop @a ", "tab soundtrackplugin play @a 1 minecraft:music.e",
                        "tab soundtrackplugin play @a 1 x ", "tab soundtrackplugin play @a 1 x 1 ",
                        "tab soundtrackplugin play @a 1 x 1 2 ", "tab soundtrackplugin play @a 1 x 1 2 3 ",
                        "tab soundtrackplugin play @a 1 x 1 2 3 t ", "tab as Alice soundtrackplugin ").lines().toList());
    }

    @Test
    void helloIsAnsweredWithStatusThenSnapshot() throws Exception {
        start();
        run("join Alice", "join Bob", "soundtrackplugin play @a 1 minecraft:music.game 50 20 0 true 2.0",
                "soundtrackplugin play Bob 2 minecraft:music.end");

        // The status reply must come before the snapshot, at index 1 and 2 of the printed lines.
        String[] lines = run("send Alice soundtrackplayer:hello 02").split("\n");
        long now = System.currentTimeMillis();
        assertEquals("[Alice <- soundtrackplayer:plugin] 01", lines[1]);
        // Bob's own track is not in Alice's snapshot. After remove(0) takes the first time, the
        // track's start time shifts from index 4 to 3.
        List<Object> fabric = decode(lines[2], "Alice <- soundtrackplayer:snapshot", "vvssvvvbff");
        assertNear(now, fabric.remove(0));
        assertNear(now, fabric.remove(3));
        assertEquals(List.of(1L, "1", "minecraft:music.game", 20L, 0L, true, 0.5F, 2.0F), fabric);

        lines = run("send Bob soundtrackplayer:main 0401").split("\n");
        assertEquals("[Bob <- soundtrackplayer:main] 0301", lines[1]);
        // Slots 1 and 5 hold times and are skipped; the second track starts at index 11 with id
        // "2".
        List<Object> forge = decode(lines[2], "Bob <- soundtrackplayer:main", "vvvssvbbbffssvbbbff");
        assertEquals(List.of(0L, 2L, "1", "minecraft:music.game"), List.of(forge.get(0), forge.get(2), forge.get(3), forge.get(4)));
        assertEquals(List.of(true, false, true, 0.5F, 2.0F, "2", "minecraft:music.end"), forge.subList(6, 13));
    }

    @Test
    void badHellosAreIgnoredAndQuittingForgetsTheClient() throws Exception {
        start();
        run("join Alice");

        // Each malformed hello or main message is expected to produce only a warning, and no
        // packet.
        String printed = run("send Alice soundtrackplayer:hello", "send Alice soundtrackplayer:hello ffffffff0f",
                "send Alice soundtrackplayer:main 04", "send Alice soundtrackplayer:main 0502");
        assertTrue(printed.contains("[WARNING] [SoundtrackplayerPlugin] Ignoring invalid SoundtrackPlayer hello from Alice: unexpected end of packet"), printed);
        assertTrue(printed.contains("from Alice: VarInt too big"), printed);
        assertFalse(printed.contains("<-"), printed);

        // The hello before quitting must be forgotten on rejoin, so Alice no longer counts as
        // modded.
        run("send Alice soundtrackplayer:hello 02", "quit Alice", "join Alice");
        assertTrue(run("soundtrackplugin play @a 1 minecraft:music.game").contains("Modded clients reached: 0."));
    }

    @Test
    void editsToTheDataFileAreReadOnJoin() throws Exception {
        start();
        // The file is changed while the plug-in runs and must be re-read on the next join. Track b
        // has no sound and is expected to be left out, so the snapshot holds one track.
        Files.writeString(file(), "{\"globals\":{\"a\":{\"name\":\"a\",\"sound\":\"minecraft:music.game\",\"start\":5,"
                + "\"fadeIn\":true,\"fadeOut\":7,\"volume\":1.0,\"pitch\":1.0},\"b\":{\"name\":\"b\"}}}");
        run("join Alice");

        List<Object> snapshot = decode(run("send Alice soundtrackplayer:hello 02"), "Alice <- soundtrackplayer:snapshot", "vvssvvvbff");
        // subList(1, 10) skips the server time. A fadeIn of true is read as 50 ticks, and the
        // missing loop as false.
        assertEquals(List.of(1L, "a", "minecraft:music.game", 5L, 50L, 7L, false, 1.0F, 1.0F), snapshot.subList(1, 10));

        run("soundtrackplugin play @a c minecraft:music.end");
        JsonObject globals = json().getAsJsonObject("globals");
        // b is dropped on rewrite, and the new c follows a.
        assertEquals(List.of("a", "c"), List.copyOf(globals.keySet()));
        // Saving rewrites the hand-edited fields under the names the plug-in writes itself.
        assertEquals("{\"name\":\"a\",\"sound\":\"minecraft:music.game\",\"start\":5,\"fadeInTicks\":50,\"fadeOutTicks\":7,"
                + "\"loop\":false,\"volume\":1.0,\"pitch\":1.0}", globals.get("a").toString());

        // An empty file counts as an empty store: the snapshot holds just the time and a zero
        // count.
        Files.writeString(file(), "");
        run("join Bob");
        assertEquals(0L, decode(run("send Bob soundtrackplayer:hello 02"), "Bob <- soundtrackplayer:snapshot", "vv").get(1));

        Files.writeString(file(), "{");
        assertTrue(run("join Carol").contains("[WARNING] [SoundtrackplayerPlugin] Could not reload soundtracks.json on player join"));
    }

    @Test
    void replayingTheSameSoundKeepsItsPosition() throws Exception {
        start();
        run("soundtrackplugin play @a 1 minecraft:music.game");
        JsonObject data = json();
        // Moves track 1's start ten seconds into the past; the join below makes the plug-in
        // re-read it.
        data.getAsJsonObject("globals").getAsJsonObject("1").addProperty("start", System.currentTimeMillis() - 10_000);
        Files.writeString(file(), data.toString());
        run("join Alice");

        // Ten seconds in at pitch 1; at pitch 2 the same position is five seconds of playback.
        run("soundtrackplugin play @a 1 minecraft:music.game 100 0 0 false 2.0");
        assertNear(System.currentTimeMillis() - 5_000, json().getAsJsonObject("globals").getAsJsonObject("1").get("start").getAsLong());
        // A different sound restarts the track, so its start is about now.
        run("soundtrackplugin play @a 1 minecraft:music.end");
        assertNear(System.currentTimeMillis(), json().getAsJsonObject("globals").getAsJsonObject("1").get("start").getAsLong());
    }

    @Test
    void refusedAndInvalidCommandsStoreNothing() throws Exception {
        start();
        run("join Bob");
        String usage = "\u00A7eUsage:\n\u00A7e/soundtrackplugin play <player|@a> <id> <sound> [volume fadeinTicks fadeoutTicks loop pitch]\n"
                + "\u00A7e/soundtrackplugin stop <player|@a> <id|all>\n";

        // Bob's refusal carries a "[Bob]" prefix because Player.sendMessage adds one, while
        // console replies print bare. A bare command and an unknown subcommand each print the
        // usage, so it appears twice. Both a non-number and a negative value give the range
        // message. "quit Bob" prints nothing, and the last play names a player who has gone
        // offline.
        assertEquals("[Bob] \u00A7cOnly OP players and the server console can use this command.\n" + usage + usage
                + "\u00A7cInvalid ID: b@d\n\u00A7cInvalid sound ID: Minecraft:music\n\u00A7cvolume must be between 0 and 100.\n"
                + "\u00A7cfadeinTicks must be between 0 and 2147483647.\n\u00A7cfadeoutTicks must be between 0 and 2147483647.\n"
                + "\u00A7cloop must be true or false.\n\u00A7cpitch must be between 0.5 and 2.0.\n\u00A7cPlayer not found or offline: Bob\n",
                run("as Bob soundtrackplugin play @a 1 minecraft:music.game", "soundtrackplugin", "soundtrackplugin dance",
                        "soundtrackplugin play @a b@d minecraft:music.game", "soundtrackplugin play @a 1 Minecraft:music",
                        "soundtrackplugin play @a 1 minecraft:music.game 101", "soundtrackplugin play @a 1 minecraft:music.game 100 x",
                        "soundtrackplugin play @a 1 minecraft:music.game 100 0 -1", "soundtrackplugin play @a 1 minecraft:music.game 100 0 0 yes",
                        "soundtrackplugin play @a 1 minecraft:music.game 100 0 0 true 2.5", "quit Bob",
                        "soundtrackplugin play Bob 1 minecraft:music.game"));
        // None of the refused or invalid commands changed the store.
        assertEquals("{\"globals\":{},\"players\":{}}", json().toString());
    }
}
