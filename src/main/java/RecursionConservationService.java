/*
 * Pools the preservation results recorded on board nodes into one Summary, taken either over every
 * node or over one node's chain of ancestors. It then turns the ancestor summary into an
 * Influence. summarize adds up each counter of every node whose bestPreservation has positive
 * capacity and builds a new PortalPreservationResult from the totals, so integrity is read from
 * the summed counts. influence relies on upstreamSummary, which climbs parentId links starting at
 * the node's parent and never includes the node itself.
 */
import java.util.ArrayList;
import java.util.List;

final class RecursionConservationService {
	record Summary(int recordedSignals, PortalPreservationResult preservation) {
		static final Summary EMPTY = new Summary(0, PortalPreservationResult.EMPTY);

		boolean recorded() {
			// Both conditions must hold; EMPTY fails both.
			return recordedSignals > 0 && preservation.totalCapacityPermille() > 0;
		}

		int integrityPercent() {
			return preservation.integrityPercent();
		}
	}

	Summary boardSummary(RecursionBoard board) {
		return board == null ? Summary.EMPTY : summarize(board.nodes());
	}

	Summary upstreamSummary(RecursionBoard board, RecursionBoard.Node node) {
		if (board == null || node == null) {
			return Summary.EMPTY;
		}
		List<RecursionBoard.Node> ancestors = new ArrayList<>();
		RecursionBoard.Node parent = board.node(node.parentId);
		// Caps the climb at one more step than the board has nodes, so parent links that loop back
		// cannot spin forever.
		int remaining = board.nodes().size() + 1;
		while (parent != null && remaining-- > 0) {
			ancestors.add(parent);
			parent = board.node(parent.parentId);
		}
		return summarize(ancestors);
	}

	Influence influence(RecursionBoard board, RecursionBoard.Node node) {
		Summary summary = upstreamSummary(board, node);
		// A null board or node yields EMPTY, which is not recorded, so node.kind below is never
		// read on a null node.
		if (!summary.recorded()) {
			return Influence.NONE;
		}
		int integrity = summary.integrityPercent();
		// Lower upstream integrity amplifies faults more: 35 gives 2, 55 gives 1, and 70 or above
		// gives 0.
		int faultAmplification = integrity < 40 ? 2 : integrity < 70 ? 1 : 0;
		// Only GATE nodes get a reduction: 92 gives 12, 80 gives 8, 60 gives 4, and below 50 gives
		// 0.
		int guardianShapeReductionPercent = node.kind == RecursionBoard.Kind.GATE
				? integrity >= 90 ? 12
						: integrity >= 75 ? 8
								: integrity >= 50 ? 4 : 0
				: 0;
		return new Influence(summary, faultAmplification, guardianShapeReductionPercent);
	}

	private Summary summarize(List<RecursionBoard.Node> ancestors) {
		if (ancestors == null || ancestors.isEmpty()) {
			return Summary.EMPTY;
		}
		int recorded = 0;
		int objectiveNodes = 0;
		int stabilizedNodes = 0;
		int capacity = 0;
		int saved = 0;
		int redCapacity = 0;
		int redSaved = 0;
		int greenCapacity = 0;
		int greenSaved = 0;
		int blueCapacity = 0;
		int blueSaved = 0;
		int yellowCapacity = 0;
		int yellowSaved = 0;
		for (RecursionBoard.Node ancestor : ancestors) {
			if (ancestor == null) {
				continue;
			}
			PortalPreservationResult result = ancestor.bestPreservation;
			// Nodes without a result or with no capacity are skipped and not counted, so recorded
			// counts only contributing ancestors.
			if (result == null || result.totalCapacityPermille() <= 0) {
				continue;
			}
			recorded++;
			objectiveNodes += result.objectiveNodes();
			stabilizedNodes += result.stabilizedNodes();
			capacity += result.totalCapacityPermille();
			saved += result.savedColorPermille();
			redCapacity += result.redCapacityPermille();
			redSaved += result.redSavedPermille();
			greenCapacity += result.greenCapacityPermille();
			greenSaved += result.greenSavedPermille();
			blueCapacity += result.blueCapacityPermille();
			blueSaved += result.blueSavedPermille();
			yellowCapacity += result.yellowCapacityPermille();
			yellowSaved += result.yellowSavedPermille();
		}
		// If every entry was skipped, the result is EMPTY rather than a zero-capacity summary.
		return recorded == 0 ? Summary.EMPTY
				: new Summary(recorded, new PortalPreservationResult(objectiveNodes, stabilizedNodes, capacity, saved,
						redCapacity, redSaved, greenCapacity, greenSaved, blueCapacity, blueSaved, yellowCapacity,
						yellowSaved));
	}

	record Influence(Summary upstream, int faultAmplification, int guardianShapeReductionPercent) {
		static final Influence NONE = new Influence(Summary.EMPTY, 0, 0);
	}
}
