/*
 * Mutable holder for one run's discovered recipes, achievements, story flags, recovered shape
 * fragments, and kill and portal-clear counters; callers read and change the fields directly.
 */
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/** Discoveries, achievements, story flags and counters tracked for the run. */
final class RunState {
  final Set<String> discoveredRecipes = new HashSet<>();
  final Set<String> unlockedAchievements = new HashSet<>();
  final Set<StoryFlag> storyFlags = EnumSet.noneOf(StoryFlag.class);
  final Set<ShapeFragmentDef> recoveredShapeFragments = EnumSet.noneOf(ShapeFragmentDef.class);
  final Set<ShapeFragmentDef> runRecoveredShapeFragments = EnumSet.noneOf(ShapeFragmentDef.class);
  int lifetimeEnemyKills;
  int sPlusPortalClears;
  int sPlusPlusPortalClears;

  /**
   * Resets only the story flags and both fragment sets; recipes, achievements and the counters are
   * kept.
   */
  void clearStoryRunState() {
    storyFlags.clear();
    recoveredShapeFragments.clear();
    runRecoveredShapeFragments.clear();
  }
}
