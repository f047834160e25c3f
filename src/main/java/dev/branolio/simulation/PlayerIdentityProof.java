/*
 * Creates and checks Ed25519 player identities whose profile id is derived from the public key
 * rather than chosen freely. issue makes a key pair, encodes both keys as unpadded URL-safe Base64
 * and names the profile through profileId. sign and verify use those encoded keys on UTF-8 message
 * text. verify first checks that the public key hashes to the claimed profile id, so a valid
 * signature under some other key is still refused. Every decode is bounded by text length before
 * Base64 decoding.
 */
package dev.branolio.simulation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/** Stable Ed25519 identity; the SHA-256 digest of the public key names the profile. */
public final class PlayerIdentityProof {
    public record Identity(String profileId, String publicKey, String privateKey) {}

    private PlayerIdentityProof() {}

    /**
     * Any provider or encoding failure is rethrown as IllegalStateException, so callers never
     * receive a partly built identity.
     */
    public static Identity issue() {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            String publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getPublic().getEncoded());
            String privateKey = Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getPrivate().getEncoded());
            return new Identity(profileId(publicKey), publicKey, privateKey);
        } catch (Exception exception) {
            throw new IllegalStateException("Ed25519 identity generation failed", exception);
        }
    }

    /**
     * The same public key text always yields the same id, because the id is taken from the first
     * 16 bytes of its SHA-256 digest.
     */
    public static String profileId(String publicKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(decode(publicKey, 44, 64));
            long high = ByteBuffer.wrap(digest, 0, 8).getLong();
            long low = ByteBuffer.wrap(digest, 8, 8).getLong();
            // The masks set the UUID version nibble to 5 and the two variant bits to binary 10, so
            // the result parses as a standard name-based UUID. Every other bit comes from the
            // digest.
            return new UUID((high & 0xffff_ffff_ffff_0fffL) | 0x0000_0000_0000_5000L,
                    (low & 0x3fff_ffff_ffff_ffffL) | 0x8000_0000_0000_0000L).toString();
        } catch (Exception exception) {
            // A key that is too short, too long or not Base64 ends up here as
            // IllegalArgumentException, whatever the underlying cause.
            throw new IllegalArgumentException("invalid Ed25519 public key", exception);
        }
    }

    /**
     * The signature is returned in the same unpadded URL-safe Base64 form that verify decodes.
     */
    public static String sign(String privateKey, String message) {
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(
                    new PKCS8EncodedKeySpec(decode(privateKey, 48, 80))));
            signer.update(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        } catch (GeneralSecurityException | RuntimeException exception) {
            throw new IllegalArgumentException("invalid Ed25519 private key", exception);
        }
    }

    /**
     * Returns false rather than throwing for every bad input, because runtime and security
     * failures are all caught. A bad id, key or signature therefore looks the same as a wrong
     * signature.
     */
    public static boolean verify(String profileId, String publicKey, String message, String signature) {
        try {
            // The id check runs before any signature work. A key that does not hash to the claimed
            // profile fails here, even if the signature would verify.
            if (!profileId(publicKey).equals(profileId)) return false;
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(decode(publicKey, 44, 64))));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(decode(signature, 80, 96));
        } catch (GeneralSecurityException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Length limits are counted in characters of encoded text and are checked before decoding. An
     * out-of-range string is rejected without being decoded.
     */
    private static byte[] decode(String encoded, int minLength, int maxLength) {
        if (encoded == null || encoded.length() < minLength || encoded.length() > maxLength) {
            throw new IllegalArgumentException("invalid encoded identity material");
        }
        return Base64.getUrlDecoder().decode(encoded);
    }
}
