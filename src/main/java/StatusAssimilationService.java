/**
 * Treats each of four statuses as one bit and turns a comma-separated eligibility string into a
 * mask; the string is case- and space-insensitive, unknown names are ignored, and null or blank
 * means none. newlyAssimilated returns the infected, eligible bits not yet assimilated, and
 * nextAssimilated takes only the lowest of them, in viral, slow, sunder, mark order. growthFor
 * grants spreadAmount per assimilated bit, capped by the remaining room: two bits with spread 3,
 * current 8 and max 10 give 2. displayName names the lowest set bit.
 */
final class StatusAssimilationService {
    static final int VIRAL = 1 << 0;
    static final int SLOW = 1 << 1;
    static final int SUNDER = 1 << 2;
    static final int MARK = 1 << 3;

    private StatusAssimilationService() { }

    static int allowedMask(String eligibleStatuses) {
        if (eligibleStatuses == null || eligibleStatuses.isBlank()) {
            return 0;
        }
        int mask = 0;
        for (String status : eligibleStatuses.split(",")) {
            mask |= switch (status.trim().toLowerCase()) {
                case "viral" -> VIRAL;
                case "slow" -> SLOW;
                case "sunder" -> SUNDER;
                case "mark" -> MARK;
                default -> 0;
            };
        }
        return mask;
    }

    static int newlyAssimilated(int assimilated, int infected,
            String eligibleStatuses) {
        return infected & allowedMask(eligibleStatuses) & ~assimilated;
    }

    static int nextAssimilated(int assimilated, int infected,
            String eligibleStatuses) {
        int candidate = newlyAssimilated(assimilated, infected,
                eligibleStatuses);
        return candidate == 0 ? 0 : Integer.lowestOneBit(candidate);
    }

    static int growthFor(int assimilated, int spreadAmount, int current,
            int max) {
        int capacity = Math.max(0, max - current);
        return Math.min(capacity,
                Integer.bitCount(assimilated) * Math.max(0, spreadAmount));
    }

    static String displayName(int status) {
        if ((status & VIRAL) != 0) return "Viral";
        if ((status & SLOW) != 0) return "Slow";
        if ((status & SUNDER) != 0) return "Sunder";
        if ((status & MARK) != 0) return "Mark";
        return "Status";
    }
}
