/** Tooltips for compact Gear controls. */
final class GearControlTooltipService {
    private GearControlTooltipService() {
    }

    /**
     * A null rarity gives no tooltip. The first line uses the lowercased label and the second the
     * label as it is, with "item" only when the count is 1; legendary adds a confirmation warning.
     */
    static String bulkScrapTooltip(Rarity rarity, int count) {
        if (rarity == null) return null;
        String label = rarity.label.toLowerCase();
        String itemWord = count == 1 ? "item" : "items";
        String tooltip = "Scrap " + label + " items in your Gear Lattice\n"
                + count + " " + rarity.label + " " + itemWord + " will be scrapped.";
        if (rarity == Rarity.LEGENDARY) {
            tooltip += "\nRequires confirmation. Scrapped items cannot be recovered.";
        }
        return tooltip;
    }
}
