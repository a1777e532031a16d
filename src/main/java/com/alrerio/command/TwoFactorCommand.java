/*
 * Routes the 2fa subcommands. Setup creates and stores a new TOTP secret for a logged-in player
 * and shows the secret, an otpauth URI and the current code. Remove clears the secret after a
 * password check. Any other first argument is treated as a code from a player whom the session
 * manager marks as awaiting one. Each branch reads storage asynchronously and continues on the
 * main thread through the scheduler, stopping silently if the player went offline.
 */
package com.alrerio.command;

import com.alrerio.AlreRio;
import com.alrerio.manager.SessionManager;
import com.alrerio.security.SecurityUtils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /2fa} command tree:
 * <ul>
 *   <li>{@code /2fa setup} — generate a secret + otpauth URI (logged-in players).</li>
 *   <li>{@code /2fa <code>} — finish a post-login verification.</li>
 *   <li>{@code /2fa remove <password>} — disable 2FA (password-confirmed).</li>
 * </ul>
 */
public final class TwoFactorCommand implements CommandExecutor, TabCompleter {

    private final AlreRio plugin;

    public TwoFactorCommand(AlreRio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only");
            return true;
        }
        if (!player.hasPermission("alrerio.user.2fa")) {
            plugin.getMessages().send(player, "errors.no-permission");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessages().send(player, "twofa.usage");
            return true;
        }

        // Subcommand names match case-insensitively; anything else, including a mistyped
        // subcommand, goes to code verification, which replies with usage unless a code is
        // awaited.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "setup" -> handleSetup(player);
            case "remove" -> handleRemove(player, args);
            default -> handleCode(player, args[0]);
        }
        return true;
    }

    private void handleSetup(Player player) {
        UUID uuid = player.getUniqueId();
        if (!plugin.getSessionManager().isAuthenticated(uuid)) {
            plugin.getMessages().send(player, "twofa.must-login");
            return;
        }
        plugin.getDatabase().getTwoFactorSecretAsync(uuid).thenAccept(existing ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // An existing secret blocks setup, so a player must remove 2FA before
                    // generating a new secret.
                    if (existing != null && !existing.isEmpty()) {
                        plugin.getMessages().send(player, "twofa.already-setup");
                        return;
                    }
                    String secret = SecurityUtils.generateTotpSecret();
                    // Persist the secret immediately.
                    plugin.getDatabase().setTwoFactorSecretAsync(uuid, secret);

                    // These messages go out at once, because the future from the secret write
                    // above is not chained.
                    plugin.getMessages().send(player, "twofa.setup-secret", "{0}", secret);
                    plugin.getMessages().send(player, "twofa.setup-uri",
                            "{0}", SecurityUtils.buildOtpAuthUri(player.getName(), secret));
                    plugin.getMessages().send(player, "twofa.setup-current",
                            "{0}", SecurityUtils.currentTotpCode(secret));
                })
        );
    }

    private void handleCode(Player player, String code) {
        UUID uuid = player.getUniqueId();
        SessionManager sessions = plugin.getSessionManager();
        // Only a player placed in the awaiting state by the login command's password step can
        // submit a code; for anyone else a bare argument is a usage error.
        if (!sessions.isAwaitingCode(uuid)) {
            plugin.getMessages().send(player, "twofa.usage");
            return;
        }
        plugin.getDatabase().getTwoFactorSecretAsync(uuid).thenAccept(secret ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // A missing secret counts as a failed attempt just like a wrong code, so it
                    // still moves toward the kick at security.max-login-attempts, default 5.
                    if (secret == null || secret.isEmpty() || !SecurityUtils.verifyTotp(secret, code)) {
                        int attempts = sessions.recordFailedAttempt(uuid);
                        int maxAttempts = plugin.getConfig().getInt("security.max-login-attempts", 5);
                        if (attempts >= maxAttempts) {
                            player.kick(plugin.getMessages().component("kick.max-attempts"));
                            return;
                        }
                        // Unlike the wrong-password reply on login, this message carries no
                        // remaining-attempts count.
                        plugin.getMessages().send(player, "twofa.invalid");
                        return;
                    }
                    sessions.clearFailedAttempts(uuid);
                    plugin.getMessages().send(player, "twofa.verified");
                    plugin.getAuthFlow().completeLogin(player);
                })
        );
    }

    private void handleRemove(Player player, String[] args) {
        UUID uuid = player.getUniqueId();
        // The argument count is checked before login state, so an incomplete remove shows usage
        // even to a player who is not logged in.
        if (args.length < 2) {
            plugin.getMessages().send(player, "twofa.usage");
            return;
        }
        if (!plugin.getSessionManager().isAuthenticated(uuid)) {
            plugin.getMessages().send(player, "twofa.must-login");
            return;
        }
        String password = args[1];
        plugin.getDatabase().getPasswordHashAsync(uuid).thenAccept(hash ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // Only a null hash is treated as missing here, and a wrong password records no
                    // failed attempt, unlike login and code entry.
                    if (hash == null || !SecurityUtils.verifyPassword(password, hash)) {
                        plugin.getMessages().send(player, "twofa.wrong-password");
                        return;
                    }
                    // Storing null clears the secret; setup and login both treat null or empty as
                    // having no 2FA.
                    plugin.getDatabase().setTwoFactorSecretAsync(uuid, null);
                    plugin.getMessages().send(player, "twofa.removed");
                })
        );
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions, and the full list is returned without
        // filtering by what has been typed.
        if (args.length == 1) {
            return List.of("setup", "remove");
        }
        return List.of();
    }
}
