/**
 * Holds a roll's name, effect text and stat part in final fields.
 */
class EtchRoll {
	final String name;
	final String effect;
	final GearNamePart stats;

	EtchRoll(String name, String effect, GearNamePart stats) {
		this.name = name;
		this.effect = effect;
		this.stats = stats;
	}
}
