/**
 * Two gear categories, each carrying a display label.
 */
enum GearType {
    CORE("Core"),
    PERIPHERAL("Peripheral");

    final String label;

    GearType(String label) {
        this.label = label;
    }
}
