package com.alrerio.manager;

import com.alrerio.AlreRio;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks per-player authentication state.
 */
public final class SessionManager {

    private final AlreRio plugin;

    /**
     * Concurrent sets let this state be read and changed from any thread without extra locking.
     */
    private final Set<UUID> restricted = ConcurrentHashMap.newKeySet();
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    private final Set<UUID> awaitingCode = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> failedAttempts = new ConcurrentHashMap<>();

    public SessionManager(AlreRio plugin) {
        this.plugin = plugin;
    }

    public void markRestricted(UUID uuid) {
        restricted.add(uuid);
    }

    /** Grants gameplay permission to a player who has just proven their identity. */
    public void authenticate(UUID uuid) {
        // Clears any pending code request and failure count, so a later failure counts from 1
        // again.
        restricted.remove(uuid);
        awaitingCode.remove(uuid);
        authenticated.add(uuid);
        failedAttempts.remove(uuid);
    }

    /**
     * Drops all state, so a rejoining player starts over through handleJoin.
     */
    public void handleQuit(UUID uuid) {
        restricted.remove(uuid);
        authenticated.remove(uuid);
        awaitingCode.remove(uuid);
        failedAttempts.remove(uuid);
    }

    public boolean isPending(UUID uuid) {
        return restricted.contains(uuid);
    }

    public boolean isAuthenticated(UUID uuid) {
        return authenticated.contains(uuid);
    }

    public boolean isAwaitingCode(UUID uuid) {
        return awaitingCode.contains(uuid);
    }

    public void markAwaitingCode(UUID uuid) {
        awaitingCode.add(uuid);
    }

    /** @return the updated number of failed attempts for this player. */
    public int recordFailedAttempt(UUID uuid) {
        // Atomic increment. The first failure returns 1.
        return failedAttempts.merge(uuid, 1, Integer::sum);
    }

    public void clearFailedAttempts(UUID uuid) {
        failedAttempts.remove(uuid);
    }

    /**
     * Strips any authenticated state, marks the player restricted and kicks them
     * from the server on the main thread.
     */
    public void lockdown(Player player, Component reason) {
        UUID uuid = player.getUniqueId();
        // State changes at once on the calling thread and only the kick waits for the main thread,
        // so checks fail before the player is gone.
        authenticated.remove(uuid);
        awaitingCode.remove(uuid);
        restricted.add(uuid);
        Bukkit.getScheduler().runTask(plugin, () -> player.kick(reason));
    }
}
