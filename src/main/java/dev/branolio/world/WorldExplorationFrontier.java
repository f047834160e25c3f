package dev.branolio.world;

/** An exploration navigation lead in world-pixel coordinates. */
public record WorldExplorationFrontier(
    double x, double y, long tileKey, long explorationRevision) {
  /**
   * Tile Y fills the high 32 bits and tile X the low 32 bits, masked so a negative X cannot
   * sign-extend over Y. For example, (3, 2) gives 0x0000_0002_0000_0003.
   */
  public static long tileKey(int tileX, int tileY) {
    return (((long) tileY) << 32) ^ (((long) tileX) & 0xFFFF_FFFFL);
  }
}
