/*
 * Mutable layout container holding points in an unordered HashMap, nodes in insertion order via
 * LinkedHashMap, and link and port-route lists. hasLinks checks only links, ignoring portRoutes.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PassiveTreeLayout {
    final Map<String, PassiveTreePoint> points = new HashMap<>();
    final Map<String, PassiveTreeCustomNode> nodes = new LinkedHashMap<>();
    final List<PassiveTreeLink> links = new ArrayList<>();
    final List<PassivePortRouteSpec> portRoutes = new ArrayList<>();
    boolean replaceGenerated;

    boolean hasLinks() {
        return !links.isEmpty();
    }
}
