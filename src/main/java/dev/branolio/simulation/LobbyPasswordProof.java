package dev.branolio.simulation;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Binds a lobby password to the admission token of one hosted session.
 * Host and client derive the same proof independently, so the password itself never travels.
 */
public final class LobbyPasswordProof {
    /** Domain label mixed in ahead of the password, so the proof cannot be confused with another HMAC. */
    private static final byte[] DOMAIN = "eoc-lobby-password-v1\u001F".getBytes(StandardCharsets.UTF_8);

    private LobbyPasswordProof() {
    }

    /**
     * Returns 32 lowercase hex digits: the first 16 bytes of HMAC-SHA256 keyed by the admission
     * token over the password. A blank password still gives a proof, distinct from the token itself.
     */
    public static String admissionProof(String admissionToken, String password) {
        // The token must be exactly 32 lowercase hex digits, a 16-byte key; uppercase digits are
        // rejected, so both sides must format the token the same way.
        if (admissionToken == null || !admissionToken.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("valid admission token is required");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is required; use an empty password for none");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HexFormat.of().parseHex(admissionToken), "HmacSHA256"));
            mac.update(DOMAIN);
            // The MAC covers the domain label first and then the password's UTF-8 bytes, so the
            // label's bytes must never change without changing every peer.
            byte[] digest = mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Sixteen bytes give exactly the 32 digits that the lobby and the client hello accept.
            return HexFormat.of().formatHex(Arrays.copyOf(digest, 16));
        } catch (GeneralSecurityException exception) {
            // Java platforms are required to provide HmacSHA256, so this is not expected to occur.
            throw new IllegalStateException("HmacSHA256 is unavailable", exception);
        }
    }
}
