/*
 * Unit tests of SecurityUtils that need no server. A TOTP check must accept only the exact
 * six-digit code for a Base32 secret, and a password check must return false, rather than fail,
 * when the stored hash is not BCrypt.
 */
package com.alrerio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrerio.security.SecurityUtils;

import org.junit.jupiter.api.Test;

class SecurityUtilsTest {

    @Test
    void totpAcceptsOnlySixDigitsAndABase32Secret() {
        String secret = SecurityUtils.generateTotpSecret();
        String code = SecurityUtils.currentTotpCode(secret);
        assertTrue(SecurityUtils.verifyTotp(secret, code));
        assertFalse(SecurityUtils.verifyTotp(secret, code.substring(1)));
        assertFalse(SecurityUtils.verifyTotp(secret, " " + code));
        assertFalse(SecurityUtils.verifyTotp("NOT-BASE32!", code));
    }

    @Test
    void aMalformedStoredHashNeverMatches() {
        assertFalse(SecurityUtils.verifyPassword("secret1", "not-a-bcrypt-hash"));
        // Cost 4 keeps hashing quick in the test.
        assertTrue(SecurityUtils.verifyPassword("secret1", SecurityUtils.hashPassword("secret1", 4)));
    }
}
