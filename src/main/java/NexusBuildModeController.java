/** Holds transient Nexus layout mode state. */
final class NexusBuildModeController {
	private boolean active;
	private NexusStationLayout.Station heldStation;
	private NexusStationLayout.Position originalPosition;
	private boolean originalPositionCustomized;

	boolean active() { return active; }
	NexusStationLayout.Station heldStation() { return heldStation; }
	void enable() { active = true; }

	void disable() {
		active = false;
		heldStation = null;
		originalPosition = null;
		originalPositionCustomized = false;
	}

	/**
	 * Only one station can be held at a time, and only while the mode is active. A rejected pickup
	 * returns false and changes nothing. The position and its customised flag are kept so that
	 * cancel can hand them back.
	 */
	boolean pickUp(NexusStationLayout.Station station, NexusStationLayout.Position position, boolean customized) {
		if (!active || heldStation != null || station == null || position == null) return false;
		heldStation = station;
		originalPosition = position;
		originalPositionCustomized = customized;
		return true;
	}

	/**
	 * Returns the held station, or null if none is held, and clears all held state without
	 * checking active.
	 */
	NexusStationLayout.Station place() {
		NexusStationLayout.Station placed = heldStation;
		heldStation = null;
		originalPosition = null;
		originalPositionCustomized = false;
		return placed;
	}

	boolean originalPositionCustomized() { return originalPositionCustomized; }

	/**
	 * Returns the position recorded at pickup, or null, and clears the customised flag too. Read
	 * originalPositionCustomized before calling cancel or place.
	 */
	NexusStationLayout.Position cancel() {
		NexusStationLayout.Position original = originalPosition;
		heldStation = null;
		originalPosition = null;
		originalPositionCustomized = false;
		return original;
	}
}
