/*
 * Accounts and login sessions are stored through plain JDBC. init must run first: it builds the
 * URL, plus the credentials for MySQL, from the config and creates both tables. After that, each
 * public method hands its SQL and parameters to query, which returns a CompletableFuture and runs
 * on the single worker thread, opening a fresh connection for every statement. Reads turn the
 * result into a value with a ResultReader; updates pass no reader and complete with null. An
 * SQLException is logged and then completes the future exceptionally.
 */
package com.alrerio.manager;

import com.alrerio.AlreRio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Accounts and sessions in SQLite (a file in the data folder) or MySQL/MariaDB, chosen by storage.type.
 * Every query runs off the main thread on one worker that this class owns; the schema and statements
 * are the same for both stores.
 */
public final class DatabaseManager {

    /**
     * Called on the worker while the result set is still open; an SQLException it throws makes the
     * future fail.
     */
    @FunctionalInterface
    private interface ResultReader<T> {
        T read(ResultSet resultSet) throws SQLException;
    }

    private final AlreRio plugin;
    /**
     * A single thread runs the statements one at a time in the order they were submitted; for
     * example, a getSessionAsync queued after createSessionAsync sees the new row. Being a daemon
     * thread, it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AlreRio-Database");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by init. For SQLite the username and password stay null, and that null pair is what
     * connect passes on.
     */
    private String url;
    private String username;
    private String password;

    public DatabaseManager(AlreRio plugin) {
        this.plugin = plugin;
    }

    /** Opens the store named by storage.type and creates the tables when absent. */
    public void init() throws Exception {
        FileConfiguration config = plugin.getConfig();
        // The match ignores case, so "sqlite" and "MySql" are both accepted; any other value, such
        // as "postgres", falls to the default branch and init throws.
        String type = config.getString("storage.type", "SQLITE").toUpperCase(Locale.ROOT);
        switch (type) {
            case "SQLITE" -> {
                // Creates the data folder if it is missing, since the SQLite file is opened at
                // this path on the first connection.
                plugin.getDataFolder().mkdirs();
                url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getAbsolutePath();
            }
            case "MYSQL" -> {
                url = "jdbc:mysql://" + config.getString("storage.mysql.host", "localhost") + ":"
                        + config.getInt("storage.mysql.port", 3306) + "/"
                        + config.getString("storage.mysql.database", "alrerio");
                username = config.getString("storage.mysql.username", "alrerio");
                password = config.getString("storage.mysql.password", "");
            }
            default -> throw new IllegalArgumentException("Unknown storage.type " + type);
        }
        // This first connection makes init throw at once on an unreachable or wrong store;
        // GuardTest expects the plugin to be disabled in that case.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // uuid is the primary key in both tables, so each player has at most one account row
            // and one session row. The 45-character IP columns fit the text form of an IPv6
            // address.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS alrerio_users ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "name VARCHAR(16) NOT NULL, "
                    + "password_hash VARCHAR(100) NOT NULL, "
                    + "totp_secret VARCHAR(64), "
                    + "last_ip VARCHAR(45), "
                    + "last_login BIGINT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS alrerio_sessions ("
                    + "uuid CHAR(36) NOT NULL PRIMARY KEY, "
                    + "token VARCHAR(128) NOT NULL, "
                    + "ip VARCHAR(45) NOT NULL, "
                    + "login_time BIGINT NOT NULL)");
        }
    }

    /** Lets the queued queries finish, then stops the worker. */
    public void close() {
        // Stops new tasks from being accepted but lets the ones already queued run.
        executor.shutdown();
        try {
            // After five seconds it returns whether or not the queue is empty; any remaining work
            // is left on the daemon thread.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public CompletableFuture<SessionData> getSessionAsync(UUID uuid) {
        // Completes with null when the player has no session row; otherwise with the token, the IP
        // and the login time in milliseconds.
        return query("SELECT token, ip, login_time FROM alrerio_sessions WHERE uuid = ?",
                resultSet -> resultSet.next()
                        ? new SessionData(resultSet.getString(1), resultSet.getString(2), resultSet.getLong(3))
                        : null,
                uuid.toString());
    }

    /** Replaces the player's session with one that starts now. */
    public CompletableFuture<Void> createSessionAsync(UUID uuid, String token, String ip) {
        // SQLite and MySQL both accept REPLACE INTO: an existing row with the same uuid is removed
        // and the new row inserted, which keeps the one-session-per-player rule.
        return update("REPLACE INTO alrerio_sessions (uuid, token, ip, login_time) VALUES (?, ?, ?, ?)",
                uuid.toString(), token, ip, System.currentTimeMillis());
    }

    public CompletableFuture<Void> deleteSessionAsync(UUID uuid) {
        return update("DELETE FROM alrerio_sessions WHERE uuid = ?", uuid.toString());
    }

    public CompletableFuture<Boolean> isRegisteredAsync(UUID uuid) {
        // next() is true when a row was found, so the result is true for a registered UUID and
        // false otherwise.
        return query("SELECT 1 FROM alrerio_users WHERE uuid = ?", ResultSet::next, uuid.toString());
    }

    public CompletableFuture<Void> registerAsync(UUID uuid, String name, String passwordHash) {
        // A second insert for the same UUID breaks the primary key, so that future fails.
        // totp_secret, last_ip and last_login start out null.
        return update("INSERT INTO alrerio_users (uuid, name, password_hash) VALUES (?, ?, ?)",
                uuid.toString(), name, passwordHash);
    }

    public CompletableFuture<String> getPasswordHashAsync(UUID uuid) {
        // Null when the UUID has no account.
        return queryString("SELECT password_hash FROM alrerio_users WHERE uuid = ?", uuid);
    }

    public CompletableFuture<Void> updateLastLoginAsync(UUID uuid, String ip) {
        // The IP and the timestamp are written together; an unknown uuid changes no row and still
        // completes normally.
        return update("UPDATE alrerio_users SET last_ip = ?, last_login = ? WHERE uuid = ?",
                ip, System.currentTimeMillis(), uuid.toString());
    }

    public CompletableFuture<String> getTwoFactorSecretAsync(UUID uuid) {
        // Null both when there is no account and when two-factor is off, so this value alone
        // cannot tell the two cases apart.
        return queryString("SELECT totp_secret FROM alrerio_users WHERE uuid = ?", uuid);
    }

    /** A null secret turns two-factor authentication off. */
    public CompletableFuture<Void> setTwoFactorSecretAsync(UUID uuid, String secret) {
        return update("UPDATE alrerio_users SET totp_secret = ? WHERE uuid = ?", secret, uuid.toString());
    }

    private Connection connect() throws SQLException {
        // A new connection for each statement, which query's try-with-resources closes; no
        // connection is kept between calls.
        return DriverManager.getConnection(url, username, password);
    }

    private CompletableFuture<String> queryString(String sql, UUID uuid) {
        // Reads column 1 of the first row only; any further rows are ignored.
        return query(sql, resultSet -> resultSet.next() ? resultSet.getString(1) : null, uuid.toString());
    }

    private CompletableFuture<Void> update(String sql, Object... parameters) {
        // Passing a null reader is what makes query use executeUpdate.
        return query(sql, null, parameters);
    }

    /** Runs the statement on the worker; without a reader it is an update. */
    private <T> CompletableFuture<T> query(String sql, ResultReader<T> reader, Object... parameters) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
                // JDBC parameters are numbered from 1, so parameters[0] binds the first "?"; boxed
                // Long timestamps and Strings are both bound through setObject.
                for (int i = 0; i < parameters.length; i++) {
                    statement.setObject(i + 1, parameters[i]);
                }
                if (reader == null) {
                    statement.executeUpdate();
                    return null;
                }
                // The reader has to take what it needs here, because the result set is closed as
                // soon as it returns.
                try (ResultSet resultSet = statement.executeQuery()) {
                    return reader.read(resultSet);
                }
            } catch (SQLException exception) {
                // Only the message is logged; the exception itself travels in the failed future.
                plugin.getLogger().severe("Database error: " + exception.getMessage());
                // A checked SQLException cannot leave the Supplier, so it is wrapped; callers then
                // see the SQLException as the cause of the failed future.
                throw new CompletionException(exception);
            }
        }, executor);
    }
}
