/*
 * Bootstraps the plugin. onEnable builds the shared services in a fixed order, registers the
 * listener and the four commands, then sends players who are already online through the join flow.
 * The getters let commands and listeners reach those services through this single plugin instance.
 * Storage must come up before the proxy detector, auth flow, listener and commands are created; if
 * it fails, the plugin disables itself and returns, so none of them exist. onDisable closes
 * storage when it was created.
 */
package com.alrerio;

import com.alrerio.command.AuthCommands;
import com.alrerio.command.SetLocationCommand;
import com.alrerio.command.TwoFactorCommand;
import com.alrerio.listener.AuthListener;
import com.alrerio.manager.AuthFlow;
import com.alrerio.manager.DatabaseManager;
import com.alrerio.manager.SessionManager;
import com.alrerio.security.ProxyDetector;
import com.alrerio.util.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AlreRio entry point. Wires every subsystem together — configuration, the
 * async storage layer, the session manager, the security layer and the
 * player-facing flow.
 */
public final class AlreRio extends JavaPlugin {

    /**
     * Assigned only in onEnable, and stays null if the DatabaseManager constructor throws, which
     * is why onDisable checks it before closing.
     */
    private DatabaseManager database;
    private SessionManager sessionManager;
    private MessageUtils messageUtils;
    private ProxyDetector proxyDetector;
    private AuthFlow authFlow;

    @Override
    public void onEnable() {
        // --- configuration & messages ---
        saveDefaultConfig();

        messageUtils = new MessageUtils(this);
        messageUtils.load();

        sessionManager = new SessionManager(this);

        // --- storage ---
        try {
            database = new DatabaseManager(this);
            database.init();
        } catch (Exception exception) {
            // The return below leaves proxyDetector and authFlow null and registers no listener or
            // commands, so their getters return null from then on.
            getLogger().severe("Failed to initialise the database: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        proxyDetector = new ProxyDetector(this);
        authFlow = new AuthFlow(this);

        // --- listeners & commands ---
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);

        AuthCommands authCommands = new AuthCommands(this);
        registerCommand("register", authCommands);
        registerCommand("login", authCommands);

        registerCommand("2fa", new TwoFactorCommand(this));
        registerCommand("setlocation", new SetLocationCommand(this));

        // Players already present (e.g. after a /reload) still need to go
        // through the join flow.
        for (Player player : Bukkit.getOnlinePlayers()) {
            authFlow.handleJoin(player);
        }

        getLogger().info("AlreRio enabled. Storage: "
                + getConfig().getString("storage.type", "SQLITE")
                + " | Anti-proxy: "
                + (getConfig().getBoolean("anti-proxy.enabled", true) ? "ON" : "OFF"));
    }

    @Override
    public void onDisable() {
        if (database != null) {
            database.close();
        }
        getLogger().info("AlreRio disabled.");
    }

    /**
     * Binds an executor to a command declared in plugin.yml. A missing declaration is logged and
     * skipped instead of failing the enable. The executor also becomes the tab completer only when
     * it implements TabCompleter, which among these commands is TwoFactorCommand alone.
     */
    private void registerCommand(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command '" + name + "' is missing from plugin.yml!");
            return;
        }
        command.setExecutor(executor);
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MessageUtils getMessages() {
        return messageUtils;
    }

    public ProxyDetector getProxyDetector() {
        return proxyDetector;
    }

    public AuthFlow getAuthFlow() {
        return authFlow;
    }
}
