/**
 * Immutable modifier descriptor. The full constructor clamps tier to at least 1 and branch and
 * investment to at least 0, leaving the prerequisite index unclamped. The short constructor uses
 * the level as both branch and investment.
 */
class ActiveSkillModifier {
  final String name;
  final int tier;
  final int branchIndex;
  final int requiredInvestment;
  final int prerequisiteIndex;

  ActiveSkillModifier(String name, int reqLevel) {
    this(name, 1, Math.max(0, reqLevel), reqLevel, -1);
  }
  ActiveSkillModifier(String name, int tier, int branchIndex, int requiredInvestment, int prerequisiteIndex) {
    this.name = name;
    this.tier = Math.max(1, tier);
    this.branchIndex = Math.max(0, branchIndex);
    this.requiredInvestment = Math.max(0, requiredInvestment);
    this.prerequisiteIndex = prerequisiteIndex;
  }
}
