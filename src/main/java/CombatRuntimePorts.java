/*
 * Implements the active-effect, telegraph and semantic-action runtime Source interfaces by passing
 * every call and its arguments unchanged to a Host and returning the Host's result. Host extends
 * the same three interfaces, so the runtimes receive this adapter, and all the behavior lives in
 * whatever object implements Host. The adapter keeps no state besides the Host reference and adds
 * no logic of its own.
 */
import java.awt.Color;

final class CombatRuntimePorts implements ActiveEffectPhaseRuntime.Source,
        EnemyTelegraphRuntime.Source,
        EnemySemanticActionRuntime.Source {
    /**
     * Set once in the constructor and used by every method.
     */
    private final Host host;

    CombatRuntimePorts(Host host) {
        this.host = host;
    }

    @Override
    public int worldWidth() {
        return host.worldWidth();
    }

    @Override
    public int worldHeight() {
        return host.worldHeight();
    }

    @Override
    public boolean hasSemanticActionEntities() {
        return host.hasSemanticActionEntities();
    }

    @Override
    public boolean hasDamagePuddles() {
        return host.hasDamagePuddles();
    }

    @Override
    public void beginEnemyQueryBatch(int areaX, int areaY) {
        host.beginEnemyQueryBatch(areaX, areaY);
    }

    @Override
    public void endEnemyQueryBatch() {
        host.endEnemyQueryBatch();
    }

    @Override
    public void rebuildEnemySpatialIndexIfDirty() {
        host.rebuildEnemySpatialIndexIfDirty();
    }

    @Override
    public void updateSemanticActionEntities() {
        host.updateSemanticActionEntities();
    }

    @Override
    public void updateDamagePuddles() {
        host.updateDamagePuddles();
    }

    @Override
    public void updateEnemyTelegraphs() {
        host.updateEnemyTelegraphs();
    }

    @Override
    public String fireSemantic(EnemyTelegraph telegraph) {
        return host.fireSemantic(telegraph);
    }

    @Override
    public double playerX() {
        return host.playerX();
    }

    @Override
    public double playerY() {
        return host.playerY();
    }

    @Override
    public int level() {
        return host.level();
    }

    @Override
    public void addEntity(SemanticActionEntity entity) {
        host.addEntity(entity);
    }

    @Override
    public void prewarmEntityBody(SemanticActionEntity entity) {
        host.prewarmEntityBody(entity);
    }

    @Override
    public void spawnCastSparks(Enemy enemy, Color color, int count) {
        host.spawnCastSparks(enemy, color, count);
    }

    @Override
    public void playActionSound(Enemy enemy, String actionId, boolean repeated) {
        host.playActionSound(enemy, actionId, repeated);
    }

    @Override
    public double blockedRayLength(double startX, double startY, double dirX, double dirY) {
        return host.blockedRayLength(startX, startY, dirX, dirY);
    }

    @Override
    public void moveEnemy(Enemy enemy, double pushX, double pushY) {
        host.moveEnemy(enemy, pushX, pushY);
    }

    @Override
    public void fireSemanticFollowup(String behavior, Enemy source, EnemyTelegraph telegraph) {
        host.fireSemanticFollowup(behavior, source, telegraph);
    }

    @Override
    public void recordFlowPhase(String phase, long nanoseconds) {
        host.recordFlowPhase(phase, nanoseconds);
    }

    /**
     * Joins the three Source interfaces into a single type, so one object can supply every call
     * this adapter forwards.
     */
    interface Host extends ActiveEffectPhaseRuntime.Source,
            EnemyTelegraphRuntime.Source,
            EnemySemanticActionRuntime.Source {
    }
}
