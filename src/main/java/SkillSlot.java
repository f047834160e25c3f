/*
 * Holds one skill binding's fixed data, from input label to cooldown length. Its only mutable
 * field, cooldownRemaining, is not set by the constructor and so starts at zero.
 */
import java.awt.Color;

class SkillSlot {
  final String input;
  final String name;
  final String description;
  final ActiveSkillBalanceConfig.ActiveSkillId actionId;
  final Color color;
  final int keyCode;
  final double colorCost;
  final int cooldownFrames;
  int cooldownRemaining;

  SkillSlot(String input, String name, String description, ActiveSkillBalanceConfig.ActiveSkillId actionId, Color color, int keyCode, double colorCost, int cooldownFrames) {
    this.input = input;
    this.name = name;
    this.description = description;
    this.actionId = actionId;
    this.color = color;
    this.keyCode = keyCode;
    this.colorCost = colorCost;
    this.cooldownFrames = cooldownFrames;
  }
}
