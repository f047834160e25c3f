/*
 * Four item rarity tiers, each with a display label, a colour and a multiplier of 1, 2, 3 or 5.
 * standardValues returns values(), a new array in declaration order on each call.
 */
import java.awt.Color;

enum Rarity {
	COMMON("Common", new Color(190, 198, 205), 1),
	UNCOMMON("Uncommon", new Color(103, 205, 128), 2),
	RARE("Rare", new Color(92, 164, 246), 3),
	LEGENDARY("Legendary", new Color(241, 189, 76), 5);

	final String label;
	final Color color;
	final int multiplier;

	Rarity(String label, Color color, int multiplier) {
		this.label = label;
		this.color = color;
		this.multiplier = multiplier;
	}

	static Rarity[] standardValues() {
		return values();
	}

}
