/*
 * Flattens a WorldSubsystem's circuit network, corridor dressings and substrate residues into
 * snapshot records, and rebuilds them from an InitialWorldSnapshot. Enums travel as their name()
 * strings and are restored with valueOf, so a constant name unknown on the receiving side makes
 * hydrate throw IllegalArgumentException. Node references become indexes into the nodes list, with
 * -1 for null or absent nodes, and rooms are reattached by index. Both sides therefore need the
 * same node and room lists in the same order. Colors travel as ARGB ints.
 */
import dev.branolio.simulation.InitialWorldSnapshot;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/** Converts generated map presentation state to and from the initial world snapshot. */
final class MultiplayerWorldPresentationProjection {
	/**
	 * Holds the captured lists in the same groups that InitialWorldSnapshot exposes; each list
	 * comes from Stream.toList and cannot be modified.
	 */
	record Snapshot(List<InitialWorldSnapshot.CircuitTerminal> terminals,
			List<InitialWorldSnapshot.CircuitRoomProfile> profiles,
			List<InitialWorldSnapshot.CircuitComponent> components,
			List<InitialWorldSnapshot.CircuitBus> buses,
			List<InitialWorldSnapshot.CorridorDressing> dressings,
			List<InitialWorldSnapshot.SubstrateResidue> residues) { }

	/**
	 * Reads the stage's current circuit network and prop lists; rooms are stored only by
	 * roomIndex, not as rectangles.
	 */
	static Snapshot capture(WorldSubsystem stage, List<ChromaticNode> nodes) {
		WorldCircuitNetwork circuit=stage.circuitNetwork;
		// Each anchor point is flattened into separate x and y values.
		List<InitialWorldSnapshot.CircuitTerminal> terminals=circuit.terminals().stream()
				.map(value->new InitialWorldSnapshot.CircuitTerminal(value.roomIndex(),value.anchor().x(),
						value.anchor().y(),value.purpose().name(),value.importance(),nodeIndex(nodes,value.node()),
						value.seed(),value.primary())).toList();
		List<InitialWorldSnapshot.CircuitRoomProfile> profiles=circuit.roomProfiles().stream()
				.map(value->new InitialWorldSnapshot.CircuitRoomProfile(value.roomIndex(),value.role().name(),
						value.importance(),value.seed())).toList();
		List<InitialWorldSnapshot.CircuitComponent> components=circuit.components().stream()
				.map(value->new InitialWorldSnapshot.CircuitComponent(value.roomIndex(),value.anchor().x(),
						value.anchor().y(),value.kind().name(),value.scale(),value.orientation(),
						nodeIndex(nodes,value.node()),value.seed())).toList();
		List<InitialWorldSnapshot.CircuitBus> buses=circuit.buses().stream()
				.map(value->new InitialWorldSnapshot.CircuitBus(value.id(),value.points().stream()
						.map(point->new InitialWorldSnapshot.CircuitPoint(point.x(),point.y())).toList(),
						value.lanes(),value.fromRoomIndex(),value.toRoomIndex(),nodeIndex(nodes,value.fromNode()),
						nodeIndex(nodes,value.toNode()),value.seed())).toList();
		List<InitialWorldSnapshot.CorridorDressing> dressings=stage.corridorDressings.stream()
				.map(value->new InitialWorldSnapshot.CorridorDressing(value.x(),value.y(),value.size(),
						value.kind().name(),value.substrate().name(),value.motif().name(),value.infection().name(),
						value.orientation(),value.variant(),value.seed())).toList();
		List<InitialWorldSnapshot.SubstrateResidue> residues=stage.substrateResidues.stream()
				.map(value->new InitialWorldSnapshot.SubstrateResidue(value.x(),value.y(),value.size(),
						value.roomIndex(),value.family().name(),value.kind().name(),value.variant(),value.seed(),
						value.color().getRGB())).toList();
		return new Snapshot(terminals,profiles,components,buses,dressings,residues);
	}

	/**
	 * Replaces the target's circuit network as a whole and refills its dressing and residue lists.
	 * A stale room index gets an empty rectangle, and a stale node index gets a null node.
	 */
	static void hydrate(InitialWorldSnapshot snapshot, MapBiome biome, List<Rectangle> rooms,
			List<ChromaticNode> nodes, WorldSubsystem target) {
		List<WorldCircuitNetwork.Terminal> terminals=new ArrayList<>();
		for(InitialWorldSnapshot.CircuitTerminal value:snapshot.circuitTerminals()) terminals.add(
				new WorldCircuitNetwork.Terminal(value.roomIndex(),room(rooms,value.roomIndex()),
						new WorldCircuitNetwork.Point(value.x(),value.y()),
						WorldCircuitNetwork.Purpose.valueOf(value.purpose()),value.importance(),
						node(nodes,value.nodeIndex()),value.seed(),value.primary()));
		List<WorldCircuitNetwork.RoomProfile> profiles=new ArrayList<>();
		for(InitialWorldSnapshot.CircuitRoomProfile value:snapshot.circuitRoomProfiles()) profiles.add(
				new WorldCircuitNetwork.RoomProfile(value.roomIndex(),room(rooms,value.roomIndex()),
						WorldCircuitNetwork.RoomRole.valueOf(value.role()),value.importance(),value.seed()));
		List<WorldCircuitNetwork.Component> components=new ArrayList<>();
		for(InitialWorldSnapshot.CircuitComponent value:snapshot.circuitComponents()) components.add(
				new WorldCircuitNetwork.Component(value.roomIndex(),room(rooms,value.roomIndex()),
						new WorldCircuitNetwork.Point(value.x(),value.y()),
						WorldCircuitNetwork.ComponentKind.valueOf(value.kind()),value.scale(),
						value.orientation(),node(nodes,value.nodeIndex()),value.seed()));
		List<WorldCircuitNetwork.Bus> buses=new ArrayList<>();
		for(InitialWorldSnapshot.CircuitBus value:snapshot.circuitBuses()) buses.add(
				new WorldCircuitNetwork.Bus(value.id(),value.points().stream()
						.map(point->new WorldCircuitNetwork.Point(point.x(),point.y())).toList(),value.lanes(),
						value.fromRoomIndex(),value.toRoomIndex(),node(nodes,value.fromNodeIndex()),
						node(nodes,value.toNodeIndex()),value.seed()));
		// The map seed comes from the snapshot and the biome from the caller, not from the
		// captured records.
		target.replaceCircuitNetwork(new WorldCircuitNetwork(biome,snapshot.mapSeed(),terminals,profiles,
				components,buses));
		// The existing lists are cleared and refilled in place.
		target.corridorDressings.clear();
		for(InitialWorldSnapshot.CorridorDressing value:snapshot.corridorDressings()) target.corridorDressings.add(
				new WorldCorridorDressing(value.x(),value.y(),value.size(),
						WorldCorridorDressing.Kind.valueOf(value.kind()),
						WorldFloorSubstrate.Property.valueOf(value.substrate()),
						WorldCorridorDressing.BiomeMotif.valueOf(value.motif()),
						WorldCorridorDressing.Infection.valueOf(value.infection()),value.orientation(),
						value.variant(),value.seed()));
		// As with dressings, residues from any earlier world are removed before the snapshot's are
		// added.
		target.substrateResidues.clear();
		for(InitialWorldSnapshot.SubstrateResidue value:snapshot.substrateResidues()) target.substrateResidues.add(
				new WorldSubstrateResidue(value.x(),value.y(),value.size(),value.roomIndex(),
						WorldSubstratePropPlanService.Family.valueOf(value.family()),
						WorldSubstratePropPlanService.Kind.valueOf(value.kind()),value.variant(),value.seed(),
						new Color(value.colorArgb(),true)));
	}

	/**
	 * indexOf compares with equals and returns the first match, or -1 when the node is absent, the
	 * same value used for null.
	 */
	private static int nodeIndex(List<ChromaticNode> nodes, ChromaticNode node) {
		return node==null ? -1 : nodes.indexOf(node);
	}
	/**
	 * Any out-of-range index, including -1, resolves to no node.
	 */
	private static ChromaticNode node(List<ChromaticNode> nodes, int index) {
		return index>=0 && index<nodes.size() ? nodes.get(index) : null;
	}
	/**
	 * An out-of-range index gives an empty rectangle at the origin instead of null.
	 */
	private static Rectangle room(List<Rectangle> rooms, int index) {
		return index>=0 && index<rooms.size() ? rooms.get(index) : new Rectangle();
	}
}
