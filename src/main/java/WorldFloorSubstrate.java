/**
 * Packs a floor tile's visual variant and its substrate properties into one int and answers
 * property queries against it. encode sets bit 30 as a marker, keeps the visual in bits 0–7 and
 * shifts a property bitmask from flags into bits 8 and up, one bit per Property ordinal. has reads
 * those bits for encoded tiles and otherwise falls back to a hash of the tile position, the raw
 * value and the biome. inherentMovementMultiplier builds on has, and spreadAffinity scales each
 * surface kind by a property.
 */
final class WorldFloorSubstrate {
  /**
   * Bit 30 sits above every property bit (8–12), so its presence alone tells an encoded value from
   * a raw variant.
   */
  private static final int ENCODED_MARKER = 1 << 30;
  private static final int VISUAL_MASK = 0xff;
  private static final int PROPERTY_SHIFT = 8;

  enum Property {
    HARD,
    POROUS,
    OVERGROWN,
    FACETED,
    INERT
  }

  private WorldFloorSubstrate() {
  }

  static boolean has(Property property, MapBiome biome, int encodedFloor,
      int tileX, int tileY, boolean blocked) {
    if (property == null) {
      return false;
    }
    // Blocked tiles are INERT and nothing else, whatever their encoding.
    if (blocked) {
      return property == Property.INERT;
    }

    if ((encodedFloor & ENCODED_MARKER) != 0) {
      return (encodedFloor & propertyBit(property)) != 0;
    }

    if (biome == MapBiome.ECHO_NEXUS) {
      return property == Property.INERT;
    }
    // Unencoded tiles get a stable 0..99 hash per position, and the ranges below split it. For
    // example, PRISM_GALLERY is FACETED for h below 32 and HARD from 32 up, never both.
    int h = Math.floorMod(mix(tileX, tileY, encodedFloor, biome), 100);
    return switch (property) {
      case INERT -> false;
      case HARD -> biome == MapBiome.PRISM_GALLERY && h >= 32
          || biome == MapBiome.GILDED_FRACTAL
          || biome == MapBiome.VIOLET_DEPTHS && h >= 62
          || biome == MapBiome.ASHEN_VECTOR && h >= 56;
      case POROUS -> biome == MapBiome.ASHEN_VECTOR && h < 24
          || biome == MapBiome.VERDANT_MOSAIC && h >= 38 && h < 72;
      case OVERGROWN -> biome == MapBiome.VERDANT_MOSAIC && h < 38;
      case FACETED -> (biome == MapBiome.PRISM_GALLERY
          || biome == MapBiome.VIOLET_DEPTHS) && h < 32;
    };
  }

  static int encode(int visualVariant, int flags) {
    // Example: encode(5, flags(FACETED, HARD)) has flags 0b1001 = 9, giving 2^30 + 9·256 + 5 =
    // 1073744133. A visual above 255 loses its high bits.
    return ENCODED_MARKER | (visualVariant & VISUAL_MASK) | (flags << PROPERTY_SHIFT);
  }

  static int visualVariant(int encodedFloor) {
    return encodedFloor & VISUAL_MASK;
  }

  static int flags(Property... properties) {
    // A null array or null entries add nothing, and duplicates set the same bit once.
    int flags = 0;
    if (properties != null) {
      for (Property property : properties) {
        if (property != null) {
          flags |= 1 << property.ordinal();
        }
      }
    }
    return flags;
  }

  static boolean flagContains(int flags, Property property) {
    return property != null && (flags & (1 << property.ordinal())) != 0;
  }

  private static int propertyBit(Property property) {
    // Equals flags() shifted by PROPERTY_SHIFT, so has reads the exact bit that encode stored.
    return 1 << (PROPERTY_SHIFT + property.ordinal());
  }

  static double inherentMovementMultiplier(MapBiome biome, int encodedFloor,
      int tileX, int tileY, boolean blocked) {
    // Goes through has, so a blocked tile never counts as overgrown and stays at 1.0.
    return has(Property.OVERGROWN, biome, encodedFloor, tileX, tileY, blocked)
        ? 0.84 : 1.0;
  }

  static double spreadAffinity(Property property, SurfaceKind kind) {
    // Returns a multiplier where 1.0 is neutral; INERT gives 0.0 for every kind.
    if (property == Property.INERT) {
      return 0.0;
    }
    return switch (kind) {
      case FILAMENT -> property == Property.OVERGROWN ? 1.65
          : property == Property.POROUS ? 1.35
          : property == Property.HARD ? 0.55 : 1.0;
      case SOLVENT -> property == Property.HARD || property == Property.FACETED ? 1.45
          : property == Property.POROUS ? 0.62 : 1.0;
      case RESIN -> property == Property.POROUS ? 1.30
          : property == Property.FACETED ? 0.72 : 1.0;
      case PIGMENT -> property == Property.POROUS || property == Property.OVERGROWN ? 1.35
          : property == Property.HARD ? 0.72 : 1.0;
      case LATTICE -> property == Property.FACETED ? 1.55
          : property == Property.HARD ? 1.20
          : property == Property.OVERGROWN ? 0.58 : 1.0;
      case ECHO -> property == Property.FACETED ? 1.45
          : property == Property.POROUS ? 0.75 : 1.0;
    };
  }

  enum SurfaceKind {
    FILAMENT,
    SOLVENT,
    RESIN,
    PIGMENT,
    LATTICE,
    ECHO
  }

  private static int mix(int x, int y, int variant, MapBiome biome) {
    int value = x * 73_856_093 ^ y * 19_349_663
        ^ variant * 83_492_791 ^ biome.ordinal() * 31_337;
    value = (value ^ (value >>> 16)) * 0x7feb352d;
    return value ^ (value >>> 15);
  }
}
