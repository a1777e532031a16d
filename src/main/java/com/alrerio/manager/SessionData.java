package com.alrerio.manager;

/**
 * A persisted logged-in session, bound to an exact IP address.
 */
public record SessionData(String token, String ip, long loginTime) {
}
