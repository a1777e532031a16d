package com.alrerio.security;

import com.alrerio.AlreRio;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects VPN / datacenter / anonymizing proxy traffic.
 *
 * Two independent detection layers are combined:
 *   1. A locally configured set of blocked CIDR ranges matched with pure bit
 *      arithmetic.
 *   2. An HTTP lookup against a configurable proxy-detection API.
 *
 * Results are kept in a short-lived in-memory TTL cache so the same IP is not
 * evaluated again within the cache window.
 */
public final class ProxyDetector {

    private static final long CACHE_DURATION_MS = 600_000L; // 10 minutes

    private record CacheEntry(boolean blocked, long expiresAt) {
    }

    private final AlreRio plugin;
    private final HttpClient httpClient;
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Each entry is {first, last}, with unsigned 32-bit addresses held in a long.
     */
    private final List<long[]> blockedRanges = new ArrayList<>();

    public ProxyDetector(AlreRio plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
        reloadRanges();
    }

    /** Rebuilds the in-memory CIDR table from the current configuration. */
    public void reloadRanges() {
        // Cleared first so removed entries stop matching. Blank lines are skipped without a
        // warning.
        this.blockedRanges.clear();
        for (String entry : plugin.getConfig().getStringList("anti-proxy.blocked-cidrs")) {
            long[] range = parseCidr(entry);
            if (range != null) {
                this.blockedRanges.add(range);
            } else if (!entry.isBlank()) {
                plugin.getLogger().warning("Ignoring invalid CIDR in anti-proxy.blocked-cidrs: " + entry);
            }
        }
    }

    /**
     * Returns {@code true} if the given address should be denied authentication.
     */
    public boolean shouldBlock(String ip) {
        // Checked on every call, so disabling takes effect without clearing the cache. After
        // re-enabling, unexpired entries are still used.
        if (!plugin.getConfig().getBoolean("anti-proxy.enabled", true)) {
            return false;
        }

        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(ip);
        if (cached != null) {
            if (cached.expiresAt() > now) {
                return cached.blocked();
            }
            // Expired entries are re-evaluated. Every result is cached for ten minutes, including
            // trusted-IP passes and fail-closed blocks after an API error.
            cache.remove(ip);
        }

        boolean blocked = evaluate(ip);
        cache.put(ip, new CacheEntry(blocked, now + CACHE_DURATION_MS));
        return blocked;
    }

    /**
     * trusted-ips is an exact string match and is checked before any range or remote lookup.
     */
    private boolean evaluate(String ip) {
        List<String> trustedIps = plugin.getConfig().getStringList("anti-proxy.trusted-ips");
        if (trustedIps.contains(ip)) {
            return false;
        }

        // Layer 1: local CIDR range check.
        long ipNumeric = ipToLong(ip);
        // Non-IPv4 input such as IPv6 makes ipToLong return -1. That skips the range check and
        // goes straight to the API.
        if (ipNumeric >= 0) {
            for (long[] range : blockedRanges) {
                if (ipNumeric >= range[0] && ipNumeric <= range[1]) {
                    return true;
                }
            }
        }

        // Layer 2: remote proxy / VPN detection API.
        String apiUrl = plugin.getConfig().getString("anti-proxy.api-url", "");
        if (apiUrl == null || apiUrl.isEmpty()) {
            return false;
        }

        try {
            // Every "{ip}" in the URL is replaced by the address. A URL without it sends the same
            // request for every address.
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl.replace("{ip}", ip)))
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();

            // Blocks the calling thread for up to 3 s to connect plus 4 s for the response.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Lower-cased so the match ignores case. The markers below only match with no spaces
            // around the colon.
            String body = response.body() == null ? "" : response.body().toLowerCase(Locale.ROOT);

            // Blocks when the response flags the address as a proxy or hosting provider.
            return body.contains("\"proxy\":true") || body.contains("\"hosting\":true");
        } catch (Exception exception) {
            // fail-open defaults to true, so an unreachable API or a malformed URL lets the
            // address through.
            boolean failOpen = plugin.getConfig().getBoolean("anti-proxy.fail-open", true);
            if (!failOpen) {
                plugin.getLogger().warning("Anti-proxy API unreachable for " + ip + " - blocking (fail-closed).");
            }
            return !failOpen;
        }
    }

    // ------------------------------------------------------------------
    // CIDR helpers (pure integer bit-shift math)
    // ------------------------------------------------------------------

    /** Parses "x.x.x.x/prefix" into {networkAddress, broadcastAddress} or null. */
    private static long[] parseCidr(String cidr) {
        if (cidr == null) {
            return null;
        }
        String[] parts = cidr.split("/");
        if (parts.length != 2) {
            return null;
        }

        long network = ipToLong(parts[0].trim());
        int prefix;
        try {
            prefix = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
        if (network < 0 || prefix < 0 || prefix > 32) {
            return null;
        }

        long size = 1L << (32 - prefix);
        long start = network & ~(size - 1);
        long end = start + size - 1;
        return new long[] {start, end};
    }

    /** Converts a dotted-quad IPv4 address to an unsigned 32-bit number (-1 on error). */
    private static long ipToLong(String ip) {
        String[] octets = ip.split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        long result = 0;
        for (String octet : octets) {
            int value;
            try {
                value = Integer.parseInt(octet.trim());
            } catch (NumberFormatException ignored) {
                return -1;
            }
            if (value < 0 || value > 255) {
                return -1;
            }
            result = (result << 8) | value;
        }
        return result;
    }
}
