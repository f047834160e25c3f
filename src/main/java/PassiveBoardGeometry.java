/*
 * Static layout helpers for the passive board. They place module sockets around their module's
 * major node, using per-shape offset tables scaled by a spread factor. They also size a centred
 * keystone icon and compute port positions around a node from per-shape angles and radii. The
 * shape is the lowercased region id; offsets fall back to the square table, and ports fall back to
 * circle when the region is missing.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PassiveBoardGeometry {
    /**
     * Applied to every offset table by spread; for example 68 becomes round(98.6) = 99.
     */
    private static final double MODULE_SOCKET_SPREAD = 1.45;
    /**
     * The icon's side is 46% of the bounds width, never less than 36.
     */
    private static final double KEYSTONE_ICON_SCALE = 0.46;

    private PassiveBoardGeometry() {
    }

    /**
     * First pass indexes majors by module id, with a later duplicate replacing an earlier one.
     * Second pass moves each socket to its major's position plus the offset at its ordinal.
     * Sockets with no major, a bad suffix, or an ordinal past the table's end keep their current
     * position. Example: "….socket.2" in a circle region gets ordinal 1, offset (68,0) scaled to
     * (99,0), so it lands 99 to the right of the major.
     */
    static void arrangeModuleSockets(List<SkillNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        Map<String, SkillNode> majorsByModule = new HashMap<>();
        for (SkillNode node : nodes) {
            if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR && !node.passiveModuleId.isBlank()) {
                majorsByModule.put(node.passiveModuleId, node);
            }
        }
        for (SkillNode node : nodes) {
            if (node.passiveRole != PassiveNodeRole.MODULE_SOCKET || node.passiveModuleId.isBlank()) {
                continue;
            }
            SkillNode major = majorsByModule.get(node.passiveModuleId);
            int ordinal = socketOrdinal(node.id);
            if (major == null || ordinal < 0) {
                continue;
            }
            // Decided by module id prefix; it only changes the table for triangle regions.
            boolean starterRegionModule = isStarterRegionModule(node.passiveModuleId);
            int[][] offsets = moduleSocketOffsets(node.passiveRegionId, starterRegionModule);
            if (ordinal >= offsets.length) {
                continue;
            }
            node.x = major.x + offsets[ordinal][0];
            node.y = major.y + offsets[ordinal][1];
        }
    }

    /**
     * A null region, or any shape not listed, uses the square table; a fresh scaled array is built
     * on every call.
     */
    static int[][] moduleSocketOffsets(String regionId, boolean starterRegion) {
        int[][] offsets;
        String shape = regionId == null ? "square" : regionId.toLowerCase(Locale.ROOT);
        if (shape.equals("circle")) {
            offsets = new int[][]{{0, -68}, {68, 0}, {0, 68}, {-68, 0}};
        } else if (shape.equals("triangle") && starterRegion) {
            offsets = new int[][]{{0, -56}, {-58, 48}, {58, 48}, {0, 72}};
        } else if (shape.equals("triangle")) {
            offsets = new int[][]{{0, -78}, {-74, 58}, {74, 58}, {0, 86}};
        } else if (shape.equals("diamond")) {
            offsets = new int[][]{{0, -74}, {74, 0}, {0, 74}, {-74, 0}};
        } else if (shape.equals("pentagon")) {
            offsets = new int[][]{{0, -74}, {70, -10}, {42, 66}, {-42, 66}, {-70, -10}};
        } else if (shape.equals("hexagon")) {
            offsets = new int[][]{{-66, -38}, {0, -76}, {66, -38}, {66, 38}, {0, 76}, {-66, 38}};
        } else {
            offsets = new int[][]{{-82, -82}, {82, -82}, {-82, 82}, {82, 82}};
        }
        return spread(offsets);
    }

    static Rectangle keystoneIconBounds(Rectangle bounds) {
        if (bounds == null || bounds.isEmpty()) {
            return new Rectangle();
        }
        // Example: width 100 gives 46, while width 60 gives round(27.6) = 28, which is raised to
        // 36.
        int size = Math.max(36, (int) Math.round(bounds.width * KEYSTONE_ICON_SCALE));
        return new Rectangle(
                bounds.x + bounds.width / 2 - size / 2,
                bounds.y + bounds.height / 2 - size / 2,
                size,
                size);
    }

    private static int[][] spread(int[][] offsets) {
        int[][] result = new int[offsets.length][2];
        for (int idx = 0; idx < offsets.length; idx++) {
            result[idx][0] = (int) Math.round(offsets[idx][0] * MODULE_SOCKET_SPREAD);
            result[idx][1] = (int) Math.round(offsets[idx][1] * MODULE_SOCKET_SPREAD);
        }
        return result;
    }

    /**
     * The number after the last ".socket." minus one, so "socket.1" maps to 0. "socket.0" and
     * non-numeric suffixes both give -1, and the socket is then skipped.
     */
    private static int socketOrdinal(String id) {
        if (id == null) {
            return -1;
        }
        int marker = id.lastIndexOf(".socket.");
        if (marker < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring(marker + ".socket.".length())) - 1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static boolean isStarterRegionModule(String moduleId) {
        return moduleId.startsWith("square.")
                || moduleId.startsWith("triangle.")
                || moduleId.startsWith("circle.");
    }

    /**
     * Needs exact lowercase names; square and anything unlisted get 190.
     */
    static int moduleHalfSize(String shape) {
        if (shape.equals("triangle")) {
            return 150;
        }
        if (shape.equals("circle")) {
            return 160;
        }
        if (shape.equals("diamond")) {
            return 150;
        }
        if (shape.equals("pentagon") || shape.equals("hexagon")) {
            return 170;
        }
        return 190;
    }

    /**
     * Callers must pass a non-null node, since portRadius and the x/y reads use it. In AWT's
     * y-down space, angle -π/2 points up. Example: a plain square node at (100,100) has radius 190
     * + 28 = 218, so port 1 (angle 0) lands at (318,100).
     */
    static Point portWorldPoint(SkillNode node, int port) {
        String shape = ownerShape(node);
        double angle = portAngle(shape, port, portCount(node));
        double radius = portRadius(node, shape);
        int x = node.x + (int) Math.round(Math.cos(angle) * radius);
        int y = node.y + (int) Math.round(Math.sin(angle) * radius);
        return new Point(x, y);
    }

    /**
     * Circle, diamond, square and unknown shapes all get four ports.
     */
    static int portCount(SkillNode node) {
        String shape = ownerShape(node);
        if (shape.equals("triangle")) {
            return 3;
        }
        if (shape.equals("pentagon")) {
            return 5;
        }
        if (shape.equals("hexagon")) {
            return 6;
        }
        return 4;
    }

    static String ownerShape(SkillNode node) {
        if (node == null || node.passiveRegionId == null || node.passiveRegionId.isBlank()) {
            return "circle";
        }
        return node.passiveRegionId.toLowerCase(Locale.ROOT);
    }

    /**
     * floorMod wraps negative or oversized port numbers; for example triangle port -1 maps to
     * index 2, giving 5π/6. Other shapes space their ports evenly starting from the top, so
     * pentagon port 1 is at -π/2 + 2π/5.
     */
    private static double portAngle(String shape, int port, int portCount) {
        if (shape.equals("triangle")) {
            return new double[]{-Math.PI / 2.0, Math.PI / 6.0, 5.0 * Math.PI / 6.0}[Math.floorMod(port, 3)];
        }
        if (shape.equals("square")) {
            return new double[]{-Math.PI / 2.0, 0.0, Math.PI / 2.0, Math.PI}[Math.floorMod(port, 4)];
        }
        if (shape.equals("diamond")) {
            return new double[]{-Math.PI / 4.0, Math.PI / 4.0, 3.0 * Math.PI / 4.0, -3.0 * Math.PI / 4.0}[Math.floorMod(port, 4)];
        }
        return -Math.PI / 2.0 + Math.floorMod(port, portCount) * Math.PI * 2.0 / portCount;
    }

    private static double portRadius(SkillNode node, String shape) {
        // Region roots use much larger radii than module nodes, whose radius is their half size
        // plus 28.
        if (node.passiveRole == PassiveNodeRole.REGION_ROOT) {
            if (shape.equals("circle")) {
                return 880.0;
            }
            if (shape.equals("triangle")) {
                return 910.0;
            }
            return 1000.0;
        }
        return moduleHalfSize(shape) + 28;
    }
}
