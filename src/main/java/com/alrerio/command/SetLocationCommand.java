/*
 * Saves the calling admin's current world, coordinates and facing into the login-location section
 * of the plugin config and writes the config to disk. It then echoes the position back with
 * coordinates rounded to two decimals.
 */
package com.alrerio.command;

import com.alrerio.AlreRio;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /setlocation} — sets the pre-login spawn point to the admin's current
 * position.
 */
public final class SetLocationCommand implements CommandExecutor {

    private final AlreRio plugin;

    public SetLocationCommand(AlreRio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "errors.players-only");
            return true;
        }
        if (!player.hasPermission("alrerio.admin.setlocation")) {
            plugin.getMessages().send(player, "errors.no-permission");
            return true;
        }

        Location location = player.getLocation();
        plugin.getConfig().set("login-location.world", location.getWorld().getName());
        plugin.getConfig().set("login-location.x", location.getX());
        plugin.getConfig().set("login-location.y", location.getY());
        plugin.getConfig().set("login-location.z", location.getZ());
        // Yaw and pitch are floats, so they are widened so they are stored as doubles like x, y
        // and z.
        plugin.getConfig().set("login-location.yaw", (double) location.getYaw());
        plugin.getConfig().set("login-location.pitch", (double) location.getPitch());
        plugin.saveConfig();

        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so an x of
        // 12.3456 is shown as 12.35.
        plugin.getMessages().send(player, "setlocation.saved",
                "{0}", location.getWorld().getName(),
                "{1}", String.format(Locale.ROOT, "%.2f", location.getX()),
                "{2}", String.format(Locale.ROOT, "%.2f", location.getY()),
                "{3}", String.format(Locale.ROOT, "%.2f", location.getZ()));
        return true;
    }
}
