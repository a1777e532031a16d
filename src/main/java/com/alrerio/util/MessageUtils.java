package com.alrerio.util;

import com.alrerio.AlreRio;

import java.io.File;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts, read from messages.yml in the data folder and written in MiniMessage.
 */
public final class MessageUtils {

    private final AlreRio plugin;
    private FileConfiguration messages;

    public MessageUtils(AlreRio plugin) {
        this.plugin = plugin;
    }

    /** Writes the bundled messages.yml into the data folder when it isn't there yet, then reads it. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Sends the message of the key. The replacements come in pairs: a placeholder such as "{0}", then
     * its value.
     */
    public void send(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(component(key, replacements));
    }

    public Component component(String key) {
        return component(key, new String[0]);
    }

    private Component component(String key, String[] replacements) {
        // A missing key shows the key itself.
        String text = messages.getString(key, key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return MiniMessage.miniMessage().deserialize(text);
    }
}
