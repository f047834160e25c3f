/*
 * Assigns a substrate property to every floor tile of a map grid by rewriting each cell of
 * floorVariants in place into the packed form that WorldFloorSubstrate.encode builds, keeping each
 * cell's low visual byte. generate first stamps every tile with the biome's default property, or
 * INERT where the tile is blocked. Unless the biome is null or ECHO_NEXUS, it then paints an
 * elliptical themed patch in each room and themed 7×7-tile blocks over the remaining open tiles. A
 * shared painted grid makes the corridor pass skip room tiles. Every random choice comes from the
 * integer mix of the seed, so the same seed and input always give the same layout.
 */
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.List;

final class WorldFloorLayoutGenerator {
  enum Theme {
    STANDARD,
    POROUS,
    OVERGROWN,
    FACETED,
    CORRUPTED
  }

  /**
   * tileCounts holds only tiles repainted by the room and corridor passes; tiles left with the
   * first-pass encoding are not counted, and a theme that was never painted has no key rather than
   * a zero.
   */
  record Result(WorldFloorSubstrate.Property defaultProperty, EnumMap<Theme, Integer> tileCounts) {}

  /**
   * Delegates with MapLayoutDialect.BIOME_STANDARD; the dialect is consulted only when choosing
   * PRISM_GALLERY themes.
   */
  Result generate(
      MapBiome biome,
      int biomeIndex,
      long seed,
      boolean[][] blocked,
      int[][] floorVariants,
      List<Rectangle> rooms
  ) {
    return generate(
        biome,
        biomeIndex,
        seed,
        blocked,
        floorVariants,
        rooms,
        MapLayoutDialect.BIOME_STANDARD
    );
  }

  Result generate(
      MapBiome biome,
      int biomeIndex,
      long seed,
      boolean[][] blocked,
      int[][] floorVariants,
      List<Rectangle> rooms,
      MapLayoutDialect layoutDialect
  ) {
    // Rejected grids leave floorVariants untouched and report no themed tiles. Row lengths are not
    // checked: width comes from row 0 and is applied to every row of both arrays.
    if (blocked == null || floorVariants == null
        || blocked.length == 0
        || floorVariants.length != blocked.length) {
      return new Result(defaultProperty(biome, biomeIndex), new EnumMap<>(Theme.class));
    }
    WorldFloorSubstrate.Property standard = defaultProperty(biome, biomeIndex);
    EnumMap<Theme, Integer> counts = new EnumMap<>(Theme.class);
    int height = blocked.length;
    int width = blocked[0].length;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Blocked tiles get INERT whatever the biome, which matches WorldFloorSubstrate.has
        // reporting only INERT for blocked tiles.
        int flags = blocked[y][x]
            ? WorldFloorSubstrate.flags(WorldFloorSubstrate.Property.INERT)
            : WorldFloorSubstrate.flags(standard);
        // visualVariant keeps only the low 8 bits, so re-encoding an already encoded cell replaces
        // its old flags rather than merging with them.
        floorVariants[y][x] = WorldFloorSubstrate.encode(
            WorldFloorSubstrate.visualVariant(floorVariants[y][x]), flags);
      }
    }
    // A null biome and ECHO_NEXUS keep the uniform encoding from the first pass and report no
    // themed tiles.
    if (biome == null || biome == MapBiome.ECHO_NEXUS) {
      return new Result(WorldFloorSubstrate.Property.INERT, counts);
    }
    // painted marks every open tile inside any room, including tiles outside the room's ellipse,
    // so the corridor pass leaves whole rooms alone.
    boolean[][] painted = new boolean[height][width];
    if (rooms != null) {
      for (int index = 0; index < rooms.size(); index++) {
        Rectangle room = rooms.get(index);
        if (room == null) {
          continue;
        }
        // A room covering the grid's centre tile is always STANDARD, which repaints the whole room
        // with the biome default. The theme roll uses the room's list index, so reordering rooms
        // changes their themes.
        Theme theme = room.contains(width / 2, height / 2)
            ? Theme.STANDARD
            : chooseRoomTheme(biome, layoutDialect, seed, index);
        paintRoomCluster(room, theme, biome, seed, index, blocked, floorVariants, painted, counts);
      }
    }
    paintCorridorClusters(biome, layoutDialect, seed, blocked, floorVariants, painted, counts);
    return new Result(standard, counts);
  }

  /**
   * Exhaustive switch over MapBiome with no default, so a new biome constant needs a case here to
   * compile.
   */
  static WorldFloorSubstrate.Property defaultProperty(MapBiome biome, int biomeIndex) {
    if (biome == null) {
      return WorldFloorSubstrate.Property.INERT;
    }
    return switch (biome) {
      case ASHEN_VECTOR -> WorldFloorSubstrate.Property.POROUS;
      case VERDANT_MOSAIC -> WorldFloorSubstrate.Property.OVERGROWN;
      case VIOLET_DEPTHS -> WorldFloorSubstrate.Property.FACETED;
      case PRISM_GALLERY, GILDED_FRACTAL -> WorldFloorSubstrate.Property.HARD;
      case ECHO_NEXUS -> WorldFloorSubstrate.Property.INERT;
    };
  }

  private Theme chooseRoomTheme(MapBiome biome, MapLayoutDialect layoutDialect,
      long seed, int roomIndex) {
    // Mixes the seed, room index and biome ordinal with a fixed 17 into a roll of 0..99 that the
    // threshold chains split. For example, ASHEN_VECTOR gives POROUS for 0–51 (52%), STANDARD for
    // 52–73, FACETED for 74–89 and CORRUPTED for 90–99, so a roll of 60 yields STANDARD.
    int roll = Math.floorMod(mix(seed, roomIndex, biome.ordinal(), 17), 100);
    // PRISM_GALLERY with a dialect uses the profile tables; without one it falls through to its
    // own case below.
    if (biome == MapBiome.PRISM_GALLERY && layoutDialect != null) {
      return prismTheme(layoutDialect.substrateProfile(), roll);
    }
    return switch (biome) {
      case ASHEN_VECTOR -> roll < 52 ? Theme.POROUS
          : roll < 74 ? Theme.STANDARD
          : roll < 90 ? Theme.FACETED
          : Theme.CORRUPTED;
      case VERDANT_MOSAIC -> roll < 48 ? Theme.OVERGROWN
          : roll < 73 ? Theme.POROUS
          : roll < 90 ? Theme.CORRUPTED
          : Theme.STANDARD;
      case VIOLET_DEPTHS -> roll < 44 ? Theme.FACETED
          : roll < 70 ? Theme.CORRUPTED
          : roll < 88 ? Theme.POROUS
          : Theme.STANDARD;
      case PRISM_GALLERY -> roll < 58 ? Theme.STANDARD
          : roll < 75 ? Theme.FACETED
          : roll < 90 ? Theme.POROUS
          : Theme.CORRUPTED;
      case GILDED_FRACTAL -> roll < 62 ? Theme.STANDARD
          : roll < 86 ? Theme.FACETED
          : Theme.POROUS;
      case ECHO_NEXUS -> Theme.STANDARD;
    };
  }

  /**
   * Takes the same 0..99 roll as chooseRoomTheme. RESTRAINED keeps 82% of rooms STANDARD, while
   * FRACTURED_PATCHES keeps only 30%.
   */
  private Theme prismTheme(MapLayoutDialect.SubstrateProfile profile, int roll) {
    return switch (profile) {
      case RESTRAINED -> roll < 82 ? Theme.STANDARD
          : roll < 92 ? Theme.FACETED
          : roll < 98 ? Theme.POROUS
          : Theme.CORRUPTED;
      case FACETED_VEINS -> roll < 35 ? Theme.STANDARD
          : roll < 80 ? Theme.FACETED
          : roll < 92 ? Theme.POROUS
          : Theme.CORRUPTED;
      case POROUS_SEAMS -> roll < 38 ? Theme.STANDARD
          : roll < 52 ? Theme.FACETED
          : roll < 90 ? Theme.POROUS
          : Theme.CORRUPTED;
      case ATRIUM_RINGS -> roll < 62 ? Theme.STANDARD
          : roll < 85 ? Theme.FACETED
          : roll < 95 ? Theme.POROUS
          : Theme.CORRUPTED;
      case FRACTURED_PATCHES -> roll < 30 ? Theme.STANDARD
          : roll < 66 ? Theme.FACETED
          : roll < 84 ? Theme.POROUS
          : Theme.CORRUPTED;
      case CIRCUIT_BANDS -> roll < 48 ? Theme.STANDARD
          : roll < 80 ? Theme.FACETED
          : roll < 94 ? Theme.POROUS
          : Theme.CORRUPTED;
      case BIOME_DEFAULT -> roll < 58 ? Theme.STANDARD
          : roll < 75 ? Theme.FACETED
          : roll < 90 ? Theme.POROUS
          : Theme.CORRUPTED;
    };
  }

  private void paintRoomCluster(
      Rectangle room,
      Theme theme,
      MapBiome biome,
      long seed,
      int roomIndex,
      boolean[][] blocked,
      int[][] floorVariants,
      boolean[][] painted,
      EnumMap<Theme, Integer> counts
  ) {
    // The centre shifts by up to 16% of the room size either way (signed lies in [-1, 1]), and the
    // radii span 30–48% of the size but never drop below 2 tiles. Each draw uses its own salt.
    // Example: width 10 with positive 0.5 gives rx = 10 × 0.39 = 3.9.
    double cx = room.getCenterX() + signed(seed, roomIndex, 31) * room.width * 0.16;
    double cy = room.getCenterY() + signed(seed, roomIndex, 47) * room.height * 0.16;
    double rx = Math.max(2.0, room.width * (0.30 + positive(seed, roomIndex, 53) * 0.18));
    double ry = Math.max(2.0, room.height * (0.30 + positive(seed, roomIndex, 71) * 0.18));
    int flags = flagsFor(theme, biome);
    // Clamps the room to the grid, so a room partly outside it is painted only where it overlaps.
    int xStart = Math.max(0, room.x);
    int yStart = Math.max(0, room.y);
    int yEnd = Math.min(blocked.length, room.y + room.height);
    for (int y = yStart; y < yEnd; y++) {
      int xEnd = Math.min(blocked[y].length, room.x + room.width);
      for (int x = xStart; x < xEnd; x++) {
        if (blocked[y][x]) {
          continue;
        }
        // Marked before the ellipse test, so open room tiles outside the patch keep their
        // first-pass encoding and the corridor pass does not theme them either.
        painted[y][x] = true;
        double dx = (x + 0.5 - cx) / rx;
        double dy = (y + 0.5 - cy) / ry;
        // Squared normalised distance, where 1.0 is the ellipse edge; edgeNoise moves that edge by
        // at most ±0.18 along a wavy pattern offset per room.
        double dist = dx * dx + dy * dy;
        double edgeNoise = Math.sin((x + roomIndex * 3) * 0.48) * 0.10
            + Math.cos((y - roomIndex) * 0.41) * 0.08;
        // STANDARD rooms skip the ellipse test and recolour and count every open tile.
        if (theme == Theme.STANDARD || dist <= 1.0 + edgeNoise) {
          floorVariants[y][x] = WorldFloorSubstrate.encode(
              WorldFloorSubstrate.visualVariant(floorVariants[y][x]), flags);
          counts.merge(theme, 1, Integer::sum);
        }
      }
    }
  }

  private void paintCorridorClusters(MapBiome biome, MapLayoutDialect layoutDialect, long seed,
      boolean[][] blocked, int[][] floorVariants,
      boolean[][] painted, EnumMap<Theme, Integer> counts) {
    for (int y = 0; y < blocked.length; y++) {
      for (int x = 0; x < blocked[y].length; x++) {
        if (blocked[y][x] || painted[y][x]) {
          continue;
        }
        // Dividing the coordinates by 7 gives every tile in one 7×7 block the same roll, so
        // corridor themes appear as blocky patches.
        int clusterRoll = Math.floorMod(mix(seed, x / 7, y / 7, biome.ordinal()), 100);
        Theme theme = corridorTheme(biome, layoutDialect, clusterRoll);
        // STANDARD tiles keep the first-pass default and are not counted.
        if (theme == Theme.STANDARD) {
          continue;
        }
        floorVariants[y][x] = WorldFloorSubstrate.encode(
            WorldFloorSubstrate.visualVariant(floorVariants[y][x]), flagsFor(theme, biome));
        counts.merge(theme, 1, Integer::sum);
      }
    }
  }

  /**
   * Corridor tables leave most rolls STANDARD (RESTRAINED themes only rolls 0–11), so corridors
   * are themed more sparsely than rooms. Only FRACTURED_PATCHES and VIOLET_DEPTHS can yield
   * CORRUPTED here.
   */
  private Theme corridorTheme(MapBiome biome, MapLayoutDialect layoutDialect, int roll) {
    if (biome == MapBiome.PRISM_GALLERY && layoutDialect != null) {
      return switch (layoutDialect.substrateProfile()) {
        case RESTRAINED -> roll < 8 ? Theme.FACETED
            : roll < 12 ? Theme.POROUS
            : Theme.STANDARD;
        case FACETED_VEINS -> roll < 34 ? Theme.FACETED
            : roll < 42 ? Theme.POROUS
            : Theme.STANDARD;
        case POROUS_SEAMS -> roll < 12 ? Theme.FACETED
            : roll < 42 ? Theme.POROUS
            : Theme.STANDARD;
        case ATRIUM_RINGS -> roll < 22 ? Theme.FACETED
            : roll < 28 ? Theme.POROUS
            : Theme.STANDARD;
        case FRACTURED_PATCHES -> roll < 28 ? Theme.FACETED
            : roll < 42 ? Theme.POROUS
            : roll < 48 ? Theme.CORRUPTED
            : Theme.STANDARD;
        case CIRCUIT_BANDS -> roll < 30 ? Theme.FACETED
            : roll < 42 ? Theme.POROUS
            : Theme.STANDARD;
        case BIOME_DEFAULT -> roll < 16 ? Theme.FACETED
            : roll < 24 ? Theme.POROUS
            : Theme.STANDARD;
      };
    }
    return switch (biome) {
      case ASHEN_VECTOR -> roll < 30 ? Theme.POROUS
          : roll < 42 ? Theme.FACETED
          : Theme.STANDARD;
      case VERDANT_MOSAIC -> roll < 36 ? Theme.OVERGROWN
          : roll < 52 ? Theme.POROUS
          : Theme.STANDARD;
      case VIOLET_DEPTHS -> roll < 28 ? Theme.CORRUPTED
          : roll < 46 ? Theme.FACETED
          : Theme.STANDARD;
      case PRISM_GALLERY -> roll < 16 ? Theme.FACETED
          : roll < 24 ? Theme.POROUS
          : Theme.STANDARD;
      case GILDED_FRACTAL -> roll < 24 ? Theme.FACETED : Theme.STANDARD;
      case ECHO_NEXUS -> Theme.STANDARD;
    };
  }

  /**
   * OVERGROWN and CORRUPTED set the same two bits, POROUS and OVERGROWN, so on a tile they read
   * alike and differ only in which count they add to.
   */
  private int flagsFor(Theme theme, MapBiome biome) {
    return switch (theme) {
      case STANDARD -> WorldFloorSubstrate.flags(defaultProperty(biome, 1));
      case POROUS -> WorldFloorSubstrate.flags(WorldFloorSubstrate.Property.POROUS);
      case OVERGROWN -> WorldFloorSubstrate.flags(
          WorldFloorSubstrate.Property.OVERGROWN,
          WorldFloorSubstrate.Property.POROUS);
      case FACETED -> WorldFloorSubstrate.flags(
          WorldFloorSubstrate.Property.FACETED,
          WorldFloorSubstrate.Property.HARD);
      case CORRUPTED -> WorldFloorSubstrate.flags(
          WorldFloorSubstrate.Property.POROUS,
          WorldFloorSubstrate.Property.OVERGROWN);
    };
  }

  private double signed(long seed, int index, int salt) {
    // Maps positive's [0, 1] onto [-1, 1].
    return positive(seed, index, salt) * 2.0 - 1.0;
  }

  private double positive(long seed, int index, int salt) {
    // floorMod keeps the remainder in 0..9999 even for negative hashes, and dividing by 9999 makes
    // both ends reachable, giving a value in [0, 1].
    return Math.floorMod(mix(seed, index, salt, 0), 10_000) / 9_999.0;
  }

  private int mix(long seed, int index, int salt, int biomeOrdinal) {
    // Folds the 64-bit seed into 32 bits by XORing its halves, XORs in each input times an odd
    // constant, then scrambles with a shift-multiply-shift step. int overflow wraps and the result
    // can be negative, so callers apply floorMod.
    int value = (int) (seed ^ (seed >>> 32));
    value ^= index * 73_856_093;
    value ^= salt * 19_349_663;
    value ^= biomeOrdinal * 83_492_791;
    value = (value ^ (value >>> 16)) * 0x7feb352d;
    return value ^ (value >>> 15);
  }
}
