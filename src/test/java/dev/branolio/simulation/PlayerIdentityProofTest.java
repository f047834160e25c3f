/*
 * Tests PlayerIdentityProof. A freshly issued identity signs a message with its private key, and
 * verify accepts the signature only for the same profile id, public key and message. Malformed
 * keys make sign and profileId throw, while verify just returns false.
 */
package dev.branolio.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerIdentityProofTest {
    @Test
    void issuedIdentitySignsAndVerifiesOnlyForItsOwnKeyAndMessage() {
        PlayerIdentityProof.Identity identity = PlayerIdentityProof.issue();
        // The profile id is derived from the public key, which lets verify check that a claimed
        // key belongs to a claimed id.
        assertEquals(PlayerIdentityProof.profileId(identity.publicKey()), identity.profileId());

        String signature = PlayerIdentityProof.sign(identity.privateKey(), "hello lobby");
        assertTrue(PlayerIdentityProof.verify(identity.profileId(), identity.publicKey(), "hello lobby", signature));
        // Adding a single character to the message is enough to make verification fail.
        assertFalse(PlayerIdentityProof.verify(identity.profileId(), identity.publicKey(), "hello lobby!", signature));

        PlayerIdentityProof.Identity other = PlayerIdentityProof.issue();
        // Another key, or a key claimed under another profile id, does not verify.
        assertFalse(PlayerIdentityProof.verify(other.profileId(), other.publicKey(), "hello lobby", signature));
        assertFalse(PlayerIdentityProof.verify(other.profileId(), identity.publicKey(), "hello lobby", signature));
    }

    @Test
    void malformedKeysAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> PlayerIdentityProof.sign("short", "message"));
        assertThrows(IllegalArgumentException.class, () -> PlayerIdentityProof.profileId("not-a-key"));
        // Unlike sign and profileId, verify reports malformed input as false rather than throwing.
        assertFalse(PlayerIdentityProof.verify("id", "not-a-key", "message", "signature"));
    }
}
