/*
 * Holds one shape's skill scalars, immutable once built by SkillScalarBalanceConfig, and turns
 * them into tooltip text, ranked labels and build weights. The tooltip, the tag order and the
 * contribution ranking share one rule: entries at or below 0.0001 are dropped. What remains either
 * keeps the fixed Shape, Regen, Physical, Magic, Red, Green, Blue order or is sorted by descending
 * value.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SkillScalingProfile {
  final ShapeChoice shape;
  final boolean genericStrikeBase;
  final double redDamage;
  final double greenDamage;
  final double blueDamage;
  final double physicalDamage;
  final double magicDamage;
  final double maxShapeDamage;
  final double shapeRegenDamage;
  final double buildPhysicalWeight;
  final double buildMagicWeight;
  final double buildShapeWeight;
  final double buildColorWeight;
  final double buildRedWeight;
  final double buildGreenWeight;
  final double buildBlueWeight;
  final double buildYellowWeight;
  final List<String> tags;

  SkillScalingProfile(
      ShapeChoice shape,
      boolean genericStrikeBase,
      double redDamage,
      double greenDamage,
      double blueDamage,
      double physicalDamage,
      double magicDamage,
      double maxShapeDamage,
      double shapeRegenDamage,
      double buildPhysicalWeight,
      double buildMagicWeight,
      double buildShapeWeight,
      double buildColorWeight,
      double buildRedWeight,
      double buildGreenWeight,
      double buildBlueWeight,
      double buildYellowWeight,
      List<String> tags
  ) {
    this.shape = shape;
    this.genericStrikeBase = genericStrikeBase;
    this.redDamage = redDamage;
    this.greenDamage = greenDamage;
    this.blueDamage = blueDamage;
    this.physicalDamage = physicalDamage;
    this.magicDamage = magicDamage;
    this.maxShapeDamage = maxShapeDamage;
    this.shapeRegenDamage = shapeRegenDamage;
    this.buildPhysicalWeight = buildPhysicalWeight;
    this.buildMagicWeight = buildMagicWeight;
    this.buildShapeWeight = buildShapeWeight;
    this.buildColorWeight = buildColorWeight;
    this.buildRedWeight = buildRedWeight;
    this.buildGreenWeight = buildGreenWeight;
    this.buildBlueWeight = buildBlueWeight;
    this.buildYellowWeight = buildYellowWeight;
    this.tags = tags;
  }

  /**
   * Returns a newly built profile from the balance loaded when the config class initialized.
   */
  static SkillScalingProfile forShape(ShapeChoice shape) {
    return SkillScalarBalanceConfig.profileForShape(shape);
  }

  /**
   * Returns an empty string when every scalar is at or below 0.0001. With the SQUARE defaults it
   * gives "Scales with Shape x0.12, Regen x7.50, Physical x0.12".
   */
  String tooltipLine() {
    StringBuilder tooltip = new StringBuilder("Scales with ");
    boolean appended = false;
    for (ScalingEntry entry : tooltipEntries()) {
      appended = appendScaling(tooltip, appended, entry.label, entry.value);
    }
    return appended ? tooltip.toString() : "";
  }

  /**
   * Sorts by descending value, and the list sort is stable, so ties keep entry order. The SQUARE
   * defaults give [Regen, Shape, Physical].
   */
  List<String> orderedTooltipTags() {
    List<ScalingEntry> entries = new ArrayList<>(tooltipEntries());
    entries.removeIf(entry -> entry.value <= 0.0001);
    entries.sort(Comparator.comparingDouble((ScalingEntry entry) -> entry.value).reversed());
    List<String> ordered = new ArrayList<>();
    for (ScalingEntry entry : entries) ordered.add(entry.label);
    return ordered;
  }

  /**
   * Weights each base scalar by the caller's matching scale before ranking, and labels regen
   * "Shape Regen", unlike the tooltip. For example, magicScale 10 with magicDamage 0.45 scores
   * 4.5, while a zero or negative scale drops the entry.
   */
  List<String> contributionTags(
      double redScale,
      double greenScale,
      double blueScale,
      double physicalScale,
      double magicScale,
      double shapeScale,
      double shapeRegenScale
  ) {
    List<ScalingEntry> entries = List.of(
        new ScalingEntry("Shape", shapeScale * maxShapeDamage),
        new ScalingEntry("Shape Regen", shapeRegenScale * shapeRegenDamage),
        new ScalingEntry("Physical", physicalScale * physicalDamage),
        new ScalingEntry("Magic", magicScale * magicDamage),
        new ScalingEntry("Red", redScale * redDamage),
        new ScalingEntry("Green", greenScale * greenDamage),
        new ScalingEntry("Blue", blueScale * blueDamage)
    );
    List<ScalingEntry> ordered = new ArrayList<>(entries);
    ordered.removeIf(entry -> entry.value <= 0.0001);
    ordered.sort(Comparator.comparingDouble((ScalingEntry entry) -> entry.value).reversed());
    List<String> tags = new ArrayList<>();
    for (ScalingEntry entry : ordered) tags.add(entry.label);
    return tags;
  }

  /**
   * Sets only the eight weight fields of the given BuildProfile and assigns nothing else on it.
   */
  void applyToBuildProfile(BuildProfile profile) {
    profile.physicalWeight = buildPhysicalWeight;
    profile.magicWeight = buildMagicWeight;
    profile.shapeWeight = buildShapeWeight;
    profile.colorWeight = buildColorWeight;
    profile.redWeight = buildRedWeight;
    profile.greenWeight = buildGreenWeight;
    profile.blueWeight = buildBlueWeight;
    profile.yellowWeight = buildYellowWeight;
  }

  private List<ScalingEntry> tooltipEntries() {
    return List.of(
        new ScalingEntry("Shape", maxShapeDamage),
        new ScalingEntry("Regen", shapeRegenDamage),
        new ScalingEntry("Physical", physicalDamage),
        new ScalingEntry("Magic", magicDamage),
        new ScalingEntry("Red", redDamage),
        new ScalingEntry("Green", greenDamage),
        new ScalingEntry("Blue", blueDamage)
    );
  }

  private static boolean appendScaling(StringBuilder tooltip, boolean appended, String label, double value) {
    if (value <= 0.0001) return appended;
    if (appended) tooltip.append(", ");
    tooltip.append(label).append(" x").append(format(value));
    return true;
  }

  // Whole numbers print without decimals, everything else with two.
  private static String format(double value) {
    // Values within 0.0001 of an integer print as that integer, so 2.00004 gives "2"; anything
    // else is rounded by %.2f, so 0.018 gives "0.02".
    if (Math.abs(value - Math.rint(value)) < 0.0001) return String.valueOf((int) Math.round(value));
    return String.format("%.2f", value);
  }

  private static final class ScalingEntry {
    final String label;
    final double value;

    ScalingEntry(String label, double value) {
      this.label = label;
      this.value = value;
    }
  }
}
