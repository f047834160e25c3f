/**
 * Holds one player's action presentation: attack offset and direction, model deformation, the
 * action animation timer, a pending action and the render pose.
 */
final class PlayerActionPresentationState {

    double attackVisualOffsetX;
    double attackVisualOffsetY;
    double attackVisualDirX = 1;
    double attackVisualDirY;
    final PlayerModelDeformation modelDeformation = new PlayerModelDeformation();
    final PlayerActionAnimationState actionAnimation =
            new PlayerActionAnimationState();
    PendingPlayerSemanticAction pendingAction;
    PlayerRenderPose renderPose;

    void clearPendingAction() {
        pendingAction = null;
        actionAnimation.cancel();
    }

    boolean interruptForDash(long tick) {
        // Checked before clearing, since clearPendingAction nulls the action and cancels the
        // animation; unlike resetAttackVisuals, this keeps the attack direction.
        boolean canceledAction = pendingAction != null
                || actionAnimation.active(tick);
        clearPendingAction();
        attackVisualOffsetX = 0;
        attackVisualOffsetY = 0;
        return canceledAction;
    }

    void resetAttackVisuals() {
        attackVisualOffsetX = 0;
        attackVisualOffsetY = 0;
        attackVisualDirX = 1;
        attackVisualDirY = 0;
    }
}
