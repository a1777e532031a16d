/*
 * Handles a joining player's login state. The player is marked restricted right away. The stored
 * session is then loaded asynchronously and checked on the main thread, and it is either resumed
 * or deleted, in which case the player is sent to the login waiting room and asked to log in or
 * register. Each database future hands its result back through the Bukkit scheduler and first
 * checks that the player is still online. completeLogin is the common end point: it authenticates
 * the player in the SessionManager, records the login and session with the current IP, and can
 * teleport the player to world spawn.
 */
package com.alrerio.manager;

import com.alrerio.AlreRio;
import com.alrerio.security.SecurityUtils;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Shared login logic: session resumption on join, session creation and the
 * post-authentication teleport.
 */
public final class AuthFlow {

    private final AlreRio plugin;

    public AuthFlow(AlreRio plugin) {
        this.plugin = plugin;
    }

    /**
     * Entry point from the join listener. The player starts restricted; we check
     * for a valid session bound to their current IP and only skip the login
     * prompt when that check passes.
     */
    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();

        // Restricting before the async lookup keeps the player held until the session check
        // finishes; authenticate later lifts the mark.
        plugin.getSessionManager().markRestricted(uuid);

        final String ip = currentIp(player);
        // Read once at join time; with the default of 30, a session from 31 minutes ago (1,860,000
        // ms against a 1,800,000 ms limit) fails the check below.
        final long timeoutMinutes = plugin.getConfig().getLong("session.timeout-minutes", 30);

        plugin.getDatabase().getSessionAsync(uuid).thenAccept(session ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have left while the database lookup was running.
                    if (!player.isOnline()) {
                        return;
                    }

                    // A non-positive timeout disables session resumption.
                    boolean sessionOk = session != null
                            && session.ip() != null
                            && session.ip().equals(ip)
                            && timeoutMinutes > 0
                            && System.currentTimeMillis() - session.loginTime()
                                    <= timeoutMinutes * 60_000L;

                    if (sessionOk) {
                        // A resumed session keeps its stored token instead of getting a freshly
                        // generated one.
                        completeLogin(player, session.token());
                        plugin.getMessages().send(player, "session.resumed");
                    } else {
                        if (session != null) {
                            // Expired or IP-mismatched sessions are removed so they cannot be
                            // resumed later; the call is not awaited, so the registration check
                            // runs alongside it.
                            plugin.getDatabase().deleteSessionAsync(uuid);
                        }
                        plugin.getDatabase().isRegisteredAsync(uuid).thenAccept(registered ->
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    if (!player.isOnline()) {
                                        return;
                                    }
                                    // The teleport is requested before the prompt is sent.
                                    teleportToLoginLocation(player);
                                    plugin.getMessages().send(player, registered
                                            ? "join.please-login"
                                            : "join.please-register");
                                }));
                    }
                }));
    }

    /** Starts a fresh session and grants gameplay. */
    public void completeLogin(Player player) {
        // Used after a fresh password or code check, so the player always gets a newly generated
        // token.
        completeLogin(player, SecurityUtils.generateToken());
    }

    private void completeLogin(Player player, String token) {
        UUID uuid = player.getUniqueId();
        String ip = currentIp(player);
        // A missing address is stored as "unknown"; such a session never resumes, because
        // handleJoin compares the stored IP against a null current IP and equals fails.
        String safeIp = ip == null ? "unknown" : ip;

        // The in-memory state changes immediately, clearing restriction, the pending code and
        // failed attempts, while the database writes below finish later.
        plugin.getSessionManager().authenticate(uuid);
        plugin.getDatabase().updateLastLoginAsync(uuid, safeIp);
        plugin.getDatabase().createSessionAsync(uuid, token, safeIp);

        plugin.getMessages().send(player, "auth.success");

        // Defaults to true when the key is absent.
        if (plugin.getConfig().getBoolean("after-auth.teleport-to-spawn", true)) {
            // Uses the spawn of the world the player is in now, not the configured login world.
            player.teleportAsync(player.getWorld().getSpawnLocation());
        }
    }

    /** Teleports the player to the configured login waiting room. */
    public void teleportToLoginLocation(Player player) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("login-location");
        if (section == null) {
            // With no section, the player stays where they are.
            plugin.getLogger().warning("login-location section missing from config.yml - skipping teleport.");
            return;
        }

        String worldName = section.getString("world", player.getWorld().getName());
        // The world name falls back to the player's current world, whether the key is missing or
        // explicitly null.
        World world = Bukkit.getWorld(worldName == null ? player.getWorld().getName() : worldName);
        if (world == null) {
            plugin.getLogger().warning("Login world '" + worldName + "' is not loaded - keeping player in "
                    + player.getWorld().getName() + ".");
            // The configured coordinates are still used, but inside the player's current world.
            world = player.getWorld();
        }

        // Any missing coordinate or angle key reads as 0.
        Location location = new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch"));

        player.teleportAsync(location);
    }

    /**
     * Returns only the textual host address without the port, or null when the player has no
     * address.
     */
    public static String currentIp(Player player) {
        return player.getAddress() != null
                ? player.getAddress().getAddress().getHostAddress()
                : null;
    }
}
