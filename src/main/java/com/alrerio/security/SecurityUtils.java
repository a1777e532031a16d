/*
 * Stateless static helpers for BCrypt password hashing and checking, random session tokens, and
 * TOTP. The TOTP path works like this: generateTotpSecret encodes 20 random bytes as Base32, and
 * buildOtpAuthUri publishes that secret with the same digit and period constants. verifyTotp
 * decodes the secret, derives the time-step counter and compares the supplied code with totpCode
 * results for neighbouring steps. The only shared state is the SecureRandom instance used for
 * tokens and secrets.
 */
package com.alrerio.security;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic primitives shared across the plugin.
 *
 *   - Passwords    : BCrypt (adaptive, salted).
 *   - Session      : high-entropy Base64-URL token.
 *   - TOTP         : RFC 6238 (HmacSHA1, 30s step, 6 digits) implemented directly.
 *
 * All routines are stateless and thread-safe (SecureRandom is synchronized).
 */
public final class SecurityUtils {

    /**
     * Each character's index is its 5-bit value, used by both encodeBase32 and decodeBase32.
     */
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final long TOTP_STEP_SECONDS = 30L;
    private static final int TOTP_DIGITS = 6;
    /** Accepts the code for +/- one time-step to tolerate minor clock drift. */
    private static final int TOTP_WINDOW = 1;

    /**
     * Private so the class is used only through its static methods.
     */
    private SecurityUtils() {
    }

    // ------------------------------------------------------------------
    // Passwords
    // ------------------------------------------------------------------

    public static String hashPassword(String plainPassword, int cost) {
        // cost is BCrypt's log2 work factor; the resulting string embeds the salt and cost, so
        // verifyPassword needs only this string.
        return BCrypt.withDefaults().hashToString(cost, plainPassword.toCharArray());
    }

    public static boolean verifyPassword(String plainPassword, String storedHash) {
        // Null or empty input is rejected outright rather than passed to BCrypt.
        if (plainPassword == null || storedHash == null || storedHash.isEmpty()) {
            return false;
        }
        try {
            BCrypt.Result result = BCrypt.verifyer().verify(plainPassword.toCharArray(), storedHash);
            return result.verified;
        } catch (Exception ignored) {
            // A malformed stored hash makes the library throw; this turns that into an ordinary
            // mismatch.
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Session tokens
    // ------------------------------------------------------------------

    public static String generateToken() {
        // 48 random bytes (384 bits) encode to exactly 64 URL-safe Base64 characters, since 48 / 3
        // * 4 = 64 and no padding is needed.
        byte[] buffer = new byte[48];
        RANDOM.nextBytes(buffer);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
    }

    // ------------------------------------------------------------------
    // TOTP (RFC 6238)
    // ------------------------------------------------------------------

    /**
     * Generates a fresh 160-bit TOTP secret encoded in Base32.
     */
    public static String generateTotpSecret() {
        // 20 bytes (160 bits) give exactly 32 Base32 characters at 5 bits each.
        byte[] buffer = new byte[20];
        RANDOM.nextBytes(buffer);
        return encodeBase32(buffer);
    }

    public static String buildOtpAuthUri(String username, String base32Secret) {
        // Digits and period come from the same constants totpCode and the counter use, so
        // authenticator apps produce matching codes.
        return "otpauth://totp/AlreRio:" + username
                + "?secret=" + base32Secret
                + "&issuer=AlreRio"
                + "&digits=" + TOTP_DIGITS
                + "&period=" + TOTP_STEP_SECONDS;
    }

    /** Computes the currently-valid TOTP code for a secret. */
    public static String currentTotpCode(String base32Secret) {
        byte[] key = decodeBase32(base32Secret);
        if (key.length == 0) {
            // An undecodable or empty secret yields an empty string rather than a code.
            return "";
        }
        // Unix seconds divided by 30; for example, 95,000 ms gives 95 s and counter 3.
        long counter = System.currentTimeMillis() / 1000L / TOTP_STEP_SECONDS;
        return totpCode(key, counter);
    }

    /**
     * Verifies a user-supplied 6-digit code against the secret, allowing a small
     * window of drift so a slightly skewed phone clock still works.
     */
    public static boolean verifyTotp(String base32Secret, String code) {
        // The code must be exactly six ASCII digits, so "12345" or "12a456" is rejected before any
        // HMAC work.
        if (base32Secret == null || code == null || !code.matches("\\d{" + TOTP_DIGITS + "}")) {
            return false;
        }
        byte[] key = decodeBase32(base32Secret);
        if (key.length == 0) {
            return false;
        }
        long counter = System.currentTimeMillis() / 1000L / TOTP_STEP_SECONDS;
        byte[] supplied = code.getBytes(StandardCharsets.US_ASCII);
        // With a window of 1, three counters are tried (counter-1, counter and counter+1),
        // spanning up to 90 seconds.
        for (long offset = -TOTP_WINDOW; offset <= TOTP_WINDOW; offset++) {
            String expected = totpCode(key, counter + offset);
            // MessageDigest.isEqual compares the arrays without stopping at the first differing
            // byte.
            if (MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), supplied)) {
                return true;
            }
        }
        return false;
    }

    private static String totpCode(byte[] key, long counter) {
        try {
            // ByteBuffer writes big-endian by default, giving the 8-byte counter format HMAC-based
            // OTP expects.
            byte[] counterBytes = ByteBuffer.allocate(8).putLong(counter).array();

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(counterBytes);

            // RFC 4226 dynamic truncation.
            int offset = hash[hash.length - 1] & 0x0F;
            // offset is 0 to 15 and an SHA-1 hash is 20 bytes, so offset + 3 stays within bounds;
            // masking the first byte with 0x7F keeps binary a non-negative 31-bit value.
            int binary = ((hash[offset] & 0x7F) << 24)
                    | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8)
                    | (hash[offset + 3] & 0xFF);

            int modulo = (int) Math.pow(10, TOTP_DIGITS);
            // Keeps the last six decimal digits; for example, 1,234,567,890 % 1,000,000 = 567,890.
            int value = binary % modulo;
            // Zero-pads to six digits, so 4821 becomes "004821".
            return String.format("%0" + TOTP_DIGITS + "d", value);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is guaranteed present by the JCA spec; unreachable in practice.
            throw new IllegalStateException("Unable to compute TOTP code", e);
        }
    }

    // ------------------------------------------------------------------
    // Minimal Base32 codec (RFC 4648, no padding)
    // ------------------------------------------------------------------

    private static String encodeBase32(byte[] data) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Bits build up in buffer and are emitted five at a time from the top; only the low
            // pending bits matter, because every output is masked with 0x1F.
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;
            }
        }
        if (bits > 0) {
            // Left-aligns the leftover bits and fills the rest with zeros; for one byte 0xFF, the
            // first character is index 31 ('7'), and the 3 leftover bits shifted by 2 give 28
            // ('4'), so the result is "74".
            out.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        }
        return out.toString();
    }

    private static byte[] decodeBase32(String input) {
        if (input == null) {
            return new byte[0];
        }
        // Trimming, dropping '=' padding and upper-casing let padded or lowercase secrets decode.
        String clean = input.trim().replace("=", "").toUpperCase(Locale.ROOT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                // Any character outside the alphabet, including an inner space, empties the whole
                // result, which the TOTP methods treat as an invalid secret.
                return new byte[0];
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // Fewer than 8 bits left over at the end are dropped, so 32 characters (160 bits)
                // decode back to exactly 20 bytes.
                out.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
