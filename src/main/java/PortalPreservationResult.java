/** Chromatic preservation totals for a portal room. */
record PortalPreservationResult(
        int objectiveNodes,
        int stabilizedNodes,
        int totalCapacityPermille,
        int savedColorPermille,
        int redCapacityPermille,
        int redSavedPermille,
        int greenCapacityPermille,
        int greenSavedPermille,
        int blueCapacityPermille,
        int blueSavedPermille,
        int yellowCapacityPermille,
        int yellowSavedPermille) {
    /**
     * All-zero result that decode returns for any blank or malformed input.
     */
    static final PortalPreservationResult EMPTY =
            new PortalPreservationResult(0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Normalises every field: counts and capacities are floored at 0, stabilized nodes are capped
     * at objective nodes, and each saved amount is clamped into 0..its capacity. Each capacity is
     * clamped before its saved value because the saved clamp uses it; e.g. capacity -5 with saved
     * 30 gives capacity 0 and saved 0.
     */
    PortalPreservationResult {
        objectiveNodes = Math.max(0, objectiveNodes);
        stabilizedNodes = Math.max(0, Math.min(objectiveNodes, stabilizedNodes));
        totalCapacityPermille = Math.max(0, totalCapacityPermille);
        savedColorPermille = clamp(savedColorPermille, 0, totalCapacityPermille);
        redCapacityPermille = Math.max(0, redCapacityPermille);
        redSavedPermille = clamp(redSavedPermille, 0, redCapacityPermille);
        greenCapacityPermille = Math.max(0, greenCapacityPermille);
        greenSavedPermille = clamp(greenSavedPermille, 0, greenCapacityPermille);
        blueCapacityPermille = Math.max(0, blueCapacityPermille);
        blueSavedPermille = clamp(blueSavedPermille, 0, blueCapacityPermille);
        yellowCapacityPermille = Math.max(0, yellowCapacityPermille);
        yellowSavedPermille = clamp(yellowSavedPermille, 0, yellowCapacityPermille);
    }

    /**
     * Saved over total capacity in thousandths, e.g. 450 saved of 600 gives 750; zero capacity
     * returns 0 instead of dividing.
     */
    int integrityPermille() {
        if (totalCapacityPermille <= 0) return 0;
        return clamp((int) Math.round(savedColorPermille * 1000.0 / totalCapacityPermille), 0, 1000);
    }

    /**
     * Math.round rounds .5 upward, so 755 permille gives 76 and 750 gives 75.
     */
    int integrityPercent() { return (int) Math.round(integrityPermille() / 10.0); }

    /**
     * A null channel gives 0; the switch expression covers every channel, so it needs no default
     * branch.
     */
    int savedFor(ChromaticNode.Channel channel) {
        if (channel == null) return 0;
        return switch (channel) {
            case RED -> redSavedPermille;
            case GREEN -> greenSavedPermille;
            case BLUE -> blueSavedPermille;
            case YELLOW -> yellowSavedPermille;
        };
    }

    int capacityFor(ChromaticNode.Channel channel) {
        if (channel == null) return 0;
        return switch (channel) {
            case RED -> redCapacityPermille;
            case GREEN -> greenCapacityPermille;
            case BLUE -> blueCapacityPermille;
            case YELLOW -> yellowCapacityPermille;
        };
    }

    /**
     * e.g. 120 saved of 300 capacity gives 40; zero capacity gives 0.
     */
    int integrityPercentFor(ChromaticNode.Channel channel) {
        int capacity = capacityFor(channel);
        return capacity <= 0
                ? 0 : clamp((int) Math.round(savedFor(channel) * 100.0 / capacity), 0, 100);
    }

    /**
     * Strict > keeps the earliest channel in declaration order on a tie, and starting best at -1
     * lets the first channel win even when every saved value is 0.
     */
    ChromaticNode.Channel dominantChannel() {
        var dominant = ChromaticNode.Channel.YELLOW;
        int best = -1;
        for (var channel : ChromaticNode.Channel.values()) {
            int saved = savedFor(channel);
            if (saved > best) {
                dominant = channel;
                best = saved;
            }
        }
        return dominant;
    }

    /**
     * Twelve colon-separated integers in component order, which decode reads back in the same
     * order.
     */
    String encode() {
        return objectiveNodes + ":" + stabilizedNodes + ":"
                + totalCapacityPermille + ":" + savedColorPermille + ":"
                + redCapacityPermille + ":" + redSavedPermille + ":"
                + greenCapacityPermille + ":" + greenSavedPermille + ":"
                + blueCapacityPermille + ":" + blueSavedPermille + ":"
                + yellowCapacityPermille + ":" + yellowSavedPermille;
    }

    static PortalPreservationResult decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return EMPTY;
        // Limit -1 keeps trailing empty fields, so an empty last value is still counted and then
        // fails parseInt instead of being dropped.
        String[] parts = encoded.split(":", -1);
        if (parts.length != 12) return EMPTY;
        try {
            // Parsed values pass through the compact constructor, so out-of-range numbers are
            // clamped rather than rejected.
            return new PortalPreservationResult(
                    Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]), Integer.parseInt(parts[5]),
                    Integer.parseInt(parts[6]), Integer.parseInt(parts[7]),
                    Integer.parseInt(parts[8]), Integer.parseInt(parts[9]),
                    Integer.parseInt(parts[10]), Integer.parseInt(parts[11]));
        } catch (NumberFormatException ignored) {
            // Any non-numeric or overflowing part yields EMPTY instead of throwing.
            return EMPTY;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
