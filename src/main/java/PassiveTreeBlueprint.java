import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder of node specs and link specs; both lists start empty.
 */
class PassiveTreeBlueprint {
    final List<PassiveNodeSpec> nodes = new ArrayList<>();
    final List<PassiveLinkSpec> links = new ArrayList<>();
}
