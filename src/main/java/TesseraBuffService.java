/*
 * Static helpers for three buff types that index a caller-owned int array holding each buff's
 * remaining frames, where any value above zero means the buff is active. Callers roll or clamp a
 * type index, then read, count, shorten or zero the array through these methods, and look up the
 * same index for a display name, color, effect sentence and one-letter label. The display lookups
 * match only DAMAGE and WARD, so any other index gets the speed values.
 */
import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

final class TesseraBuffService {
    static final int DAMAGE = 0;
    static final int WARD = 1;
    static final int SPEED = 2;
    static final int COUNT = 3;

    /**
     * 30 * 60 = 1800 frames, the duration meant to be written into an array slot.
     */
    static final int DURATION_FRAMES = 30 * 60;
    /**
     * The effectText strings repeat these percentages as literals, so a change here must be made
     * there too.
     */
    static final double DAMAGE_BONUS = 0.22;
    static final double WARD_REDUCTION = 0.18;
    static final double SPEED_BONUS = 0.22;

    private TesseraBuffService() {
    }

    static int randomType(Random random) {
        // Returns 0, 1 or 2, each equally likely, because COUNT is one past the highest type
        // index.
        return random.nextInt(COUNT);
    }

    static int clampType(int type) {
        // Forces any int into DAMAGE..SPEED, for example 5 becomes 2 and -1 becomes 0.
        return Math.max(DAMAGE, Math.min(SPEED, type));
    }

    static boolean has(int[] activeBuffFrames, int type) {
        // An index outside the array yields false instead of throwing.
        return type >= 0 && type < activeBuffFrames.length && activeBuffFrames[type] > 0;
    }

    static int activeCount(int[] activeBuffFrames) {
        int count = 0;
        for (int frames : activeBuffFrames) {
            if (frames > 0) {
                count++;
            }
        }
        return count;
    }

    // Shortens the buff with the most remaining frames.
    static void reduceStrongest(int[] activeBuffFrames, int amount) {
        // Stays -1 when no slot is above zero, so an empty or all-expired array is left untouched.
        int strongestType = -1;
        int strongestFrames = 0;
        for (int index = 0; index < activeBuffFrames.length; index++) {
            // The strict comparison keeps the first of tied slots, so for {300, 900, 900} index 1
            // is chosen, and an amount of 1000 sets it to 0, not -100.
            if (activeBuffFrames[index] > strongestFrames) {
                strongestFrames = activeBuffFrames[index];
                strongestType = index;
            }
        }
        if (strongestType >= 0) {
            activeBuffFrames[strongestType] = Math.max(0, activeBuffFrames[strongestType] - amount);
        }
    }

    static void clear(int[] activeBuffFrames) {
        Arrays.fill(activeBuffFrames, 0);
    }

    /**
     * Any index other than DAMAGE or WARD, including out-of-range ones, reaches the speed text.
     */
    static String name(int type) {
        if (type == DAMAGE) {
            return Text.t("tessera.buff.damage");
        }
        if (type == WARD) {
            return Text.t("tessera.buff.ward");
        }
        return Text.t("tessera.buff.speed");
    }

    static Color color(int type) {
        if (type == DAMAGE) {
            return new Color(255, 142, 116);
        }
        if (type == WARD) {
            return new Color(111, 224, 255);
        }
        return new Color(106, 214, 143);
    }

    static String effectText(int type) {
        if (type == DAMAGE) {
            return "+22% attack damage.";
        }
        if (type == WARD) {
            return "18% additional incoming damage reduction.";
        }
        return "+22% movement speed.";
    }

    static String shortLabel(int type) {
        if (type == DAMAGE) {
            return "D";
        }
        if (type == WARD) {
            return "W";
        }
        return "S";
    }
}
