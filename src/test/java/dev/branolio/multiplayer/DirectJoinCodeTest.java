/*
 * Round-trips a loopback address, a port and a 32-character hex admission token through
 * DirectJoinCode. Decoding must tolerate surrounding spaces, missing dashes and lower case. It
 * must reject altered, truncated and null codes, and encoding must refuse a host name, port 0 and
 * a short token.
 */
package dev.branolio.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DirectJoinCodeTest {
    /**
     * 32 hex characters, the token length encode accepts here, unlike the four-character token
     * used below.
     */
    private static final String TOKEN = "00112233445566778899aabbccddeeff";

    @Test
    void encodedCodeDecodesToTheSameEndpointWhateverItsSpelling() {
        String code = DirectJoinCode.encode("127.0.0.1", 47_123, TOKEN);
        DirectJoinCode.Endpoint endpoint = DirectJoinCode.decode(code);
        assertEquals(new DirectJoinCode.Endpoint("127.0.0.1", 47_123, TOKEN), endpoint);
        // Padding, removed dashes and lower case must all decode to the same endpoint.
        assertEquals(endpoint, DirectJoinCode.decode("  " + code.replace("-", "").toLowerCase() + " "));
    }

    @Test
    void damagedCodesAndInvalidInputsAreRejected() {
        String code = DirectJoinCode.encode("127.0.0.1", 47_123, TOKEN);
        char first = code.charAt(0);
        // Swaps the first character between A and B so it always differs. Decoding must detect the
        // single changed character.
        String damaged = (first == 'A' ? 'B' : 'A') + code.substring(1);
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.decode(damaged));
        // A code missing its first character is refused.
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.decode(code.substring(1)));
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.decode(null));
        // A host name such as localhost is refused even though it names the same loopback host.
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.encode("localhost", 47_123, TOKEN));
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.encode("127.0.0.1", 0, TOKEN));
        assertThrows(IllegalArgumentException.class, () -> DirectJoinCode.encode("127.0.0.1", 47_123, "abcd"));
    }
}
