/*
 * Describes a party member to PartyReviveCoordinator: id, world position, defeat state, revival,
 * and a defeat event read once.
 */
package dev.branolio.simulation;

public interface PartyReviveParticipant {
    PlayerId playerId();
    double worldX();
    double worldY();
    boolean defeated();
    /**
     * Unless overridden, every defeated participant can be revived.
     */
    default boolean availableForRevive() { return true; }
    void reviveFromPartyDefeat(double shapeRatio, double colorRatio, int invulnerabilityTicks);
    boolean consumeDefeatEvent();
}
