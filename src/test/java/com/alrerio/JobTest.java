/*
 * These integration tests, one per user-facing job, cover startup, resuming a session, /register,
 * /login with its attempt limit, two-factor setup, login and removal, /2fa tab completion and
 * /setlocation. Each drives the plugin on the test server through ServerTest's helpers and checks
 * the printed lines. Where an effect shows only in storage or in config.yml, the test reads or
 * writes those files directly.
 */
package com.alrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrerio.security.SecurityUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** One test a job of the commands and the join flow. */
class JobTest extends ServerTest {

    @Test
    void startWritesFilesRegistersCommandsAndGreetsPlayersAlreadyOnline() throws Exception {
        // Built by hand without configure, so the plugin must write its own config.yml and
        // messages.yml, and Early, who is online before enable, must still be greeted.
        server = new Server(plugins.toFile(), System.out);
        join("Early", "10.1.2.3");
        server.start();
        await("[Early] Please register");
        assertTrue(new File(plugins.toFile(), "AlreRio/config.yml").exists());
        assertTrue(new File(plugins.toFile(), "AlreRio/messages.yml").exists());
        // Each command in plugin.yml needs an executor set on enable; the name is passed as the
        // failure message.
        for (String name : List.of("register", "login", "2fa", "setlocation")) {
            assertNotNull(server.getPluginCommand(name).getExecutor(), name);
        }
    }

    @Test
    void sessionIsResumedOnlyFromTheSameAddressWithinTheTimeout() throws Exception {
        // x and y are moved so that the teleport line proves the configured location is used; z
        // keeps its value from the bundled config.
        start("login-location.x", 5.0, "login-location.y", 70.0);
        Player alice = join("Alice", "10.1.2.3");
        await("Alice teleported to world 5.0 70.0 0.0");
        await("[Alice] Please register");
        cmd(alice, "/register secret1 secret1");
        await("[Alice] You are logged in.");

        server.disconnect(alice);
        // The same address as the stored session, so no login is needed.
        alice = join("Alice", "10.1.2.3");
        await("[Alice] Welcome back! Your session was resumed.");

        // A different address: rejoin waits for the log-in prompt, which shows the session was not
        // resumed.
        alice = rejoin(alice, "10.9.9.9");
        cmd(alice, "/login secret1");
        await("[Alice] You are logged in.");

        // A session older than session.timeout-minutes (30) is not resumed.
        clear();
        server.disconnect(alice);
        // Ages every session row directly in the plugin's SQLite file, bypassing the plugin.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:sqlite:" + plugins.resolve("AlreRio/database.db"));
                PreparedStatement statement = connection.prepareStatement(
                        "UPDATE alrerio_sessions SET login_time = ?")) {
            // 31 × 60 000 ms before now puts the login one minute past the timeout.
            statement.setLong(1, System.currentTimeMillis() - 31 * 60_000L);
            statement.executeUpdate();
        }
        join("Alice", "10.9.9.9");
        await("[Alice] Please log in");
    }

    @Test
    void register() throws Exception {
        start();
        Player alice = join("Alice", "10.1.2.3");
        await("[Alice] Please register");
        // Three invalid forms, each refused with its own message: a single password, a pair that
        // does not match, and a 3-character password below the minimum of 6.
        cmd(alice, "/register secret1");
        await("[Alice] Usage: /register <password> <password>");
        cmd(alice, "/register secret1 secret2");
        await("[Alice] The passwords don't match.");
        cmd(alice, "/register abc abc");
        await("[Alice] The password needs at least 6 characters.");
        cmd(alice, "/register secret1 secret1");
        await("[Alice] You are logged in.");
        // After registering, the player is sent to the default login location 0, 64, 0.
        await("Alice teleported to world 0.0 64.0 0.0");

        alice = rejoin(alice, "10.9.9.9");
        // The account already exists, so registering again from a new address is refused.
        cmd(alice, "/register secret1 secret1");
        await("[Alice] You are already registered.");
    }

    @Test
    void login() throws Exception {
        start();
        cmd(join("Ann", "10.1.2.4"), "/login secret1");
        await("[Ann] You have no account yet.");
        // Bob registers from one address and returns from another, so he has to type his password.
        Player bob = rejoin(registered("Bob", "10.1.2.3"), "10.9.9.9");
        cmd(bob, "/login wrong1");
        // One wrong password leaves 4 of the 5 attempts.
        await("[Bob] Wrong password. Attempts left: 4.");
        cmd(bob, "/login secret1");
        await("[Bob] You are logged in.");
        cmd(bob, "/login secret1");
        await("[Bob] You are already logged in.");

        // The count starts over after a login; the fifth failure kicks.
        bob = rejoin(bob, "10.8.8.8");
        // The fourth failure still prints "Attempts left: 1"; the fifth ends in a kick, so no line
        // ever reports 0.
        for (int i = 0; i < 5; i++) {
            cmd(bob, "/login wrong1");
        }
        await("Bob was kicked: Too many failed login attempts.");
        assertTrue(printed("[Bob] Wrong password. Attempts left: 1."));
    }

    @Test
    void twoFactor() throws Exception {
        start();
        Player carol = join("Carol", "10.1.2.3");
        // Setup is refused while the player has not logged in.
        cmd(carol, "/2fa setup");
        await("[Carol] Log in first.");
        cmd(carol, "/register secret1 secret1");
        await("[Carol] You are logged in.");

        // Setup prints the secret, an otpauth URI and the current code; the secret is read back
        // from the output so codes can be computed below.
        cmd(carol, "/2fa setup");
        await("[Carol] The current code is");
        String secret = server.getOutput().stream().filter(line -> line.startsWith("[Carol] Your secret: "))
                .findFirst().orElseThrow().substring("[Carol] Your secret: ".length());
        // The URI uses AlreRio as issuer and the player name as label, with the same secret.
        assertTrue(printed("otpauth://totp/AlreRio:Carol?secret=" + secret));
        cmd(carol, "/2fa setup");
        await("[Carol] Two-factor authentication is already set up.");

        carol = rejoin(carol, "10.9.9.9");
        cmd(carol, "/login secret1");
        await("[Carol] Enter your two-factor code");
        // "12345x" has six characters but is not all digits, so it is rejected.
        cmd(carol, "/2fa 12345x");
        await("[Carol] Invalid code.");
        // A code computed at this moment from the secret read off the output.
        cmd(carol, "/2fa " + SecurityUtils.currentTotpCode(secret));
        await("[Carol] You are logged in.");

        // Removing two-factor needs the account password.
        cmd(carol, "/2fa remove wrong1");
        await("[Carol] Wrong password.");
        cmd(carol, "/2fa remove secret1");
        await("[Carol] Two-factor authentication removed.");

        // With the secret gone, /login alone is enough again.
        carol = rejoin(carol, "10.8.8.8");
        cmd(carol, "/login secret1");
        await("[Carol] You are logged in.");
    }

    @Test
    void twoFactorTabCompletion() throws Exception {
        start();
        Player dave = join("Dave", "10.1.2.3");
        // "/2fa " splits into "2fa" and an empty argument, for which both subcommands are offered
        // in this order.
        assertEquals(List.of("setup", "remove"), server.tabComplete(dave, "/2fa "));
        // After "remove", nothing is suggested for the password.
        assertEquals(List.of(), server.tabComplete(dave, "/2fa remove "));
    }

    @Test
    void setLocation() throws Exception {
        start();
        Player erin = registered("Erin", "10.1.2.3");
        // Erin is not op, so the command is refused.
        cmd(erin, "/setlocation");
        await("[Erin] You don't have permission to do that.");
        // The console passes every permission check in the test server, but it is turned away for
        // not being a player.
        server.dispatch(server.getConsoleSender(), "/setlocation");
        await("[CONSOLE] Only players can use this command.");

        erin.setOp(true);
        // A value with four decimals shows that the reply rounds to two places while config.yml
        // keeps the full number.
        server.move(erin, 12.3456, 70, -4);
        cmd(erin, "/setlocation");
        await("[Erin] Login location set to world 12.35 70.00 -4.00.");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(plugins.resolve("AlreRio/config.yml").toFile());
        assertEquals(12.3456, saved.getDouble("login-location.x"));

        // A new player is sent to the new location with its full precision.
        join("Frank", "10.1.2.4");
        await("Frank teleported to world 12.3456 70.0 -4.0");
    }

}
