/*
 * Handles the register and login commands for players. Each validates its arguments synchronously,
 * then queries storage asynchronously and returns to the main server thread through the scheduler
 * before touching the player, checking at every hop that the player is still online. Registration
 * checks whether the account exists, hashes and stores the password, then completes login. Login
 * verifies the stored hash and counts failures against the session manager's attempt limit. On
 * success it completes login, or, when a two-factor secret exists, marks the session as awaiting a
 * code for the 2fa command.
 */
package com.alrerio.command;

import com.alrerio.AlreRio;
import com.alrerio.manager.SessionManager;
import com.alrerio.security.SecurityUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /register <pass> <confirm>} and {@code /login <pass>}.
 */
public final class AuthCommands implements CommandExecutor {

    private final AlreRio plugin;

    public AuthCommands(AlreRio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only");
            return true;
        }
        // Any command name other than register is treated as login, so this executor must be bound
        // only to those two commands.
        if (command.getName().equalsIgnoreCase("register")) {
            handleRegister(player, args);
        } else {
            handleLogin(player, args);
        }
        return true;
    }

    private void handleRegister(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        SessionManager sessions = plugin.getSessionManager();

        if (sessions.isAuthenticated(uuid)) {
            plugin.getMessages().send(player, "login.already");
            return;
        }
        if (args.length != 2) {
            plugin.getMessages().send(player, "register.usage");
            return;
        }
        String password = args[0];
        String confirm = args[1];
        if (!password.equals(confirm)) {
            plugin.getMessages().send(player, "register.mismatch");
            return;
        }
        // Length is counted in UTF-16 chars; with the default of 6, a five-character password is
        // rejected and the message shows 6.
        int minLength = plugin.getConfig().getInt("security.min-password-length", 6);
        if (password.length() < minLength) {
            plugin.getMessages().send(player, "register.too-short", "{0}", String.valueOf(minLength));
            return;
        }

        // Check existence first so we can give a precise error, then hash and
        // insert.
        plugin.getDatabase().isRegisteredAsync(uuid).thenAccept(registered ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The callback runs later through runTask, by which time the player may have
                    // quit, so it stops instead of messaging or logging in a player who is gone.
                    if (!player.isOnline()) {
                        return;
                    }
                    if (registered) {
                        plugin.getMessages().send(player, "register.already-registered");
                        return;
                    }
                    // Hashing happens only after the existence check passes, so an
                    // already-registered player triggers no hash; the cost factor comes from
                    // security.bcrypt-cost, default 12.
                    int cost = plugin.getConfig().getInt("security.bcrypt-cost", 12);
                    String hash = SecurityUtils.hashPassword(password, cost);
                    // Login is completed only after the insert future finishes, again on the main
                    // thread and again only if the player is still online.
                    plugin.getDatabase().registerAsync(uuid, player.getName(), hash)
                            .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> {
                                if (player.isOnline()) {
                                    plugin.getAuthFlow().completeLogin(player);
                                }
                            }));
                })
        );
    }

    private void handleLogin(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        SessionManager sessions = plugin.getSessionManager();

        if (sessions.isAuthenticated(uuid)) {
            plugin.getMessages().send(player, "login.already");
            return;
        }
        if (args.length != 1) {
            plugin.getMessages().send(player, "login.usage");
            return;
        }
        String password = args[0];

        plugin.getDatabase().getPasswordHashAsync(uuid).thenAccept(stored ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // A null or empty stored hash means there is no account, so the player is told
                    // to register and no failed attempt is counted.
                    if (stored == null || stored.isEmpty()) {
                        plugin.getMessages().send(player, "login.not-registered");
                        return;
                    }

                    if (!SecurityUtils.verifyPassword(password, stored)) {
                        // The returned value is the running total; with the default limit of 5, a
                        // third failure shows 5 - 3 = 2 attempts remaining, and the fifth failure
                        // kicks the player.
                        int attempts = sessions.recordFailedAttempt(uuid);
                        int maxAttempts = plugin.getConfig().getInt("security.max-login-attempts", 5);
                        if (attempts >= maxAttempts) {
                            player.kick(plugin.getMessages().component("kick.max-attempts"));
                            return;
                        }
                        plugin.getMessages().send(player, "login.wrong",
                                "{0}", String.valueOf(maxAttempts - attempts));
                        return;
                    }
                    // The reset happens before the two-factor step, and the 2fa command records
                    // its own failures through the same recordFailedAttempt call, so code entry
                    // starts from a fresh count.
                    sessions.clearFailedAttempts(uuid);

                    // Password accepted. If 2FA is set up, park the player in
                    // the awaiting-2fa state instead of fully authenticating.
                    plugin.getDatabase().getTwoFactorSecretAsync(uuid).thenAccept(secret ->
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                if (!player.isOnline()) {
                                    return;
                                }
                                if (secret != null && !secret.isEmpty()) {
                                    sessions.markAwaitingCode(uuid);
                                    plugin.getMessages().send(player, "login.2fa-required");
                                } else {
                                    plugin.getAuthFlow().completeLogin(player);
                                }
                            })
                    );
                })
        );
    }
}
