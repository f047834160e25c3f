/*
 * Turns a parent node's preservation result into a signal charge from 0 to 4 for the parent's
 * non-trunk children. This happens either for one source right after it is preserved (propagate)
 * or by replaying every cleared parent (restoreEarnedSignal). The charge uses the integrity of the
 * child's required channel when the result has capacity there, and overall integrity otherwise.
 * requirementLabel reports that same fallback, and every charge is applied through the board's
 * setTransmittedSignalAtLeast.
 */
import java.util.ArrayList;
import java.util.List;

final class RecursionSignalPropagationService {
	static String requirementLabel(RecursionBoard board, RecursionBoard.Node node) {
		ChromaticNode.Channel required = board.requiredSignalChannel(node);
		RecursionBoard.Node parent = node == null ? null : board.node(node.parentId);
		// Matches the fallback in chargeForPreservation: a parent with capacity but none in the
		// required channel charges from overall integrity.
		if (parent != null && parent.bestPreservation.totalCapacityPermille() > 0
				&& parent.bestPreservation.capacityFor(required) == 0) {
			return "Overall color";
		}
		return required.label;
	}

	void restoreEarnedSignal(RecursionBoard board) {
		for (RecursionBoard.Node node : board.nodes()) {
			if (node.trunk) {
				continue;
			}
			RecursionBoard.Node parent = board.node(node.parentId);
			if (parent != null && parent.cleared) {
				board.setTransmittedSignalAtLeast(node, chargeForPreservation(parent.bestPreservation,
						board.requiredSignalChannel(node)));
			}
		}
	}

	private static int chargeForPreservation(PortalPreservationResult preservation, ChromaticNode.Channel channel) {
		return chargeForPercent(preservation.capacityFor(channel) > 0
				? preservation.integrityPercentFor(channel)
				: preservation.integrityPercent());
	}

	record Transmission(RecursionBoard.Node target, ChromaticNode.Channel channel, int previousCharge,
			int currentCharge) {
		boolean increased() {
			return currentCharge > previousCharge;
		}
	}

	List<Transmission> propagate(RecursionBoard board, RecursionBoard.Node source,
			PortalPreservationResult preservation) {
		if (board == null || source == null || preservation == null || preservation.totalCapacityPermille() <= 0) {
			return List.of();
		}
		List<Transmission> events = new ArrayList<>();
		for (RecursionBoard.Node destination : board.nodes()) {
			// Only direct children of the source receive a charge, and trunk nodes never do.
			if (destination.parentId != source.id || destination.trunk) {
				continue;
			}
			ChromaticNode.Channel channel = board.requiredSignalChannel(destination);
			int charge = chargeForPreservation(preservation, channel);
			int before = destination.transmittedSignalCharge;
			board.setTransmittedSignalAtLeast(destination, charge);
			Transmission transmission =
					new Transmission(destination, channel, before, destination.transmittedSignalCharge);
			// Children whose charge did not rise after the call are left out, so the returned list
			// holds only real increases.
			if (transmission.increased()) {
				events.add(transmission);
			}
		}
		return List.copyOf(events);
	}

	static int chargeForPercent(int percent) {
		// Integrity bands map to charges: 95 gives 4, 80 gives 3, 60 gives 2, 30 gives 1, and 24
		// gives 0.
		return percent >= 90 ? 4 : percent >= 75 ? 3 : percent >= 50 ? 2 : percent >= 25 ? 1 : 0;
	}
}
