// Stand-in of the Paper server's console: starts the stand-in server with the plugin found on the class
// path (data folder run/plugins/NAME under the working directory), then reads one action a line from
// standard input. A line is read once the server has gone quiet after the one before.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.scheduler.BukkitScheduler;

public final class ConsoleServer {

    private ConsoleServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run/plugins"), System.out);
        BukkitScheduler scheduler = server.getScheduler();
        server.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                    String action = line;
                    scheduler.runTask(null, () -> perform(server, action));
                    scheduler.awaitQuiet();
                }
            } catch (IOException exception) {
                server.print("Console closed: " + exception.getMessage());
            }
            scheduler.runTask(null, server::stop);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (server.isRunning()) {
            scheduler.runNext(100);
        }
    }

    /** join NAME IP, quit NAME, op NAME, cmd NAME /command, chat NAME text, move NAME X Y Z, tab NAME /command,
     * interact NAME, break NAME, place NAME, drop NAME, or /command for the console. */
    private static void perform(Server server, String line) {
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatch(server.getConsoleSender(), line);
            return;
        }
        String[] words = line.split(" ", 3);
        try {
            if (words[0].equals("join")) {
                server.join(words[1], words[2]);
                return;
            }
            Player player = server.getPlayer(words[1]);
            if (player == null) {
                server.print("No player named " + words[1] + " is online");
                return;
            }
            switch (words[0]) {
                case "quit" -> server.disconnect(player);
                case "op" -> player.setOp(true);
                case "cmd" -> server.dispatch(player, words[2]);
                case "chat" -> server.chat(player, words[2]);
                case "move" -> {
                    String[] xyz = words[2].split(" ");
                    server.move(player, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                }
                case "tab" -> server.tabComplete(player, words[2]);
                case "interact" -> server.perform(new PlayerInteractEvent(player), player, "interacts");
                case "break" -> server.perform(new BlockBreakEvent(player), player, "breaks a block");
                case "place" -> server.perform(new BlockPlaceEvent(player), player, "places a block");
                case "drop" -> server.perform(new PlayerDropItemEvent(player), player, "drops an item");
                default -> server.print("Unknown action: " + line);
            }
        } catch (Exception exception) {
            server.print("Could not run '" + line + "': " + exception);
        }
    }
}
