/**
 * An immutable holder for one action component's order, type, id and parameters. isPayload returns
 * true for exactly eight types: projectile emitter, field, status effect, movement, melee strike,
 * summon, trap and state. It is false for any other type or a null type. toString joins the four
 * fields with single spaces.
 */
final class ActionComponent {
   final int order;
   final ActionComponentBalanceConfig.ComponentType type;
   final String id;
   final ActionParameters parameters;

   ActionComponent(int order, ActionComponentBalanceConfig.ComponentType type, String id, ActionParameters parameters) {
      this.order = order;
      this.type = type;
      this.id = id;
      this.parameters = parameters;
   }

   boolean isPayload() {
      return this.type == ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER
         || this.type == ActionComponentBalanceConfig.ComponentType.FIELD
         || this.type == ActionComponentBalanceConfig.ComponentType.STATUS_EFFECT
         || this.type == ActionComponentBalanceConfig.ComponentType.MOVEMENT
         || this.type == ActionComponentBalanceConfig.ComponentType.MELEE_STRIKE
         || this.type == ActionComponentBalanceConfig.ComponentType.SUMMON
         || this.type == ActionComponentBalanceConfig.ComponentType.TRAP
         || this.type == ActionComponentBalanceConfig.ComponentType.STATE;
   }

   @Override
   public String toString() {
      return this.order + " " + this.type + " " + this.id + " " + this.parameters;
   }
}
