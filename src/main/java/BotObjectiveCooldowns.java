/*
 * Keeps the objective keys a bot has given up on. reject adds a key to the rejected set. Only
 * synthetic keys, which have bit 62 set by key, also get an expiry tick and are released by
 * advance once it is reached; other keys stay until clear. advance moves the internal clock
 * forward one tick, so it must be called once per tick for expiries to land on time.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class BotObjectiveCooldowns {
    static final int RETRY_TICKS = 300;
    private static final long SYNTHETIC = 1L << 62;

    enum Kind {CLUTTER, TESSERA, TRIAL, MOTE, PRISM, CACHE, FRAGMENT, PORTAL, SEAL,
        ROOM, FOLLOW, RETREAT, HAZARD_DETOUR}

    private final Set<Long> rejected = new HashSet<>();
    private final Map<Long, Long> expiry = new HashMap<>();
    private long tick;

    // Synthetic key: flag bit, kind in the top byte, hashed rounded position below.
    static long key(Kind kind, double x, double y) {
        // The position is rounded to whole units, so points that round to the same coordinates
        // share a key. The mask keeps the low 56 bits of the hash, the kind's ordinal sits at bit
        // 56 and up, bit 62 marks the key as synthetic, and bit 63 stays clear, so keys are never
        // negative.
        long hashed = Math.round(x) * 0x9E3779B97F4A7C15L ^ Math.round(y) * -4417276706812531889L;
        hashed = (hashed ^ hashed >>> 30) * 0xBF58476D1CE4E5B9L;
        hashed ^= hashed >>> 27;
        return SYNTHETIC | ((long) kind.ordinal() << 56) | (hashed & 0x00ffffffffffffffL);
    }

    void advance() {
        tick++;
        Iterator<Map.Entry<Long, Long>> iterator = expiry.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> expired = iterator.next();
            // For example, a key rejected at tick 10 with the default duration expires at 310 and
            // is released by the advance that moves the clock to 310.
            if (expired.getValue() <= tick) {
                rejected.remove(expired.getKey());
                iterator.remove();
            }
        }
    }

    void reject(long key) {
        reject(key, RETRY_TICKS);
    }

    void reject(long key, int duration) {
        rejected.add(key);
        // Keys without the synthetic bit get no expiry and stay rejected until clear.
        if ((key & SYNTHETIC) != 0L) {
            // The duration is floored at RETRY_TICKS, and merging with max means a repeated
            // rejection can extend an expiry but never shorten it.
            expiry.merge(key, tick + Math.max(RETRY_TICKS, duration), Math::max);
        }
    }

    boolean contains(long key) { return rejected.contains(key); }
    Set<Long> rejected() { return rejected; }

    void clear() {
        rejected.clear();
        expiry.clear();
        tick = 0L;
    }
}
