// Stand-in of a Bukkit server, only to run the plug-in here; it is left out of the plug-in jar.
// It loads the plug-in named by plugin.yml, then takes console lines (see README.md): players join,
// quit, become operators, send plug-in messages, type commands and ask for completions.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface; this stub is a final class that also loads the plug-in and runs
 * console lines, which Bukkit's Server does not.
 */
public final class Server {
    private final Path pluginsFolder;
    private final PrintStream out;
    private final CommandSender console;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public Server(Path pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.console = out::println;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Server server = new Server(Path.of("plugins"), System.out);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.handle(line);
        server.stop();
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public void load() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            // Only command names are registered; aliases and permissions in plugin.yml are
            // ignored, unlike Bukkit, which honours them.
            for (Object label : map.keySet()) commands.put(label.toString().toLowerCase(Locale.ROOT), new PluginCommand(plugin));
        }
        plugin.init(this, name, pluginsFolder.resolve(name).toFile(), logger(name));
        pluginManager.enablePlugin(plugin);
    }

    public void stop() {
        if (plugin != null) pluginManager.disablePlugin(plugin);
    }

    /** Runs one console line, then the next tick's tasks. */
    public void handle(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(rest.trim());
                case "quit" -> quit(online(rest.trim()));
                case "op" -> player(rest.trim()).setOp(true);
                case "send" -> {
                    String[] parts = rest.trim().split(" ", 3);
                    byte[] message = HexFormat.of().parseHex(parts.length > 2 ? parts[2].replace(" ", "") : "");
                    messenger.dispatchIncomingMessage(online(parts[0]), parts[1], message);
                }
                case "as" -> {
                    String[] parts = rest.split(" ", 2);
                    dispatch(online(parts[0]), parts[1]);
                }
                case "tab" -> tab(rest);
                default -> dispatch(console, line);
            }
        } catch (RuntimeException ex) {
            out.println("Error: " + ex);
        }
        // One scheduler tick runs per console line, whatever time has passed, unlike a Bukkit
        // server, which ticks about twenty times a second.
        scheduler.tick();
    }

    /** The player of that name, online or not; one the server has not seen yet is created. */
    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
    }

    private void join(String name) {
        Player player = player(name);
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tab(String rest) {
        CommandSender sender = console;
        if (rest.startsWith("as ")) {
            String[] parts = rest.split(" ", 3);
            sender = online(parts[1]);
            rest = parts[2];
        }
        // A line ending in a space keeps an empty last word: the completions of the next word.
        String[] words = rest.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) out.println("Unknown command");
        else out.println(String.join(", ", command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    public void print(String text) {
        out.println(text);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
