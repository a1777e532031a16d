/*
 * These integration tests boot the plugin on the test server through ServerTest and check the
 * lines that server prints. Each test sets config keys, joins players by name and address, and
 * then either awaits an expected line or uses never, which waits until the server is quiet and
 * checks that a line is absent. They cover the block before login, the proxy rules from the config
 * and from a local lookup server, a store that cannot be opened, and a MySQL round trip.
 */
package com.alrerio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.ProxyLookupServer;

/** The restriction before login, the anti-proxy kick and the storage behind the jobs. */
class GuardTest extends ServerTest {

    @Test
    void aPendingPlayerIsHeldBackUntilLoggedInAndAgainAfterRejoining() throws Exception {
        start();
        Player alice = join("Alice", "10.1.2.3");
        await("[Alice] Please register");
        // While Alice is pending, each of these actions is printed with the "Cancelled: " prefix;
        // /setlocation is not one of the open commands.
        server.move(alice, 1, 2, 3);
        server.chat(alice, "hi");
        cmd(alice, "/setlocation");
        assertTrue(printed("Cancelled: Alice moves to world 1.0 2.0 3.0"));
        assertTrue(printed("Cancelled: Alice chats: hi"));
        assertTrue(printed("Cancelled: Alice /setlocation"));
        // /login is an open command, so it reaches the plugin even while pending; without an
        // account it is refused.
        cmd(alice, "/login secret1");
        await("[Alice] You have no account yet.");
        cmd(alice, "/register secret1 secret1");
        await("[Alice] You are logged in.");

        // clear waits for the queued tasks and then empties the output, so the Cancelled lines
        // from above cannot satisfy the checks that follow.
        clear();
        server.move(alice, 1, 2, 3);
        server.chat(alice, "hi");
        cmd(alice, "/setlocation");
        // Once logged in, the command reaches its executor and fails on permission instead of
        // being cancelled.
        await("[Alice] You don't have permission to do that.");
        never("Cancelled");

        server.disconnect(alice);
        // Joining again from another address does not resume the session, so chat is blocked
        // again.
        alice = join("Alice", "10.9.9.9");
        server.chat(alice, "again");
        assertTrue(printed("Cancelled: Alice chats: again"));
    }

    @Test
    void blockedRangesTrustedAddressesAndTheSwitch() throws Exception {
        // 10.0.0.1 lies in 10.0.0.0/24, the network of the entry, though before the address written in it;
        // 10.0.1.2 lies beyond that network.
        start("anti-proxy.blocked-cidrs", List.of("10.0.0.5/24"), "anti-proxy.trusted-ips", List.of("10.0.0.9"));
        // Tim's address is inside the blocked network as well, but the trusted list keeps him from
        // being kicked.
        join("Bob", "10.0.0.1");
        join("Tim", "10.0.0.9");
        join("Eve", "10.0.1.2");
        await("Bob was kicked: Connections through a proxy or VPN are not allowed.");
        never("Tim was kicked");
        never("Eve was kicked");

        // A fresh boot with the same range but the switch turned off lets Bob stay.
        start("anti-proxy.blocked-cidrs", List.of("10.0.0.5/24"), "anti-proxy.enabled", false);
        join("Bob", "10.0.0.1");
        never("Bob was kicked");
    }

    @Test
    void lookupApiAnswersAndItsFailure() throws Exception {
        // Port 0 takes any free port, which is read back through getPort; the ranges file decides
        // which addresses get reported as proxies.
        ProxyLookupServer lookup = new ProxyLookupServer(0, Path.of("stubs/proxy-ranges.txt"));
        // The plugin fills the {ip} placeholder with the joining player's address.
        String url = "http://127.0.0.1:" + lookup.getPort() + "/{ip}";
        try {
            start("anti-proxy.api-url", url);
            join("Pia", "198.51.100.7");
            join("Hal", "192.0.2.7");
            join("Uma", "10.1.2.3");
            await("Pia was kicked: Connections through a proxy or VPN are not allowed.");
            await("Hal was kicked: Connections through a proxy or VPN are not allowed.");
            never("Uma was kicked");
        } finally {
            // Stopping the lookup server here means the later starts find nothing listening, so
            // every lookup fails.
            lookup.stop();
        }

        // With the lookup unreachable, fail-open true must let Uma in, and fail-open false must
        // kick her.
        start("anti-proxy.api-url", url, "anti-proxy.fail-open", true);
        join("Uma", "10.1.2.3");
        never("Uma was kicked");
        start("anti-proxy.api-url", url, "anti-proxy.fail-open", false);
        join("Uma", "10.1.2.3");
        await("Uma was kicked: Connections through a proxy or VPN are not allowed.");
    }

    @Test
    void aStoreThatCannotBeOpenedLeavesThePluginDisabled() throws Exception {
        int closedPort;
        // A port that was bound and released at once is very likely closed, so the MySQL
        // connection made in init fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start("storage.type", "MYSQL", "storage.mysql.host", "127.0.0.1", "storage.mysql.port", closedPort);
        assertTrue(printed("[AlreRio/SEVERE] Failed to initialise the database: "));
        assertTrue(printed("AlreRio disabled."));
        // The plugin is disabled, so the test server answers every command with "Unknown command".
        cmd(join("Alice", "10.1.2.3"), "/register secret1 secret1");
        assertTrue(printed("[Alice] Unknown command: register"));
    }

    /** Needs MariaDB on 127.0.0.1:3306 with the database and user that .ci/run creates. */
    @Test
    void mysqlStoreRegistersLogsInAndResumesSessions() throws Exception {
        // A random name on each run keeps this test clear of rows that earlier runs left in the
        // shared database.
        String name = "M" + UUID.randomUUID().toString().substring(0, 8);
        start("storage.type", "MYSQL", "storage.mysql.host", "127.0.0.1", "storage.mysql.database", "alrerio_test",
                "storage.mysql.username", "alrerio", "storage.mysql.password", "alrerio");
        assertTrue(printed("Storage: MYSQL"));
        // Registers, quits, and rejoins from the same address, where the stored session is
        // resumed.
        server.disconnect(registered(name, "10.1.2.3"));
        join(name, "10.1.2.3");
        await("[" + name + "] Welcome back!");

        // Restarts on the same data folder; the rows stay in MySQL, but the new address forces
        // /login, which checks the password hash stored there.
        boot();
        join(name, "10.9.9.9");
        await("[" + name + "] Please log in");
        cmd(server.getPlayer(name), "/login secret1");
        await("[" + name + "] You are logged in.");
    }
}
