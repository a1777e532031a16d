/*
 * Join, quit and a set of player actions are wired to the plugin's managers here; the listener
 * keeps no state of its own. On join, AuthFlow handles the player on the event's thread, then the
 * proxy check runs as an async task and can lock the player down later. The handlers other than
 * join and quit all go through cancelIfPending, so the pending flag held by the session manager
 * decides alone what a player may do before logging in.
 */
package com.alrerio.listener;

import com.alrerio.AlreRio;
import com.alrerio.manager.AuthFlow;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Sends joining players through AuthFlow and the anti-proxy check, holds back players who have not
 * logged in, and drops a player's state on quit.
 */
public final class AuthListener implements Listener {

    /** The only commands a player may run before the login is complete. */
    private static final Set<String> OPEN_COMMANDS = Set.of("/login", "/register", "/2fa");

    private final AlreRio plugin;

    public AuthListener(AlreRio plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // AuthFlow handles the player first, and the proxy check is only scheduled afterwards, so
        // a lockdown always comes after the join handling.
        plugin.getAuthFlow().handleJoin(player);

        // With no address there is nothing to look up, so the player gets only the AuthFlow
        // handling and no proxy check.
        String ip = AuthFlow.currentIp(player);
        if (ip == null) {
            return;
        }
        // Off the main thread, because the lookup API may take seconds to answer.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The Player captured at join is used inside the task; only a true answer from the
            // detector locks the player down, using the kick.proxy message.
            if (plugin.getProxyDetector().shouldBlock(ip)) {
                plugin.getSessionManager().lockdown(player, plugin.getMessages().component("kick.proxy"));
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Keyed by UUID; a rejoin under the same name starts from whatever state AuthFlow sets up
        // again, and GuardTest expects that player to be held back once more.
        plugin.getSessionManager().handleQuit(event.getPlayer().getUniqueId());
    }

    /** Turning the head is allowed; moving to another position is not. */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only a change of x, y or z counts, so looking around passes even while pending; the
        // exact != comparison treats any tiny shift as a move.
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            cancelIfPending(event.getPlayer(), event);
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        cancelIfPending(event.getPlayer(), event);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // The first word, lowercased, is the label: "/LOGIN pw" gives "/login", which passes,
        // while "/setlocation x" gives "/setlocation", which is cancelled while pending. A
        // namespaced form such as "/alrerio:login" is not in the set and is cancelled too.
        String label = event.getMessage().split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (!OPEN_COMMANDS.contains(label)) {
            cancelIfPending(event.getPlayer(), event);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        cancelIfPending(event.getPlayer(), event);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        cancelIfPending(event.getPlayer(), event);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        cancelIfPending(event.getPlayer(), event);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        cancelIfPending(event.getPlayer(), event);
    }

    /**
     * Only sets the flag when isPending is true; otherwise the event is left untouched, so it
     * keeps any cancellation already set by another listener.
     */
    private void cancelIfPending(Player player, Cancellable event) {
        if (plugin.getSessionManager().isPending(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
