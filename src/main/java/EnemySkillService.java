/*
 * Defines the integer ids of enemy skills and forwards cast start and skill selection to
 * EnemyAbilityRuntime and EnemyAbilityKit. Support and recovery skills are classified here. The
 * ids run from 0 to 16 without gaps, and EnemySkillBalanceConfig keys its tuning by these same
 * values.
 */
import java.util.Random;

final class EnemySkillService {
  static final int BOLT = 0;
  static final int VOLLEY = 1;
  static final int NOVA = 2;
  static final int SLOW_FIELD = 3;
  static final int LUNGE = 4;
  static final int GROUND_SLAM = 5;
  static final int RAY = 6;
  static final int SQUARE_BULWARK_FIELD = 7;
  static final int SQUARE_AFTERSHOCK_FIELD = 8;
  static final int CIRCLE_SPORE = 9;
  static final int CIRCLE_RENEWAL_FIELD = 10;
  static final int TRIANGLE_NEEDLE = 11;
  static final int TRIANGLE_HASTE_FIELD = 12;
  static final int BULWARK_SEED = 13;
  static final int MENDING_NODE = 14;
  static final int VECTOR_GATE = 15;
  static final int FRACTURE_MINE = 16;
  /**
   * One runtime serves every tryStartCast call, so any state it keeps is shared across all
   * enemies.
   */
  private static final EnemyAbilityRuntime RUNTIME = new EnemyAbilityRuntime();

  private EnemySkillService() {
  }

  static EnemyTelegraph tryStartCast(Enemy enemy, double targetX, double targetY,
      Random random, LineOfSight lineOfSight) {
    return RUNTIME.tryStartCast(enemy, targetX, targetY, random, lineOfSight);
  }

  static int selectSkill(Enemy enemy, double distance) {
    return EnemyAbilityKit.selectSkill(enemy, distance);
  }

  static int selectSkill(Enemy enemy, double distance, Random random) {
    return EnemyAbilityKit.selectSkill(enemy, distance, random);
  }

  /**
   * A null enemy yields false rather than an exception.
   */
  static boolean sparkProjectiles(Enemy enemy) {
    return enemy != null && enemy.hasModifier(EnemyModifierId.SPARKS);
  }

  static boolean isSupportSkill(int skill) {
    return skill == CIRCLE_RENEWAL_FIELD || skill == SQUARE_BULWARK_FIELD
      || skill == TRIANGLE_HASTE_FIELD || skill == MENDING_NODE || skill == VECTOR_GATE;
  }

  /**
   * Every recovery skill is also a support skill, so isSupportSkill is true wherever this is.
   */
  static boolean isRecoverySkill(int skill) {
    return skill == CIRCLE_RENEWAL_FIELD || skill == MENDING_NODE;
  }

  /**
   * Supplied by the caller and passed straight through to the runtime, so casting code can test
   * sight between two points without depending on map types.
   */
  interface LineOfSight {
    boolean clear(double fromX, double fromY, double toX, double toY);
  }
}
