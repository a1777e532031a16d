package com.alrerio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs AlreRio on the stand-in server with a temporary data folder, the way the console does. */
abstract class ServerTest {

    @TempDir
    Path plugins;
    Server server;

    /** Writes the bundled config.yml with a low BCrypt cost and the given path/value pairs. */
    void configure(Object... settings) throws Exception {
        File folder = Files.createDirectories(plugins.resolve("AlreRio")).toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                new File(ServerTest.class.getResource("/config.yml").toURI()));
        config.set("security.bcrypt-cost", 4);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(new File(folder, "config.yml"));
    }

    void start(Object... settings) throws Exception {
        configure(settings);
        boot();
    }

    /** Starts the server on the data folder as it is. */
    void boot() throws Exception {
        stop();
        server = new Server(plugins.toFile(), System.out);
        server.start();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    Player join(String name, String ip) throws Exception {
        return server.join(name, ip);
    }

    void cmd(Player player, String line) {
        server.dispatch(player, line);
    }

    /** Runs the main thread's tasks until a line containing the text is printed. */
    void await(String text) {
        assertTrue(server.getScheduler().runUntil(() -> printed(text), 10_000), "never printed: " + text);
    }

    /** Runs the main thread's tasks until the server is quiet, then checks the text was not printed. */
    void never(String text) {
        server.getScheduler().runUntil(server.getScheduler()::isQuiet, 10_000);
        assertFalse(printed(text), "printed: " + text);
    }

    boolean printed(String text) {
        return server.getOutput().stream().anyMatch(line -> line.contains(text));
    }

    /** Forgets what was printed so far. */
    void clear() {
        server.getScheduler().runUntil(server.getScheduler()::isQuiet, 10_000);
        server.getOutput().clear();
    }

    /** The player quits and joins again from the address, where the session does not hold, and is asked to log in. */
    Player rejoin(Player player, String ip) throws Exception {
        clear();
        server.disconnect(player);
        Player again = join(player.getName(), ip);
        await("[" + player.getName() + "] Please log in");
        return again;
    }

    /** Joins a new player and registers them with the password "secret1". */
    Player registered(String name, String ip) throws Exception {
        Player player = join(name, ip);
        await("[" + name + "] Please register");
        cmd(player, "/register secret1 secret1");
        await("[" + name + "] You are logged in.");
        return player;
    }
}
