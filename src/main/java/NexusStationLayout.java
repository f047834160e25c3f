/*
 * Places four stations around the point at half of centerX and centerY. Each station uses a
 * user-set offset when one exists, otherwise a default that depends on the shape. setPosition
 * clamps a scene point and stores it as an offset from that half-point, so position later returns
 * the clamped point. nearest hit-tests the computed positions, and encode and restore save and
 * reload only the custom offsets.
 */
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

final class NexusStationLayout {
    enum Station { STASH, CRAFTING, ARCHIVE, PORTAL }

    record Position(double x, double y) {}

    /**
     * Only customized stations have entries; a missing entry means the shape default applies.
     */
    private final Map<Station, Position> customOffsets = new EnumMap<>(Station.class);

    Position position(Station station, ShapeChoice shape, double centerX, double centerY) {
        Position offset = customOffsets.get(station);
        if (offset == null) {
            offset = defaultOffset(station, shape);
        }
        // With centerX 1200, centerY 800 and the SQUARE STASH default (-300, 0), the result is
        // (300, 400).
        return new Position(centerX / 2.0 + offset.x(), centerY / 2.0 + offset.y());
    }

    boolean customized(Station station) {
        return customOffsets.containsKey(station);
    }

    void resetPosition(Station station) {
        customOffsets.remove(station);
    }

    void setPosition(Station station, double sceneX, double sceneY, double centerX, double centerY) {
        if (station == null || !Double.isFinite(sceneX) || !Double.isFinite(sceneY)) {
            return;
        }
        // Keeps the point at least 96 from 0 and from centerX and centerY; with centerX 1000,
        // sceneX 20 becomes 96 and 950 becomes 904. When centerX is below 192 the result is always
        // 96.
        double clampedX = Math.max(96.0, Math.min(centerX - 96.0, sceneX));
        double clampedY = Math.max(96.0, Math.min(centerY - 96.0, sceneY));
        // Storing the point relative to the half-point lets position rebuild the clamped point
        // exactly.
        customOffsets.put(station, new Position(clampedX - centerX / 2.0,
                clampedY - centerY / 2.0));
    }

    Station nearest(double sceneX, double sceneY, ShapeChoice shape,
            double centerX, double centerY, double radius) {
        Station nearest = null;
        // A negative radius counts as 0. Comparing squared distances avoids a square root.
        double bestDistanceSq = Math.max(0.0, radius) * Math.max(0.0, radius);
        for (Station station : Station.values()) {
            Position position = position(station, shape, centerX, centerY);
            double dx = position.x() - sceneX;
            double dy = position.y() - sceneY;
            double distanceSq = dx * dx + dy * dy;
            // With <=, a point exactly at the radius counts, and on a tie the later station in
            // enum order wins.
            if (distanceSq <= bestDistanceSq) {
                nearest = station;
                bestDistanceSq = distanceSq;
            }
        }
        return nearest;
    }

    /**
     * Entries follow enum order, such as "STASH:-12.50:40.00". Locale.ROOT keeps '.' as the
     * decimal separator, so values never contain the ',' or ':' that other locales could insert.
     */
    String encode() {
        StringBuilder builder = new StringBuilder();
        for (Station station : Station.values()) {
            Position position = customOffsets.get(station);
            if (position == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(station.name()).append(':')
                    .append(String.format(Locale.ROOT, "%.2f", position.x())).append(':')
                    .append(String.format(Locale.ROOT, "%.2f", position.y()));
        }
        return builder.toString();
    }

    void restore(String encoded) {
        customOffsets.clear();
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        for (String part : encoded.split(";")) {
            // The -1 limit keeps an empty trailing field, so "STASH:1:" has three fields and then
            // fails in parseDouble.
            String[] fields = part.split(":", -1);
            if (fields.length != 3) {
                continue;
            }
            try {
                Station station = Station.valueOf(fields[0]);
                double x = Double.parseDouble(fields[1]);
                double y = Double.parseDouble(fields[2]);
                // NaN, infinities and offsets beyond 10000 in either direction are rejected.
                if (Double.isFinite(x) && Double.isFinite(y)
                        && Math.abs(x) <= 10_000 && Math.abs(y) <= 10_000) {
                    customOffsets.put(station, new Position(x, y));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    void reset() {
        customOffsets.clear();
    }

    private static Position defaultOffset(Station station, ShapeChoice shape) {
        // A null shape falls back to the SQUARE layout.
        ShapeChoice safeShape = shape == null ? ShapeChoice.SQUARE : shape;
        return switch (station) {
            case STASH -> switch (safeShape) {
                case SQUARE -> new Position(-300, 0);
                case TRIANGLE -> new Position(-300, 220);
                case CIRCLE -> new Position(-300, 150);
            };
            case CRAFTING -> switch (safeShape) {
                case SQUARE -> new Position(300, 0);
                case TRIANGLE -> new Position(300, 220);
                case CIRCLE -> new Position(300, -150);
            };
            case ARCHIVE -> switch (safeShape) {
                case SQUARE -> new Position(0, 300);
                case TRIANGLE -> new Position(0, 70);
                case CIRCLE -> new Position(300, 150);
            };
            case PORTAL -> switch (safeShape) {
                case SQUARE -> new Position(0, -300);
                case TRIANGLE -> new Position(0, -340);
                case CIRCLE -> new Position(-300, -150);
            };
        };
    }
}
