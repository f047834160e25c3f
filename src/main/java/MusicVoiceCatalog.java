/*
 * Maps each voice role to a fixed, immutable list of voices and turns a free-form voice id into an
 * id that the role's list holds, falling back to that role's default. The same id appears under
 * more than one role (glass, reed), so every lookup is scoped by role. defaults picks a starting
 * melody, lead and bass trio from a layer name. For an unrecognised layer it picks the trio from
 * the phase instead.
 */
import java.util.List;

/** Registry of instrument voices with player-facing names. */
final class MusicVoiceCatalog {
	enum Role { MELODY, LEAD, BASS }

	static final String DEFAULT_MELODY = "sine";
	static final String DEFAULT_LEAD = "prism";
	static final String DEFAULT_BASS = "resonant";

	/**
	 * toString returns label, so a voice shown in a list or combo box appears under its
	 * player-facing name rather than its id.
	 */
	record Voice(String id, String label, Role role) {
		@Override public String toString() { return label; }
	}

	record Selection(String melody, String lead, String bass) {}

	private static final List<Voice> MELODY = List.of(
		new Voice(DEFAULT_MELODY, "Clear Sine", Role.MELODY),
		new Voice("glass", "Glass Chime", Role.MELODY),
		new Voice("reed", "Hollow Reed", Role.MELODY),
		new Voice("bowed", "Bowed Facet", Role.MELODY),
		new Voice("grit", "Facet Guitar", Role.MELODY));
	private static final List<Voice> LEAD = List.of(
		new Voice(DEFAULT_LEAD, "Prism Lead", Role.LEAD),
		new Voice("pulse", "Pulse Edge", Role.LEAD),
		new Voice("glass", "Glass Needle", Role.LEAD),
		new Voice("reed", "Reed Signal", Role.LEAD));
	private static final List<Voice> BASS = List.of(
		new Voice(DEFAULT_BASS, "Resonant Bass", Role.BASS),
		new Voice("sub", "Round Sub", Role.BASS),
		new Voice("pluck", "Tension Pluck", Role.BASS),
		new Voice("drive", "Driven Lattice", Role.BASS));

	private MusicVoiceCatalog() {}

	static List<Voice> voices(Role role) {
		return switch (role) {
			case MELODY -> MELODY;
			case LEAD -> LEAD;
			case BASS -> BASS;
		};
	}

	/**
	 * The id is trimmed and compared without regard to case, and the catalog's own spelling is
	 * returned. For example, " GLASS " under MELODY yields "glass". Null or unknown ids yield the
	 * role default, so the result is never null.
	 */
	static String normalize(Role role, String id) {
		if (id != null) {
			for (Voice voice : voices(role)) if (voice.id().equalsIgnoreCase(id.trim())) return voice.id();
		}
		return switch (role) {
			case MELODY -> DEFAULT_MELODY;
			case LEAD -> DEFAULT_LEAD;
			case BASS -> DEFAULT_BASS;
		};
	}

	static Selection defaults(String layer, int phase) {
		// A null layer is treated as GAME. Any other name is trimmed and upper-cased before
		// matching, so " boss " selects the BOSS trio.
		return switch (layer == null ? "GAME" : layer.trim().toUpperCase()) {
			case "MENU" -> new Selection("sine", "glass", "sub");
			case "NEXUS" -> new Selection("glass", "glass", "sub");
			case "DANGER" -> new Selection("reed", "pulse", "drive");
			case "BOSS" -> new Selection("bowed", "prism", "drive");
			// floorMod keeps negative phases in 0..3. Phase -1 maps to 3 and gives
			// grit/reed/drive, and phase 4 wraps to 0 and gives the three defaults.
			default -> switch (Math.floorMod(phase, 4)) {
				case 1 -> new Selection("glass", "pulse", "pluck");
				case 2 -> new Selection("reed", "glass", "sub");
				case 3 -> new Selection("grit", "reed", "drive");
				default -> new Selection(DEFAULT_MELODY, DEFAULT_LEAD, DEFAULT_BASS);
			};
		};
	}
}
