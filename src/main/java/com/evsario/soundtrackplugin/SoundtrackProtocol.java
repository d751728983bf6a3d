/*
 * Speaks a binary plugin-message protocol with a client mod that plays soundtracks. A client
 * announces itself with a hello that carries a protocol number, either on its own channel or as
 * packet 4 on a shared channel. The listener records the client's transport and protocol under its
 * UUID, then, on the main thread, sends an active status and a snapshot of its tracks from the
 * store. Later play, stop, status and snapshot sends look up that record and do nothing for
 * unknown players. Each send uses either a separate channel with no packet id or the single shared
 * channel with a leading VarInt id. PacketWriter encodes every body; PacketReader decodes only the
 * hello.
 */
package com.evsario.soundtrackplugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class SoundtrackProtocol implements PluginMessageListener
{
    public static final String CH_HELLO = "soundtrackplayer:hello";
    public static final String CH_PLUGIN = "soundtrackplayer:plugin";
    public static final String CH_PLAY = "soundtrackplayer:play";
    public static final String CH_STOP = "soundtrackplayer:stop";
    public static final String CH_SNAPSHOT = "soundtrackplayer:snapshot";
    public static final String CH_FORGE_MAIN = "soundtrackplayer:main";

    /**
     * Leading packet ids on the shared channel; the separate channels carry the same body with no
     * id in front.
     */
    private static final int FORGE_SNAPSHOT = 0;
    private static final int FORGE_PLAY = 1;
    private static final int FORGE_STOP = 2;
    private static final int FORGE_PLUGIN = 3;
    private static final int FORGE_HELLO = 4;

    private final SoundtrackplayerPlugin plugin;
    /**
     * Holds only players who sent a valid hello. It is emptied on unregister and per player by
     * forget, so a client must say hello again after reconnecting or a reload.
     */
    private final Map<UUID, ClientInfo> moddedPlayers = new HashMap<>();

    public SoundtrackProtocol(SoundtrackplayerPlugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Only the two hello-bearing channels are incoming; the rest are registered for sending only.
     */
    public void registerChannels()
    {
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.registerIncomingPluginChannel(plugin, CH_HELLO, this);
        messenger.registerIncomingPluginChannel(plugin, CH_FORGE_MAIN, this);
        messenger.registerOutgoingPluginChannel(plugin, CH_PLUGIN);
        messenger.registerOutgoingPluginChannel(plugin, CH_PLAY);
        messenger.registerOutgoingPluginChannel(plugin, CH_STOP);
        messenger.registerOutgoingPluginChannel(plugin, CH_SNAPSHOT);
        messenger.registerOutgoingPluginChannel(plugin, CH_FORGE_MAIN);
    }

    public void unregisterChannels()
    {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin);
        moddedPlayers.clear();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message)
    {
        // Both stay unset for any other channel, which the null check below turns into a silent
        // ignore.
        Transport transport = null;
        int protocol = -1;

        try
        {
            PacketReader reader = new PacketReader(message);

            if (CH_HELLO.equals(channel))
            {
                transport = Transport.FABRIC;
                protocol = reader.readVarInt();
            }
            else if (CH_FORGE_MAIN.equals(channel))
            {
                // On the shared channel the first VarInt is a packet id; anything but the hello id
                // is dropped without logging.
                int packetId = reader.readVarInt();
                if (packetId != FORGE_HELLO)
                    return;

                transport = Transport.FORGE;
                protocol = reader.readVarInt();
            }
        }
        catch (RuntimeException ex)
        {
            // Truncated data from PacketReader lands here, and the player is not recorded.
            plugin.getLogger().warning("Ignoring invalid SoundtrackPlayer hello from " + player.getName() + ": " + ex.getMessage());
            return;
        }

        if (transport == null)
            return;

        // A repeated hello overwrites the earlier transport and protocol.
        moddedPlayers.put(player.getUniqueId(), new ClientInfo(transport, protocol));
        plugin.getLogger().info("Detected SoundtrackPlayer mod client " + player.getName() + " via " + transport + " protocol=" + protocol);

        // Answer on the main thread once the client is known
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The task runs later, so the player may have quit and been forgotten in between; both
            // checks stop a send to a client that is gone.
            if (!player.isOnline() || !moddedPlayers.containsKey(player.getUniqueId()))
                return;

            // Status goes first, then the full track list read from the store at that moment.
            sendStatus(player, true);
            sendSnapshot(player, plugin.getStore().snapshotFor(player));
        });
    }

    public void forget(Player player)
    {
        moddedPlayers.remove(player.getUniqueId());
    }

    public boolean isModded(Player player)
    {
        return moddedPlayers.containsKey(player.getUniqueId());
    }

    public void sendStatus(Player player, boolean active)
    {
        ClientInfo client = moddedPlayers.get(player.getUniqueId());
        if (client == null)
            return;

        if (client.transport == Transport.FORGE)
        {
            send(player, CH_FORGE_MAIN, out -> {
                out.writeVarInt(FORGE_PLUGIN);
                out.writeBoolean(active);
            });
        }
        else
        {
            send(player, CH_PLUGIN, out -> out.writeBoolean(active));
        }
    }

    public void sendPlay(Player player, ActiveSoundtrack track)
    {
        ClientInfo client = moddedPlayers.get(player.getUniqueId());
        if (client == null)
            return;

        if (client.transport == Transport.FORGE)
        {
            send(player, CH_FORGE_MAIN, out -> {
                out.writeVarInt(FORGE_PLAY);
                // The protocol number stored from the hello decides how fades are encoded inside
                // the track.
                out.writeTrack(track, client.protocol);
            });
        }
        else
        {
            send(player, CH_PLAY, out -> out.writeTrack(track, client.protocol));
        }
    }

    public void sendStop(Player player, String name, int fadeOutTicks)
    {
        ClientInfo client = moddedPlayers.get(player.getUniqueId());
        if (client == null)
            return;

        if (client.transport == Transport.FORGE)
        {
            send(player, CH_FORGE_MAIN, out -> {
                out.writeVarInt(FORGE_STOP);
                out.writeUtf(name);
                out.writeFadeTicks(fadeOutTicks, client.protocol);
            });
        }
        else
        {
            send(player, CH_STOP, out -> {
                out.writeUtf(name);
                out.writeFadeTicks(fadeOutTicks, client.protocol);
            });
        }
    }

    public void sendSnapshot(Player player, List<ActiveSoundtrack> tracks)
    {
        ClientInfo client = moddedPlayers.get(player.getUniqueId());
        if (client == null)
            return;

        // Captured once, so the snapshot carries a single server clock reading that each track's
        // start can be compared against; the store also sets starts from System.currentTimeMillis.
        long now = System.currentTimeMillis();

        if (client.transport == Transport.FORGE)
        {
            send(player, CH_FORGE_MAIN, out -> {
                out.writeVarInt(FORGE_SNAPSHOT);
                out.writeSnapshot(tracks, now, client.protocol);
            });
        }
        else
        {
            send(player, CH_SNAPSHOT, out -> out.writeSnapshot(tracks, now, client.protocol));
        }
    }

    @FunctionalInterface
    private interface PacketConsumer
    {
        void accept(PacketWriter writer);
    }

    /**
     * Builds the whole body in memory before sending, so an exception while encoding sends
     * nothing. Any RuntimeException, including the IllegalStateException wraps from the writers,
     * is logged and swallowed rather than reaching the caller.
     */
    private void send(Player player, String channel, PacketConsumer consumer)
    {
        try
        {
            PacketWriter writer = new PacketWriter();
            consumer.accept(writer);
            player.sendPluginMessage(plugin, channel, writer.toByteArray());
        }
        catch (RuntimeException ex)
        {
            plugin.getLogger().warning("Could not send soundtrack packet to " + player.getName() + " on " + channel + ": " + ex.getMessage());
        }
    }

    private enum Transport
    {
        FABRIC,
        FORGE
    }

    /**
     * Protocol is the number from the hello, used by writeFadeTicks to choose the fade encoding.
     */
    private record ClientInfo(Transport transport, int protocol)
    {
    }

    private static final class PacketWriter
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Writes through out and direct writes to bytes interleave in call order, because
         * DataOutputStream passes its bytes straight on to the array stream.
         */
        private final DataOutputStream out = new DataOutputStream(bytes);

        void writeTrack(ActiveSoundtrack track, int protocol)
        {
            // Calls normalize on the passed object itself before reading its fields. The field
            // order below is the wire order: name, sound, start as a VarLong, fade in, fade out,
            // loop flag, then volume and pitch as 4-byte big-endian floats.
            track.normalize();
            writeUtf(track.name);
            writeUtf(track.sound);
            writeVarLong(track.start);
            writeFadeTicks(track.fadeInTicks, protocol);
            writeFadeTicks(track.fadeOutTicks, protocol);
            writeBoolean(track.loop);
            writeFloat(track.volume);
            writeFloat(track.pitch);
        }

        void writeSnapshot(List<ActiveSoundtrack> tracks, long serverNowEpochMs, int protocol)
        {
            // The body is the server time, a VarInt count, then each track in list order; an empty
            // list sends just the time and a zero count.
            writeVarLong(serverNowEpochMs);
            writeVarInt(tracks.size());
            for (ActiveSoundtrack track : tracks)
                writeTrack(track, protocol);
        }

        // Protocol 2+ sends fade length in ticks, older clients only a flag
        void writeFadeTicks(int fadeTicks, int protocol)
        {
            // For -5 ticks, protocol 2 sends VarInt 0 and protocol 1 sends false; 40 ticks gives
            // VarInt 40 or true.
            if (protocol >= 2)
                writeVarInt(Math.max(0, fadeTicks));
            else
                writeBoolean(fadeTicks > 0);
        }

        void writeUtf(String value)
        {
            // The length prefix counts UTF-8 bytes, not chars: "é" is one char but two bytes, so
            // its prefix is 2.
            byte[] raw = value.getBytes(StandardCharsets.UTF_8);
            writeVarInt(raw.length);
            try
            {
                out.write(raw);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        void writeVarInt(int value)
        {
            // Seven bits per byte, low group first, with the high bit set while more bytes follow:
            // 300 becomes 0xAC then 0x02. The unsigned shift makes a negative value end after five
            // bytes instead of looping forever.
            while ((value & 0xFFFFFF80) != 0)
            {
                writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            writeByte(value);
        }

        void writeVarLong(long value)
        {
            // Same scheme for longs; an epoch-millisecond time of today's size needs six bytes.
            while ((value & 0xFFFFFFFFFFFFFF80L) != 0L)
            {
                writeByte(((int) value & 0x7F) | 0x80);
                value >>>= 7;
            }
            writeByte((int) value);
        }

        void writeBoolean(boolean value)
        {
            writeByte(value ? 1 : 0);
        }

        void writeFloat(float value)
        {
            try
            {
                out.writeFloat(value);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        private void writeByte(int value)
        {
            // Keeps only the low eight bits, so the 0x80-flagged values from the VarInt loops each
            // become one byte.
            bytes.write(value & 0xFF);
        }

        byte[] toByteArray()
        {
            return bytes.toByteArray();
        }
    }

    private static final class PacketReader
    {
        private final byte[] data;
        /**
         * Advances past each byte read; hello parsing reads nothing but VarInts.
         */
        private int index;

        PacketReader(byte[] data)
        {
            this.data = data;
        }

        int readVarInt()
        {
            int value = 0;
            int position = 0;
            byte currentByte;
            do
            {
                currentByte = readByte();
                // Each byte's seven low bits are placed above those already read; the loop stops
                // at the first byte without the high bit.
                value |= (currentByte & 127) << position;
                position += 7;
                if (position >= 32)
                    throw new IllegalArgumentException("VarInt too big");
            }
            while ((currentByte & 128) != 0);
            return value;
        }

        private byte readByte()
        {
            // Running off the end throws, which the hello handler catches and logs.
            if (index >= data.length)
                throw new IllegalArgumentException("unexpected end of packet");
            return data[index++];
        }
    }
}
