// Stand-in of the Paper server (org.bukkit.Server): loads the plugin that plugin.yml on the class path
// names, keeps the world "world" and the online players, fires their events and prints each thing that
// a player or the console receives or undergoes.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print("[CONSOLE] " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Grants every permission, unlike Bukkit's console, which is denied a permission whose
            // default is false unless it is granted.
            return true;
        }
    };
    private JavaPlugin plugin;
    private volatile boolean running;

    /** The plugin's data folder will be pluginsFolder/NAME. */
    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
    }

    /** Loads the plugin that plugin.yml on the class path names, and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        running = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, settings) ->
                commands.put(name, new PluginCommand(name, settings == null ? null : (String) settings.get("usage"))));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, settings) ->
                permissionDefaults.put(node, settings.get("default")));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.setEnabled(true);
    }

    /** Disables the plugin (onDisable runs) and ends the main loop. */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        // A snapshot copy, unlike Bukkit, whose collection is an unmodifiable view of the online
        // players.
        return List.copyOf(players.values());
    }

    public Player getPlayer(String name) {
        // An exact, case-sensitive lookup, unlike Bukkit's getPlayer, which also matches the start
        // of an online name while ignoring case.
        return players.get(name);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** True for a permission whose plugin.yml default is true. */
    public boolean isDefaultPermission(String permission) {
        return Boolean.TRUE.equals(permissionDefaults.get(permission));
    }

    /** Every line printed so far. */
    public List<String> getOutput() {
        return output;
    }

    public void print(String line) {
        output.add(line);
        out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A player connects from the address and the join event fires. */
    public Player join(String name, String ip) throws UnknownHostException {
        Player player = new Player(this, name, new InetSocketAddress(InetAddress.getByName(ip), 25565),
                world.getSpawnLocation());
        players.put(name, player);
        print(name + " joined from " + ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves and the quit event fires. */
    public void disconnect(Player player) {
        if (players.remove(player.getName(), player)) {
            print(player.getName() + " left the game");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Fires the event of a player's action; prints the action, or that it was cancelled. */
    public boolean perform(Event event, Player player, String action) {
        pluginManager.callEvent(event);
        boolean cancelled = event instanceof Cancellable cancellable && cancellable.isCancelled();
        print((cancelled ? "Cancelled: " : "") + player.getName() + " " + action);
        return !cancelled;
    }

    public void chat(Player player, String text) {
        perform(new AsyncChatEvent(player, Component.text(text)), player, "chats: " + text);
    }

    public void move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        if (perform(new PlayerMoveEvent(player, from, to), player, "moves to " + to)) {
            player.setLocation(to);
        }
    }

    /** Runs "/name args" for a player (after PlayerCommandPreprocessEvent) or for the console. */
    public void dispatch(CommandSender sender, String line) {
        if (sender instanceof Player player && !perform(new PlayerCommandPreprocessEvent(player, line), player, line)) {
            return;
        }
        String[] words = line.substring(line.startsWith("/") ? 1 : 0).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null || !plugin.isEnabled()) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (!command.getExecutor().onCommand(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length)) && command.getUsage() != null) {
            // Sends the usage text as it is, unlike Bukkit, which replaces <command> in it with
            // the label used.
            sender.sendMessage(Component.text(command.getUsage()));
        }
    }

    /** Asks the command's TabCompleter for "/name args" and prints the answer. */
    public List<String> tabComplete(Player player, String line) {
        String[] words = line.substring(line.startsWith("/") ? 1 : 0).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(player, command, words[0],
                        Arrays.copyOfRange(words, 1, words.length));
        print("Tab " + player.getName() + " " + line + ": " + completions);
        return completions;
    }
}
