// Stand-in of the Paper API (org.bukkit.entity.Player): an online player of the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private volatile Location location;
    private volatile boolean op;

    public Player(Server server, String name, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        // The UUID that a server in offline mode gives the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /** Not in the real API: the stand-in server moves the player with it. */
    public void setLocation(Location location) {
        this.location = location;
    }

    public CompletableFuture<Boolean> teleportAsync(Location location) {
        // The teleport always succeeds here and fires no event, unlike Paper, where a cancelled
        // PlayerTeleportEvent completes the future with false.
        this.location = location;
        server.print(name + " teleported to " + location);
        return CompletableFuture.completedFuture(true);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public void kick(Component reason) {
        // No PlayerKickEvent is fired here, unlike Paper.
        if (isOnline()) {
            server.print(name + " was kicked: " + Server.plain(reason));
            server.disconnect(this);
        }
    }
}
