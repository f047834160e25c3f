package dev.branolio.ui;

public final class InformationDensityService {
	/** Global player-facing density: compact keeps the primary play HUD sparse, while detailed reveals readouts hidden by normal play. */
	public enum Density { COMPACT, DETAILED }
	private InformationDensityService() {}
	/**
	 * Bit 0x80 of the movement input selects DETAILED, and being dead always forces COMPACT.
	 */
	public static Density fromInput(int movementInput, boolean dead) { return !dead && (movementInput & 0x80) != 0 ? Density.DETAILED : Density.COMPACT; }
	public static boolean detailed(int movementInput, boolean dead) { return fromInput(movementInput, dead) == Density.DETAILED; }
}
