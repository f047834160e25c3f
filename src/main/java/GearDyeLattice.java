/*
 * Immutable counts of the four colour dyes deposited on a gear item. Every change returns a new
 * instance, and negative counts are raised to zero on construction. encode and decode convert it
 * to and from a comma-separated text of four numbers. Malformed text falls back to the empty
 * lattice.
 */
import java.util.Random;

record GearDyeLattice(int red, int green, int blue, int yellow) {
    static final GearDyeLattice EMPTY = new GearDyeLattice(0, 0, 0, 0);
    /**
     * The hard ceiling that add enforces, whatever the item level.
     */
    static final int MAX_DEPOSITS = 6;

    GearDyeLattice {
        red = Math.max(0, red);
        green = Math.max(0, green);
        blue = Math.max(0, blue);
        yellow = Math.max(0, yellow);
    }

    int total() {
        return red + green + blue + yellow;
    }

    // Returns the maximum dye capacity for a given item level.
    static int capacity(int itemLevel) {
        if (itemLevel >= 60) return 6;
        if (itemLevel >= 40) return 5;
        if (itemLevel >= 20) return 4;
        return 3;
    }

    boolean isEmpty() {
        return total() == 0;
    }

    /**
     * Any mod type that is not one of the four colour dyes counts as zero.
     */
    int count(GearModType type) {
        return switch (type) {
            case RED_DYE -> red;
            case GREEN_DYE -> green;
            case BLUE_DYE -> blue;
            case YELLOW_DYE -> yellow;
            default -> 0;
        };
    }

    boolean canAdd(GearModType type) {
        return type != null && type.isColorDye() && total() < MAX_DEPOSITS;
    }

    boolean canAdd(GearModType type, int itemLevel) {
        return type != null && type.isColorDye() && total() < capacity(itemLevel);
    }

    /**
     * Only the level-free cap of six is checked here. A caller that needs the item-level capacity
     * must test canAdd(type, itemLevel) first. A non-dye type leaves the lattice unchanged.
     */
    GearDyeLattice add(GearModType type) {
        if (!canAdd(type)) {
            return this;
        }
        return switch (type) {
            case RED_DYE -> new GearDyeLattice(red + 1, green, blue, yellow);
            case GREEN_DYE -> new GearDyeLattice(red, green + 1, blue, yellow);
            case BLUE_DYE -> new GearDyeLattice(red, green, blue + 1, yellow);
            case YELLOW_DYE -> new GearDyeLattice(red, green, blue, yellow + 1);
            default -> this;
        };
    }

    /**
     * Picks a deposit with odds in proportion to the counts. With red 2 and green 1, rolls 0 and 1
     * remove red and roll 2 removes green.
     */
    GearDyeLattice removeRandom(Random random) {
        if (isEmpty()) {
            return this;
        }
        int roll = random.nextInt(total());
        if (roll < red) {
            return new GearDyeLattice(red - 1, green, blue, yellow);
        }
        if (roll < red + green) {
            return new GearDyeLattice(red, green - 1, blue, yellow);
        }
        if (roll < red + green + blue) {
            return new GearDyeLattice(red, green, blue - 1, yellow);
        }
        return new GearDyeLattice(red, green, blue, yellow - 1);
    }

    String encode() {
        return red + "," + green + "," + blue + "," + yellow;
    }

    static GearDyeLattice decode(String value) {
        if (value == null || value.isBlank()) {
            return EMPTY;
        }
        // The limit of -1 keeps trailing empty fields. Text such as "1,2,3," therefore splits into
        // four parts, fails to parse and returns EMPTY.
        String[] parts = value.split(",", -1);
        if (parts.length != 4) {
            return EMPTY;
        }
        try {
            return new GearDyeLattice(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3])
            );
        } catch (NumberFormatException ignored) {
            return EMPTY;
        }
    }
}
