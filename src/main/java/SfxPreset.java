/*
 * Builds a catalog of sound-effect presets, each holding a duration in milliseconds, a preset-wide
 * volume and an array of SfxLayer voices made with SfxLayer.tone, noise or hybrid. A few presets
 * are static constants created once when the class initializes. Static factory methods build a
 * fresh SfxPreset on every call, and several of them derive volumes, frequencies and durations
 * from a level, step, tier, charge or boolean flag. The private helpers crunch, snap and thump fix
 * most layer arguments, so recurring impact textures vary only in a few slots. Skill sounds go
 * through two dispatchers keyed by ShapeChoice and an index, each with fallbacks for indexes it
 * does not match.
 */
import dev.branolio.sound.SfxWave;

/**
 * Each instance holds three final fields and no method here changes them after construction; a
 * variant is made by building a new instance, as withVolumeScale does.
 */
class SfxPreset {
  /**
   * Four sine layers whose second and third tone arguments are equal within each layer and grow
   * from layer to layer; all but the first get delayed arguments of 0.16, 0.32 and 0.50, inside a
   * 1250 ms preset at volume 0.32.
   */
  static final SfxPreset PLAYER_ARRIVAL = new SfxPreset(
      1250,
      0.32,
      SfxLayer.tone(SfxWave.SINE, 523.25, 523.25, 0.75, 0.015, 1.6, 1.5),
      SfxLayer.tone(SfxWave.SINE, 659.25, 659.25, 0.70, 0.015, 1.8, 1.5).delayed(0.16),
      SfxLayer.tone(SfxWave.SINE, 783.99, 783.99, 0.65, 0.015, 2.0, 1.5).delayed(0.32),
      SfxLayer.tone(SfxWave.SINE, 1046.50, 1046.50, 0.55, 0.020, 2.2, 1.5).delayed(0.50));

  /**
   * Milliseconds exactly as passed to the constructor, with no validation; the fixed values in
   * this class run from 50 to 4000, while cataclysmImpact, enemyHit, enemyProjectileCast and
   * pickup compute theirs.
   */
  final int durationMs;
  /**
   * Preset-wide level kept apart from the layers' own arguments. It is only rescaled here through
   * withVolumeScale, and several factories push it above 1.0: cataclysmImpact at level 0 gives
   * 1.08, and pickup at tier 8 gives 1.04.
   */
  final double volume;
  /**
   * Stored by reference, not copied. A caller that passes an explicit array shares it with the
   * preset, and every preset derived through withVolumeScale holds the same array object.
   */
  final SfxLayer[] layers;

  /**
   * Assigns the arguments without checks. A call with no layers stores a zero-length array,
   * because Java varargs with no arguments pass an empty array rather than null.
   */
  SfxPreset(final int durationMs, final double volume, final SfxLayer... layers) {
    this.durationMs = durationMs;
    this.volume = volume;
    this.layers = layers;
  }

  /**
   * Returns a new preset with the same duration, the same layers array and volume times the scale,
   * with the scale clamped below at zero. A negative scale gives volume 0 rather than a negative
   * value, and scales above 1 are not capped. For example, PLAYER_ARRIVAL.withVolumeScale(0.5) has
   * volume 0.16 and withVolumeScale(-2) has 0.0. A NaN scale passes through Math.max as NaN. The
   * receiver is left unchanged.
   */
  SfxPreset withVolumeScale(final double scale) {
    return new SfxPreset(this.durationMs, this.volume * Math.max(0.0, scale), this.layers);
  }

  /**
   * A 4000 ms preset, the longest fixed duration here, built from four sine tones at volume 0.135.
   * Two tones differ only by 0.25 in their second and third arguments (150.0 against 150.25), and
   * all four pass 0.0 in the last two slots.
   */
  static final SfxPreset CHOIR_RESONANCE = new SfxPreset(
      4000,
      0.135,
      SfxLayer.tone(SfxWave.SINE, 150.0, 150.0, 0.48, 0.001, 0.0, 0.0),
      SfxLayer.tone(SfxWave.SINE, 150.25, 150.25, 0.40, 0.001, 0.0, 0.0),
      SfxLayer.tone(SfxWave.SINE, 225.0, 225.0, 0.20, 0.001, 0.0, 0.0),
      SfxLayer.tone(SfxWave.SINE, 300.25, 300.25, 0.18, 0.001, 0.0, 0.0));

  /**
   * Two noise layers, the second with delayed(0.35), and one sine tone whose third argument is
   * below its second (180.0 then 155.0); 400 ms at volume 0.140.
   */
  static final SfxPreset MYCELIUM_PULSE = new SfxPreset(
      400,
      0.140,
      SfxLayer.noise(0.90, 0.025, 1.2, 0.8, 0.95, 0.60, 0.28, 18, 0.65),
      SfxLayer.noise(0.65, 0.030, 1.4, 0.8, 0.85, 0.70, 0.28, 22, 0.60).delayed(0.35),
      SfxLayer.tone(SfxWave.SINE, 180.0, 155.0, 0.22, 0.050, 2.0, 2.0));

  /**
   * Builds a single-layer preset from caller values. The RESONANT hybrid's second argument is
   * startFreq and its third is startFreq times 0.90, so startFreq 200 gives 180. decay fills the
   * sixth argument and mix the eighth, while the layer's fourth argument is fixed at 1.0. volume
   * and durationMs go straight to the preset without clamping.
   */
  static SfxPreset resonantImpact(
      final double startFreq,
                                  final int durationMs,
                                  final double volume,
                                  final double mix,
                                  final double decay) {
    return new SfxPreset(
        durationMs,
        volume,
        SfxLayer.hybrid(SfxWave.RESONANT, startFreq, startFreq * 0.90, 1.0,
            0.008, decay, 0.0, mix, 3.0, 0.62, 2, 1.0));
  }

  /**
   * Shared short noise texture in which only the first, fifth and last noise arguments vary, taken
   * from amplitude, level and mix; the other six stay fixed. Wherever it is used in this class, it
   * is the last layer of the preset.
   */
  private static SfxLayer crunch(final double amplitude, final double level, final double mix) {
    return SfxLayer.noise(amplitude, 0.001, 14.0, 2.0, level, 1.4, 0.92, 1, mix);
  }

  /**
   * Fixes a SQUARE hybrid except for its second to fourth arguments and its last one. Callers pass
   * endFreq below startFreq everywhere except projectileDeflect (520 to 1680), and the helper
   * accepts either order.
   */
  private static SfxLayer snap(final double startFreq, final double endFreq, final double volume, final double mix) {
    return SfxLayer.hybrid(SfxWave.SQUARE, startFreq, endFreq, volume, 0.001, 12.0, 1.7, 0.18, 2.0, 0.74, 1, mix);
  }

  /**
   * Same pattern as snap, but with a RESONANT wave and its own fixed middle arguments. Every call
   * here passes an endFreq below startFreq, for example 84.0 to 28.0 in blockRamImpact.
   */
  private static SfxLayer thump(final double startFreq, final double endFreq, final double volume, final double mix) {
    return SfxLayer.hybrid(SfxWave.RESONANT, startFreq, endFreq, volume, 0.002, 5.2, 1.1, 0.22, 2.4, 0.54, 3, mix);
  }

  /**
   * Scales a four-layer impact by level. Every multiple of five is heavy, pitch cycles with period
   * five, and the loudness factor max shrinks with level until it hits a floor. Level 0 gives max
   * 1.0, pitch 0.93, heavy, 205 ms, volume 1.08 and baseFreq 63.24. Level 7 gives max 0.755, pitch
   * 1.0, light, 142 ms, volume about 0.619 and baseFreq 88.
   */
  static SfxPreset cataclysmImpact(final int level) {
    // Falls by 0.035 per level and is floored at 0.56. The floor first applies at level 13, where
    // 1.0 - 0.455 = 0.545; negative levels push max above 1.0.
    final double max = Math.max(0.56, 1.0 - level * 0.035);
    // (level % 5) - 2 runs from -2 to 2 for non-negative levels, so pitch cycles through 0.93,
    // 0.965, 1.0, 1.035 and 1.07. Java's remainder keeps the sign of level, so level -1 gives -3
    // and pitch 0.895.
    final double pitch = 1.0 + ((level % 5) - 2) * 0.035;
    // Heavy on any multiple of five, including 0 and negative multiples such as -5.
    final boolean heavy = (level == 0) || (level % 5 == 0);
    final int durationMs = heavy ? 205 : 142;
    // Heavy picks the louder base before the max factor is applied, so a heavy hit at level 10
    // gets 1.08 * 0.65 = 0.702.
    final double volume = (heavy ? 1.08 : 0.82) * max;
    // Heavy hits start lower (68 against 88) before pitch scaling. The first layer then sweeps
    // from baseFreq to 0.52 of it, for example 88 to 45.76 at pitch 1.0.
    final double baseFreq = (heavy ? 68 : 88) * pitch;
    // Besides duration and volume, heavy changes the hybrid's fourth and sixth arguments, the
    // tone's fourth, the noise's first and third, and the crunch amplitude. The square tone's 180
    // and 72 follow pitch only.
    return new SfxPreset(
        durationMs,
        volume,
        SfxLayer.hybrid(SfxWave.RESONANT, baseFreq, baseFreq * 0.52, heavy ? 0.58 : 0.42,
            0.002, heavy ? 3.0 : 4.2, 0.78, 0.24, 3.0, 0.30, 5, 0.92),
        SfxLayer.tone(SfxWave.SQUARE, 180.0 * pitch, 72.0 * pitch, heavy ? 0.24 : 0.17,
            0.001, 7.0, 1.35),
        SfxLayer.noise(heavy ? 0.34 : 0.24, 0.001, heavy ? 6.2 : 8.2, 2.2, 0.72, 4.0, 0.14, 5, 0.52),
        crunch(heavy ? 0.22 : 0.15, 0.95, 0.16));
  }

  /**
   * The result depends on step only through base. Duration 105 ms and volume 0.52 are fixed, and
   * no range check is applied to step.
   */
  static SfxPreset playerAttack(final int step) {
    // Computed in int and then widened, 26 per step from 176. Step 2 gives 228, so the snap runs
    // from 535.8 to 186.96, the square hybrid from 228 to 351.12 and the triangle tone from 114 to
    // 150.48.
    final double base = 176 + step * 26;
    return new SfxPreset(105, 0.52,
                         snap(base * 2.35, base * 0.82, 0.16, 0.22),
                         SfxLayer.hybrid(SfxWave.SQUARE, base, base * 1.54, 0.34,
                                         0.004, 8.2, 1.2, 0.05, 4.0, 0.50, 2, 0.78),
                         SfxLayer.tone(SfxWave.TRIANGLE, base * 0.50, base * 0.66, 0.22,
                                       0.006, 5.4, 1.4),
                         SfxLayer.noise(0.12, 0.003, 11.0, 2.6, 0.34, 5.0, 0.25, 4, 0.35),
                         crunch(0.16, 0.78, 0.16));
  }

  /**
   * Routes by reference comparison, so any choice other than CIRCLE or TRIANGLE, including null,
   * ends in squareSkill without an exception. index passes through unchecked, and each per-shape
   * method supplies its own answer for unmatched values.
   */
  static SfxPreset shapeSkill(final ShapeChoice choice, final int index) {
    if (choice == ShapeChoice.CIRCLE) return circleSkill(index);
    if (choice == ShapeChoice.TRIANGLE) return triangleSkill(index);
    return squareSkill(index);
  }

  /**
   * Prefers the named recipe tables for SQUARE, CIRCLE and TRIANGLE and only reaches shapeSkill
   * for any other value, including null, which then resolves to squareSkill. The two paths can
   * differ for the same index: SQUARE index 0 gives blockRamImpact here but the inline 112 ms
   * preset through squareSkill.
   */
  static SfxPreset skillRecipe(final ShapeChoice choice, final int index) {
    if (choice == ShapeChoice.SQUARE) return squareSkillRecipe(index);
    if (choice == ShapeChoice.CIRCLE) return circleSkillRecipe(index);
    if (choice == ShapeChoice.TRIANGLE) return triangleSkillRecipe(index);
    return shapeSkill(choice, index);
  }

  /**
   * Indexes 0 to 5 map to named presets. Any other index, negative included, goes to squareSkill,
   * which returns cataclysmCast for such values, so index 6 sounds the same as index 5.
   */
  private static SfxPreset squareSkillRecipe(final int index) {
    return switch (index) {
      case 0 -> blockRamImpact();
      case 1 -> bulwarkBrace();
      case 2 -> shieldBloom();
      case 3 -> faultlineCrack(false);
      case 4 -> plateDrop();
      case 5 -> cataclysmCast();
      default -> squareSkill(index);
    };
  }

  /**
   * Outside 0 to 5 the switch defers to circleSkill, whose trailing branch answers with the 300 ms
   * RESONANT-led preset rather than circleMaelstromCast.
   */
  private static SfxPreset circleSkillRecipe(final int index) {
    return switch (index) {
      case 0 -> circleRippleStrike();
      case 1 -> boilingCast();
      case 2 -> circleHaloBloom();
      case 3 -> circleBloomPop();
      case 4 -> circleHarmonicHalo();
      case 5 -> circleMaelstromCast();
      default -> circleSkill(index);
    };
  }

  /**
   * Outside 0 to 5 this defers to triangleSkill, which answers with its trailing 240 ms preset for
   * those indexes.
   */
  private static SfxPreset triangleSkillRecipe(final int index) {
    return switch (index) {
      case 0 -> triangleNeedleSnap();
      case 1 -> triangleRiftStep();
      case 2 -> triangleChainNeedle();
      case 3 -> triangleSpearCast();
      case 4 -> triangleVectorRift();
      case 5 -> triangleTriuneBurst();
      default -> triangleSkill(index);
    };
  }

  /**
   * Fixed 230 ms preset used as CIRCLE recipe index 1. It shares no parameters with boilingTick or
   * boilingAmbient, which compute their own.
   */
  static SfxPreset boilingCast() {
    return new SfxPreset(230, 0.62,
                         SfxLayer.hybrid(SfxWave.RESONANT, 210.0, 92.0, 0.26, 0.01, 3.9, 1.1,
                                         0.20, 3.4, 0.18, 18, 0.95),
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 460.0, 240.0, 0.20, 0.004, 6.8, 1.7,
                                         0.12, 5.2, 0.12, 6, 0.66),
                         SfxLayer.tone(SfxWave.SINE, 940.0, 660.0, 0.08, 0.018, 9.2, 2.4),
                         SfxLayer.noise(0.18, 0.002, 11.5, 2.0, 0.74, 6.2, 0.08, 3, 0.48),
                         SfxLayer.noise(0.12, 0.018, 4.0, 1.3, 0.42, 2.6, 0.26, 28, 0.98));
  }

  /**
   * alt switches to a lower base (152 instead of 192), a longer 142 ms duration, a higher starting
   * volume and a deeper hybrid ratio of 0.54. Level 3 gives ramp 0.4, so the non-alt volume is
   * 0.30 + 0.4 * 0.14 = 0.356 and the hybrid's fourth argument is 0.252.
   */
  static SfxPreset boilingTick(final boolean alt, final int level) {
    // Math.max keeps the integer level - 1 from going negative before the division by 5.0, and
    // Math.min caps the result at 1.0. Level 1 or below gives 0 and level 6 or above gives 1, so
    // volume never exceeds 0.44 without alt or 0.50 with it.
    final double ramp = Math.min(1.0, Math.max(0, level - 1) / 5.0);
    // Every frequency argument is a multiple of base. The tone runs from base times 2.25 to 1.25
    // (432 to 240) without alt, and from base times 2.9 to 1.45 (440.8 to 220.4) with it.
    final double base = alt ? 152.0 : 192.0;
    return new SfxPreset(alt ? 142 : 118, (alt ? 0.36 : 0.30) + ramp * 0.14,
                         SfxLayer.hybrid(SfxWave.RESONANT, base, base * (alt ? 0.54 : 0.62), 0.22 + ramp * 0.08,
                                         0.006, alt ? 4.2 : 5.5, 1.3, alt ? 0.15 : 0.10, 4.0, 0.22, 12, 0.86),
                         SfxLayer.tone(SfxWave.SINE, base * (alt ? 2.9 : 2.25), base * (alt ? 1.45 : 1.25),
                                       0.09 + ramp * 0.04, 0.016, 7.0, 2.0),
                         SfxLayer.noise((alt ? 0.20 : 0.16) + ramp * 0.07, 0.001, alt ? 10.0 : 12.0,
                                        2.0, alt ? 0.62 : 0.50, 6.2, 0.08, 3, 0.44),
                         SfxLayer.noise(0.08 + ramp * 0.03, 0.020, 4.2, 1.4, 0.34, 2.6, 0.24, 24, 0.92));
  }

  /**
   * alt lowers base from 245 to 190 and lengthens the preset from 128 to 148 ms. All frequencies
   * are multiples of base, so the hybrid runs from 526.75 to 274.4 by default and from 408.5 to
   * 212.8 with alt.
   */
  static SfxPreset boilingAmbient(final boolean alt) {
    final double base = alt ? 190.0 : 245.0;
    return new SfxPreset(alt ? 148 : 128, alt ? 0.42 : 0.36,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, base * 2.15, base * 1.12, 0.18,
                                         0.002, 10.5, 2.4, 0.12, 5.4, 0.10, 3, 0.54),
                         SfxLayer.tone(SfxWave.SINE, base * 5.8, base * 3.4, 0.08, 0.001, 12.0, 2.6),
                         SfxLayer.noise(alt ? 0.24 : 0.20, 0.001, 15.0, 2.4, alt ? 0.72 : 0.62,
                                        6.8, 0.05, 2, 0.38),
                         SfxLayer.noise(0.12, 0.020, 4.6, 1.4, 0.40, 2.6, 0.20, 24, 0.90));
  }

  /**
   * Fixed 108 ms preset with no inputs. razorWakePuddleTick builds its own level-ramped preset and
   * does not scale this one.
   */
  static SfxPreset razorWakeAmbient() {
    return new SfxPreset(108, 0.34,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 720.0, 260.0, 0.20, 0.001, 8.6, 1.8,
                                         0.06, 4.8, 0.18, 7, 0.58),
                         SfxLayer.tone(SfxWave.SINE, 1680.0, 760.0, 0.08, 0.006, 9.0, 2.2),
                         SfxLayer.noise(0.18, 0.001, 11.0, 2.4, 0.48, 5.2, 0.08, 7, 0.42),
                         crunch(0.10, 0.70, 0.10));
  }

  /**
   * Ten layers, the most of any preset in this class; it is SQUARE recipe index 4.
   */
  static SfxPreset plateDrop() {
    return new SfxPreset(340, 0.90,
                         thump(112.0, 38.0, 0.30, 0.50),
                         SfxLayer.hybrid(SfxWave.SQUARE, 310.0, 82.0, 0.24, 0.002, 7.0, 1.8,
                                         0.12, 4.6, 0.30, 7, 0.56),
                         SfxLayer.hybrid(SfxWave.SQUARE, 245.0, 64.0, 0.18, 0.080, 6.0, 1.5,
                                         0.14, 4.2, 0.26, 9, 0.86),
                         SfxLayer.tone(SfxWave.TRIANGLE, 3680.0, 2760.0, 0.17, 0.001, 14.0, 2.9),
                         SfxLayer.tone(SfxWave.SINE, 5520.0, 4140.0, 0.10, 0.001, 16.0, 3.0),
                         SfxLayer.tone(SfxWave.SINE, 4600.0, 3400.0, 0.055, 0.105, 5.2, 1.2),
                         SfxLayer.tone(SfxWave.TRIANGLE, 2960.0, 2220.0, 0.050, 0.185, 4.6, 1.1),
                         SfxLayer.tone(SfxWave.RESONANT, 72.0, 44.0, 0.24, 0.012, 3.8, 1.0),
                         SfxLayer.noise(0.24, 0.002, 8.0, 2.0, 0.62, 4.6, 0.10, 12, 0.58),
                         crunch(0.20, 0.90, 0.20));
  }

  /**
   * Fixed 420 ms preset of two hybrids and two noise layers, built fresh on every call.
   */
  static SfxPreset cataclysmTail() {
    return new SfxPreset(420, 0.70,
                         SfxLayer.hybrid(SfxWave.RESONANT, 76.0, 24.0, 0.46, 0.006, 2.8, 0.85,
                                         0.20, 3.2, 0.26, 14, 1.0),
                         SfxLayer.hybrid(SfxWave.SQUARE, 190.0, 42.0, 0.22, 0.002, 6.4, 1.4,
                                         0.18, 4.2, 0.20, 10, 0.64),
                         SfxLayer.noise(0.28, 0.002, 7.2, 1.8, 0.82, 4.4, 0.10, 18, 0.70),
                         SfxLayer.noise(0.15, 0.060, 2.4, 1.0, 0.40, 2.4, 0.16, 36, 1.0));
  }

  /**
   * SQUARE recipe index 0: a thump from 84 to 28, a square hybrid, noise and a crunch at amplitude
   * 0.24. squareSkill(0) builds a different 112 ms preset for the same index.
   */
  static SfxPreset blockRamImpact() {
    return new SfxPreset(160, 0.78,
                         thump(84.0, 28.0, 0.40, 0.58),
                         SfxLayer.hybrid(SfxWave.SQUARE, 240.0, 58.0, 0.30, 0.001, 7.2, 1.5,
                                         0.16, 4.5, 0.22, 8, 0.56),
                         SfxLayer.noise(0.30, 0.001, 9.5, 2.0, 0.72, 4.8, 0.10, 10, 0.44),
                         crunch(0.24, 0.95, 0.18));
  }

  /**
   * SQUARE recipe index 2. squareSkill(2) returns shieldAbsorb instead, so the two dispatch paths
   * give different sounds for this index.
   */
  static SfxPreset shieldBloom() {
    return new SfxPreset(280, 0.82,
                         SfxLayer.hybrid(SfxWave.RESONANT, 78.0, 34.0, 0.42, 0.004, 2.8, 0.90,
                                         0.12, 3.4, 0.30, 8, 0.90),
                         SfxLayer.tone(SfxWave.TRIANGLE, 520.0, 980.0, 0.22, 0.018, 3.2, 1.0),
                         SfxLayer.tone(SfxWave.SINE, 1040.0, 620.0, 0.12, 0.060, 3.6, 1.4),
                         SfxLayer.noise(0.18, 0.002, 8.0, 2.2, 0.42, 4.2, 0.16, 10, 0.56));
  }

  /**
   * alt selects the heavier variant: 300 ms instead of 220, volume 0.98 instead of 0.82, a lower
   * thump (62 to 25 against 88 to 36) and a crunch at level 1.0. SQUARE recipe index 3 always
   * passes false.
   */
  static SfxPreset faultlineCrack(final boolean alt) {
    if (alt) {
      return new SfxPreset(300, 0.98,
                           thump(62.0, 25.0, 0.46, 0.76),
                           SfxLayer.hybrid(SfxWave.SQUARE, 190.0, 44.0, 0.28, 0.001, 6.2, 1.4,
                                           0.18, 4.0, 0.18, 12, 0.64),
                           SfxLayer.noise(0.36, 0.001, 8.0, 1.9, 0.86, 4.2, 0.08, 18, 0.62),
                           crunch(0.28, 1.0, 0.24));
    }
    return new SfxPreset(220, 0.82,
                         thump(88.0, 36.0, 0.34, 0.62),
                         SfxLayer.hybrid(SfxWave.SQUARE, 320.0, 74.0, 0.22, 0.001, 7.0, 1.7,
                                         0.14, 4.6, 0.20, 10, 0.50),
                         SfxLayer.noise(0.28, 0.001, 9.0, 2.1, 0.72, 4.8, 0.10, 14, 0.50),
                         crunch(0.22, 0.98, 0.18));
  }

  /**
   * CIRCLE recipe index 0. The snap falls from 720 to 260, while the sine tone's second and third
   * arguments go the other way, 330 then 560.
   */
  static SfxPreset circleRippleStrike() {
    return new SfxPreset(160, 0.58,
                         snap(720.0, 260.0, 0.10, 0.18),
                         SfxLayer.tone(SfxWave.SINE, 330.0, 560.0, 0.26, 0.010, 4.2, 1.1),
                         SfxLayer.tone(SfxWave.TRIANGLE, 660.0, 410.0, 0.16, 0.018, 6.0, 1.8),
                         SfxLayer.noise(0.10, 0.004, 10.0, 2.4, 0.24, 5.0, 0.12, 14, 0.40));
  }

  /**
   * CIRCLE recipe index 2. In both sine layers the third argument is double the second (220 to 440
   * and 330 to 660).
   */
  static SfxPreset circleHaloBloom() {
    return new SfxPreset(300, 0.66,
                         SfxLayer.tone(SfxWave.SINE, 220.0, 440.0, 0.26, 0.030, 2.8, 0.85),
                         SfxLayer.tone(SfxWave.SINE, 330.0, 660.0, 0.20, 0.050, 2.9, 0.90),
                         SfxLayer.tone(SfxWave.TRIANGLE, 880.0, 520.0, 0.12, 0.018, 6.0, 1.8),
                         SfxLayer.noise(0.08, 0.010, 6.2, 2.3, 0.22, 4.0, 0.16, 22, 0.62));
  }

  /**
   * CIRCLE recipe index 3. It shares nothing with contagionBloomPop, a separate 70 ms preset.
   */
  static SfxPreset circleBloomPop() {
    return new SfxPreset(235, 0.78,
                         SfxLayer.hybrid(SfxWave.RESONANT, 135.0, 48.0, 0.38, 0.004, 3.2, 0.90,
                                         0.18, 3.6, 0.22, 12, 0.82),
                         SfxLayer.tone(SfxWave.SINE, 820.0, 1180.0, 0.16, 0.010, 5.5, 1.5),
                         SfxLayer.noise(0.24, 0.001, 8.5, 2.0, 0.72, 4.8, 0.08, 6, 0.48),
                         SfxLayer.noise(0.12, 0.030, 3.8, 1.2, 0.34, 2.5, 0.20, 26, 0.86));
  }

  /**
   * CIRCLE recipe index 4. Its three tones reuse the second and third arguments of circleSkill(4)
   * (246, 369 and 615), with larger fourth arguments and a longer 340 ms duration instead of 275.
   */
  static SfxPreset circleHarmonicHalo() {
    return new SfxPreset(340, 0.70,
                         SfxLayer.tone(SfxWave.SINE, 246.0, 492.0, 0.24, 0.036, 2.6, 0.82),
                         SfxLayer.tone(SfxWave.SINE, 369.0, 738.0, 0.20, 0.055, 2.8, 0.86),
                         SfxLayer.tone(SfxWave.TRIANGLE, 615.0, 410.0, 0.16, 0.025, 5.0, 1.4),
                         SfxLayer.noise(0.08, 0.010, 7.5, 2.4, 0.20, 4.6, 0.12, 20, 0.70));
  }

  /**
   * CIRCLE recipe index 5. maelstromTick is a separate, level-scaled preset and is not derived
   * from this one.
   */
  static SfxPreset circleMaelstromCast() {
    return new SfxPreset(360, 0.82,
                         SfxLayer.hybrid(SfxWave.RESONANT, 170.0, 58.0, 0.38, 0.010, 3.2, 0.90,
                                         0.18, 3.5, 0.20, 16, 0.95),
                         SfxLayer.tone(SfxWave.SINE, 760.0, 420.0, 0.18, 0.028, 5.4, 1.8),
                         SfxLayer.tone(SfxWave.TRIANGLE, 1140.0, 620.0, 0.12, 0.045, 4.2, 1.5),
                         SfxLayer.noise(0.24, 0.004, 6.0, 2.0, 0.58, 3.8, 0.10, 20, 0.78));
  }

  /**
   * TRIANGLE recipe index 0, the same 92 ms length as triangleSkill(0). It uses a higher snap
   * (2300 to 760 against 1840 to 720) and has no noise layer.
   */
  static SfxPreset triangleNeedleSnap() {
    return new SfxPreset(92, 0.62,
                         snap(2300.0, 760.0, 0.24, 0.18),
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 620.0, 1280.0, 0.30, 0.002, 8.8, 1.6,
                                         0.035, 5.2, 0.20, 4, 0.68),
                         SfxLayer.tone(SfxWave.SINE, 1680.0, 940.0, 0.14, 0.006, 9.5, 2.1),
                         crunch(0.12, 0.72, 0.12));
  }

  /**
   * TRIANGLE recipe index 1. The plain triangleSkill(1) returns dashEchoReturn instead.
   */
  static SfxPreset triangleRiftStep() {
    return new SfxPreset(170, 0.70,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 580.0, 240.0, 0.32, 0.004, 4.6, 1.2,
                                         0.12, 3.8, 0.16, 8, 0.78),
                         SfxLayer.tone(SfxWave.SINE, 1160.0, 520.0, 0.18, 0.012, 4.8, 1.6),
                         SfxLayer.noise(0.22, 0.001, 8.0, 2.0, 0.56, 4.0, 0.08, 12, 0.50),
                         crunch(0.12, 0.85, 0.14));
  }

  /**
   * TRIANGLE recipe index 2. The hybrid's third argument is exactly double its second (780 to
   * 1560), and the sine tone's second argument is that same 1560.
   */
  static SfxPreset triangleChainNeedle() {
    return new SfxPreset(128, 0.64,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 780.0, 1560.0, 0.32, 0.002, 8.2, 1.4,
                                         0.05, 5.0, 0.18, 5, 0.72),
                         SfxLayer.tone(SfxWave.SINE, 1560.0, 880.0, 0.15, 0.008, 8.8, 1.9),
                         SfxLayer.noise(0.11, 0.001, 10.2, 2.4, 0.32, 5.0, 0.12, 7, 0.40),
                         crunch(0.10, 0.72, 0.12));
  }

  /**
   * TRIANGLE recipe index 3, with four layers and no crunch.
   */
  static SfxPreset triangleSpearCast() {
    return new SfxPreset(145, 0.68,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 920.0, 1640.0, 0.34, 0.002, 7.2, 1.2,
                                         0.05, 4.8, 0.16, 5, 0.76),
                         SfxLayer.tone(SfxWave.SINE, 1840.0, 680.0, 0.14, 0.010, 7.4, 1.8),
                         SfxLayer.noise(0.13, 0.001, 9.0, 2.2, 0.36, 4.8, 0.10, 8, 0.46));
  }

  /**
   * TRIANGLE recipe index 4. Unlike recipe indexes 1 to 3, it leads with a RESONANT hybrid,
   * running from 440 to 145.
   */
  static SfxPreset triangleVectorRift() {
    return new SfxPreset(260, 0.78,
                         SfxLayer.hybrid(SfxWave.RESONANT, 440.0, 145.0, 0.34, 0.006, 3.8, 1.0,
                                         0.10, 3.8, 0.22, 10, 0.88),
                         SfxLayer.tone(SfxWave.TRIANGLE, 880.0, 1320.0, 0.18, 0.026, 4.0, 1.2),
                         SfxLayer.tone(SfxWave.SINE, 1760.0, 720.0, 0.12, 0.040, 4.8, 1.7),
                         SfxLayer.noise(0.16, 0.003, 7.0, 2.0, 0.44, 4.0, 0.11, 14, 0.60));
  }

  /**
   * TRIANGLE recipe index 5. It pairs a TRIANGLE hybrid from 720 to 1520 with a RESONANT hybrid
   * from 118 to 38, and the sine tone's second argument equals the first hybrid's 1520.
   */
  static SfxPreset triangleTriuneBurst() {
    return new SfxPreset(300, 0.86,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 720.0, 1520.0, 0.36, 0.003, 4.6, 1.0,
                                         0.12, 3.8, 0.16, 8, 0.84),
                         SfxLayer.tone(SfxWave.SINE, 1520.0, 760.0, 0.18, 0.014, 6.2, 1.8),
                         SfxLayer.hybrid(SfxWave.RESONANT, 118.0, 38.0, 0.28, 0.006, 3.0, 0.90,
                                         0.14, 3.4, 0.28, 10, 0.88),
                         SfxLayer.noise(0.22, 0.002, 6.8, 1.9, 0.62, 3.8, 0.10, 16, 0.66));
  }

  /**
   * Chained if tests on index. Indexes 0, 3 and 4 build inline presets, and 1 and 2 reuse
   * bulwarkBrace and shieldAbsorb. Every other value, negative or above 4, falls to cataclysmCast,
   * so index 5 and index 99 give the same preset.
   */
  private static SfxPreset squareSkill(final int index) {
    if (index == 0) return new SfxPreset(112, 0.56,
                                         thump(96.0, 46.0, 0.24, 0.34),
                                         SfxLayer.hybrid(SfxWave.SQUARE, 170.0, 108.0, 0.34, 0.003, 7.0, 1.4,
                                                         0.06, 4.8, 0.34, 5, 0.72),
                                         SfxLayer.tone(SfxWave.RESONANT, 88.0, 62.0, 0.20, 0.006, 4.2, 1.1),
                                         SfxLayer.noise(0.11, 0.002, 11.0, 2.4, 0.30, 5.0, 0.18, 9, 0.36),
                                         crunch(0.18, 0.84, 0.18));
    if (index == 1) return bulwarkBrace();
    if (index == 2) return shieldAbsorb();
    if (index == 3) return new SfxPreset(90, 0.38,
                                         SfxLayer.hybrid(SfxWave.SQUARE, 420.0, 118.0, 0.18, 0.002, 8.0, 1.8,
                                                         0.08, 5.0, 0.26, 5, 0.50),
                                         SfxLayer.tone(SfxWave.RESONANT, 120.0, 72.0, 0.16, 0.006, 5.6, 1.4),
                                         SfxLayer.noise(0.08, 0.002, 10.0, 2.6, 0.28, 5.2, 0.16, 8, 0.32));
    if (index == 4) return new SfxPreset(185, 0.66,
                                         SfxLayer.hybrid(SfxWave.RESONANT, 132.0, 58.0, 0.38, 0.004, 4.0, 1.0,
                                                         0.10, 4.2, 0.30, 8, 0.82),
                                         SfxLayer.hybrid(SfxWave.SQUARE, 420.0, 116.0, 0.18, 0.003, 7.0, 1.8,
                                                         0.06, 4.8, 0.30, 5, 0.55),
                                         SfxLayer.tone(SfxWave.TRIANGLE, 680.0, 310.0, 0.10, 0.010, 8.0, 2.0));
    return cataclysmCast();
  }

  /**
   * Reached two ways: as SQUARE recipe index 5 and as the fallback of squareSkill. Each call
   * builds a fresh instance.
   */
  private static SfxPreset cataclysmCast() {
    return new SfxPreset(260, 0.62,
                         SfxLayer.hybrid(SfxWave.RESONANT, 116.0, 54.0, 0.34, 0.010, 3.2, 0.80,
                                         0.10, 3.8, 0.24, 12, 0.86),
                         SfxLayer.tone(SfxWave.SINE, 58.0, 42.0, 0.22, 0.020, 2.8, 0.80),
                         SfxLayer.tone(SfxWave.TRIANGLE, 520.0, 760.0, 0.10, 0.030, 4.8, 1.6),
                         SfxLayer.noise(0.12, 0.010, 5.8, 2.0, 0.32, 3.8, 0.10, 18, 0.70));
  }

  /**
   * Indexes 0 to 4 build inline presets, and anything else, index 5 included, gets the trailing
   * 300 ms preset. Index 0 is the only branch with a snap and a crunch.
   */
  private static SfxPreset circleSkill(final int index) {
    if (index == 0) return new SfxPreset(155, 0.50,
                                         snap(620.0, 280.0, 0.10, 0.20),
                                         SfxLayer.tone(SfxWave.SINE, 310.0, 520.0, 0.26, 0.010, 4.6, 1.2),
                                         SfxLayer.tone(SfxWave.TRIANGLE, 620.0, 370.0, 0.18, 0.018, 5.8, 1.6),
                                         SfxLayer.hybrid(SfxWave.SINE, 930.0, 760.0, 0.08, 0.030, 6.2, 2.2,
                                                         0.035, 5.0, 0.28, 7, 0.72),
                                         SfxLayer.noise(0.07, 0.006, 10.0, 2.8, 0.18, 5.4, 0.10, 18, 0.42),
                                         crunch(0.09, 0.48, 0.14));
    if (index == 1) return new SfxPreset(175, 0.54,
                                         SfxLayer.hybrid(SfxWave.TRIANGLE, 460.0, 250.0, 0.24, 0.006, 5.2, 1.3,
                                                         0.055, 4.4, 0.24, 9, 0.75),
                                         SfxLayer.tone(SfxWave.SINE, 690.0, 420.0, 0.15, 0.018, 5.8, 1.7),
                                         SfxLayer.noise(0.12, 0.004, 8.2, 2.6, 0.30, 4.8, 0.16, 14, 0.55));
    if (index == 2) return new SfxPreset(245, 0.58,
                                         SfxLayer.tone(SfxWave.SINE, 220.0, 330.0, 0.22, 0.025, 2.6, 0.80),
                                         SfxLayer.tone(SfxWave.TRIANGLE, 440.0, 660.0, 0.18, 0.035, 3.4, 1.1),
                                         SfxLayer.hybrid(SfxWave.SINE, 880.0, 720.0, 0.09, 0.050, 5.0, 1.8,
                                                         0.035, 4.8, 0.18, 18, 0.95));
    if (index == 3) return new SfxPreset(210, 0.64,
                                         SfxLayer.hybrid(SfxWave.RESONANT, 260.0, 108.0, 0.24, 0.008, 4.2, 1.1,
                                                         0.08, 4.0, 0.24, 10, 0.82),
                                         SfxLayer.tone(SfxWave.SINE, 520.0, 780.0, 0.14, 0.020, 5.8, 1.5),
                                         SfxLayer.noise(0.13, 0.003, 7.6, 2.4, 0.34, 4.5, 0.14, 15, 0.60));
    if (index == 4) return new SfxPreset(275, 0.62,
                                         SfxLayer.tone(SfxWave.SINE, 246.0, 492.0, 0.22, 0.040, 2.5, 0.80),
                                         SfxLayer.tone(SfxWave.SINE, 369.0, 738.0, 0.18, 0.060, 2.7, 0.90),
                                         SfxLayer.tone(SfxWave.TRIANGLE, 615.0, 410.0, 0.12, 0.030, 4.8, 1.5),
                                         SfxLayer.noise(0.06, 0.008, 7.6, 2.6, 0.18, 4.8, 0.12, 20, 0.65));
    return new SfxPreset(300, 0.68,
                         SfxLayer.hybrid(SfxWave.RESONANT, 190.0, 74.0, 0.32, 0.010, 3.6, 1.0,
                                         0.12, 3.8, 0.22, 14, 0.90),
                         SfxLayer.tone(SfxWave.SINE, 760.0, 420.0, 0.16, 0.030, 5.4, 1.8),
                         SfxLayer.noise(0.18, 0.004, 6.2, 2.2, 0.46, 4.0, 0.12, 18, 0.74));
  }

  /**
   * Same shape as circleSkill: inline presets for 0 and 2 to 4, dashEchoReturn for 1, and the
   * trailing 240 ms preset for any other index.
   */
  private static SfxPreset triangleSkill(final int index) {
    if (index == 0) return new SfxPreset(92, 0.50,
                                         snap(1840.0, 720.0, 0.18, 0.18),
                                         SfxLayer.hybrid(SfxWave.TRIANGLE, 520.0, 1040.0, 0.30, 0.003, 8.0, 1.5,
                                                         0.035, 5.0, 0.28, 4, 0.70),
                                         SfxLayer.tone(SfxWave.SINE, 1040.0, 740.0, 0.12, 0.010, 9.0, 2.0),
                                         SfxLayer.noise(0.07, 0.002, 12.0, 2.8, 0.20, 5.8, 0.18, 5, 0.32),
                                         crunch(0.10, 0.68, 0.12));
    if (index == 1) return dashEchoReturn();
    if (index == 2) return new SfxPreset(118, 0.52,
                                         SfxLayer.hybrid(SfxWave.TRIANGLE, 660.0, 1220.0, 0.28, 0.003, 7.8, 1.4,
                                                         0.040, 5.0, 0.24, 5, 0.70),
                                         SfxLayer.tone(SfxWave.SINE, 1320.0, 880.0, 0.13, 0.012, 8.5, 1.9),
                                         SfxLayer.noise(0.08, 0.002, 10.5, 2.6, 0.22, 5.4, 0.16, 6, 0.40));
    if (index == 3) return new SfxPreset(130, 0.56,
                                         SfxLayer.hybrid(SfxWave.TRIANGLE, 760.0, 1380.0, 0.30, 0.003, 7.0, 1.2,
                                                         0.040, 5.0, 0.20, 5, 0.72),
                                         SfxLayer.tone(SfxWave.SINE, 1520.0, 620.0, 0.12, 0.012, 7.2, 1.7),
                                         SfxLayer.noise(0.09, 0.002, 9.2, 2.4, 0.25, 5.0, 0.14, 8, 0.45));
    if (index == 4) return new SfxPreset(205, 0.62,
                                         SfxLayer.hybrid(SfxWave.RESONANT, 480.0, 180.0, 0.26, 0.006, 4.0, 1.0,
                                                         0.060, 4.2, 0.26, 8, 0.82),
                                         SfxLayer.tone(SfxWave.SINE, 960.0, 1320.0, 0.15, 0.026, 4.4, 1.4),
                                         SfxLayer.noise(0.12, 0.004, 7.0, 2.2, 0.32, 4.5, 0.16, 10, 0.58));
    return new SfxPreset(240, 0.66,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 640.0, 1280.0, 0.30, 0.004, 4.8, 1.0,
                                         0.080, 4.4, 0.22, 7, 0.80),
                         SfxLayer.tone(SfxWave.SINE, 1480.0, 720.0, 0.15, 0.018, 6.2, 1.7),
                         SfxLayer.noise(0.15, 0.003, 7.2, 2.2, 0.38, 4.6, 0.13, 11, 0.62));
  }

  /**
   * Delegates with level 1, where ramp is 0 and scale is 1.0, so every argument takes its unramped
   * base value.
   */
  static SfxPreset enemyHit(final boolean alt) {return enemyHit(alt, 1);}

  /**
   * As level rises, scale lowers the second and third arguments of the thump, hybrid and tone by
   * up to 20 percent, while duration, volume and several other arguments grow. Level 4 gives ramp
   * 3/7 ≈ 0.4286, scale ≈ 0.9143, a non-alt duration of round(132 + 23.14) = 155 ms and volume ≈
   * 0.666.
   */
  static SfxPreset enemyHit(final boolean alt, final int level) {
    // The divisor 7 sets the saturation point: every level from 8 up gives ramp 1.0, and every
    // level at or below 1 gives 0.
    final double ramp = Math.min(1.0, Math.max(0, level - 1) / 7.0);
    // At full ramp, scale is 0.8, so the alt thump runs from 60.8 to 20.8 instead of 76 to 26.
    final double scale = 1.0 - ramp * 0.20;
    // Math.round on a double returns a long, hence the int cast. At full ramp the duration is 186
    // ms without alt and 232 ms with it.
    return new SfxPreset((int) Math.round((alt ? 178 : 132) + ramp * 54.0),
                         (alt ? 0.78 : 0.64) + ramp * 0.06,
                         thump((alt ? 76 : 98) * scale,
                               (alt ? 26 : 44) * scale, (alt ? 0.38 : 0.27) + ramp * 0.11,
                               (alt ? 0.48 : 0.38) + ramp * 0.12),
                         SfxLayer.hybrid(SfxWave.RESONANT,
                                         (alt ? 104 : 132) * scale,
                                         (alt ? 46 : 68) * scale,
                                         0.60,
                                         0.003, alt ? 3.5 : 4.2, 1.0, (alt ? 0.24 : 0.17) + ramp * 0.09, 3.4, 0.38, 6, 0.92),
                         SfxLayer.noise((alt ? 0.34 : 0.25) + ramp * 0.10, 0.002, alt ? 6.2 : 7.2, 2.0, alt ? 0.68 : 0.54,
                                        4.1,
                                        0.22, 9, 0.64),
                         SfxLayer.tone(SfxWave.TRIANGLE,
                                       (alt ? 240 : 300) * scale,
                                       (alt ? 110 : 145) * scale,
                                       (alt ? 0.16 : 0.12) + ramp * 0.05, 0.010, 7.2, 1.5),
                         crunch((alt ? 0.36 : 0.26) + ramp * 0.12, (alt ? 1.08 : 0.90) + ramp * 0.16,
                                (alt ? 0.28 : 0.22) + ramp * 0.08));
  }

  /**
   * Fixed 86 ms preset: a snap falling from 1320 to 240, a square hybrid, noise, a low sine tone
   * and a crunch.
   */
  static SfxPreset projectileHit() {
    return new SfxPreset(86, 0.45,
                         snap(1320.0, 240.0, 0.18, 0.22),
                         SfxLayer.hybrid(SfxWave.SQUARE, 740.0, 220.0, 0.34, 0.002, 9.6, 1.6,
                                         0.10, 4.6, 0.38, 4, 0.68),
                         SfxLayer.noise(0.22, 0.002, 12.0, 2.4, 0.55, 5.2, 0.16, 6, 0.42),
                         SfxLayer.tone(SfxWave.SINE, 160.0, 92.0, 0.14, 0.006, 6.4, 1.8),
                         crunch(0.18, 0.90, 0.14));
  }

  /**
   * At 50 ms, the shortest duration in the class. Its three layers all use short second arguments
   * (0.001 in the hybrid and noise, and inside snap).
   */
  static SfxPreset semanticDamageTick() {
    return new SfxPreset(50,
                         0.48,
                         snap(620.0, 170.0, 0.24, 0.34),
                         SfxLayer.hybrid(SfxWave.SQUARE, 240.0, 96.0, 0.32, 0.001, 18.0, 2.0,
                                         0.07, 5.6, 0.22, 1, 0.58),
                         SfxLayer.noise(0.18, 0.001, 22.0, 2.8, 0.46, 6.0, 0.08, 2, 0.28));
  }

  /**
   * Pure alias of boilingTick with the same arguments, so any change to boilingTick's formula also
   * changes this sound.
   */
  static SfxPreset venomPuddleTick(final boolean alt, final int level) {
    return boilingTick(alt, level);
  }

  /**
   * Uses the same ramp as boilingTick, reaching 1.0 at level 6. Level 3 gives ramp 0.4, volume
   * 0.388, a hybrid fourth argument of 0.304 and a crunch amplitude of 0.136; the 86 ms duration
   * stays fixed.
   */
  static SfxPreset razorWakePuddleTick(final int level) {
    final double ramp = Math.min(1.0, Math.max(0, level - 1) / 5.0);
    return new SfxPreset(86, 0.34 + ramp * 0.12,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 980.0, 360.0, 0.28 + ramp * 0.06,
                                         0.001, 8.6, 1.5, 0.040, 5.0, 0.18, 5, 0.62),
                         SfxLayer.tone(SfxWave.SINE, 1960.0, 820.0, 0.10 + ramp * 0.03,
                                       0.006, 8.0, 1.9),
                         SfxLayer.noise(0.15 + ramp * 0.05, 0.001, 10.5, 2.3, 0.52, 4.9, 0.08, 6,
                                        0.38),
                         crunch(0.12 + ramp * 0.04, 0.78, 0.12));
  }

  /**
   * Divides by 6, so ramp saturates one level later than in boilingTick, at level 7. Level 4 gives
   * ramp 0.5, volume 0.45 and a hybrid fourth argument of 0.37; the triangle tone ignores ramp.
   */
  static SfxPreset maelstromTick(final int level) {
    final double ramp = Math.min(1.0, Math.max(0, level - 1) / 6.0);
    return new SfxPreset(152, 0.38 + ramp * 0.14,
                         SfxLayer.hybrid(SfxWave.RESONANT, 126.0, 62.0, 0.32 + ramp * 0.10,
                                         0.010, 3.7, 1.0, 0.11, 3.8, 0.24, 14, 0.92),
                         SfxLayer.tone(SfxWave.SINE, 252.0, 378.0, 0.15 + ramp * 0.04,
                                       0.028, 3.6, 1.1),
                         SfxLayer.tone(SfxWave.TRIANGLE, 560.0, 330.0, 0.10, 0.020, 6.0, 1.8),
                         SfxLayer.noise(0.14 + ramp * 0.06, 0.004, 7.2, 2.1, 0.48, 4.0, 0.14, 18,
                                        0.70));
  }

  /**
   * Ramp reaches 1.0 at level 6. At full ramp the volume is 0.80 and the RESONANT hybrid's fourth
   * argument 0.60, while the 235 ms duration, the triangle tone and every second and third
   * argument stay fixed.
   */
  static SfxPreset venomCrash(final int level) {
    final double ramp = Math.min(1.0, Math.max(0, level - 1) / 5.0);
    return new SfxPreset(235, 0.64 + ramp * 0.16,
                         SfxLayer.hybrid(SfxWave.RESONANT, 96.0, 36.0, 0.48 + ramp * 0.12,
                                         0.004, 3.0, 0.85, 0.16, 3.4, 0.30, 10, 1.0),
                         SfxLayer.hybrid(SfxWave.SQUARE, 220.0, 76.0, 0.20 + ramp * 0.06,
                                         0.002, 7.0, 1.6, 0.12, 4.8, 0.24, 8, 0.58),
                         SfxLayer.tone(SfxWave.TRIANGLE, 620.0, 920.0, 0.13, 0.018, 4.8, 1.4),
                         SfxLayer.noise(0.26 + ramp * 0.10, 0.002, 7.2, 2.0, 0.72, 4.0, 0.12, 16,
                                        0.66));
  }

  /**
   * The three flags give eight combinations. twin picks between a TRIANGLE-led and a SQUARE-led
   * layer set, strong raises the volume by 0.14 in both, and extended lengthens the duration (104
   * to 138 ms with twin, 96 to 132 without).
   */
  static SfxPreset enemyProjectileCast(
      final boolean strong,
      final boolean extended,
      final boolean twin) {
    // The flags become 0.0 or 1.0 so they can scale additive offsets. With twin, strong adds 0.04
    // to the hybrid and extended adds 0.04 to the tone and the noise. Without twin, extended adds
    // 0.05 to the hybrid and 0.04 to the noise, while strong adds 0.03 to the tone.
    final double strongLevel = strong ? 1.0 : 0.0;
    final double extendedLevel = extended ? 1.0 : 0.0;
    if (twin) {
      return new SfxPreset(extended ? 138 : 104,
                           strong ? 0.56 : 0.42,
                           SfxLayer.hybrid(SfxWave.TRIANGLE, 980.0, 1760.0,
                                           0.26 + strongLevel * 0.04, 0.002, 7.6, 1.5,
                                           0.060, 5.0, 0.18, 5, 0.72),
                           SfxLayer.tone(SfxWave.SINE, 1560.0, 840.0,
                                         0.12 + extendedLevel * 0.04, 0.008, 8.8, 1.8),
                           SfxLayer.noise(0.10 + extendedLevel * 0.04, 0.002, 10.2, 2.3, 0.36,
                                          5.2, 0.14, 7,
                                          0.46));
    }
    return new SfxPreset(extended ? 132 : 96,
                         strong ? 0.50 : 0.36,
                         SfxLayer.hybrid(SfxWave.SQUARE, 520.0, 260.0,
                                         0.24 + extendedLevel * 0.05, 0.002, 8.4, 1.6,
                                         0.080, 4.8, 0.24, 5, 0.66),
                         SfxLayer.tone(SfxWave.TRIANGLE, 860.0, 420.0,
                                       0.11 + strongLevel * 0.03, 0.006, 8.2, 1.8),
                         SfxLayer.noise(0.09 + extendedLevel * 0.04, 0.002, 11.0, 2.4, 0.34, 5.2,
                                        0.16, 7,
                                        0.38));
  }

  /**
   * alt lengthens the preset to 150 ms, raises volume to 0.58 and lowers the hybrid's sixth
   * argument from 7.2 to 6.4. Both variants share the second and third arguments of every layer.
   */
  static SfxPreset enemyLunge(final boolean alt) {
    return new SfxPreset(alt ? 150 : 118,
                         alt ? 0.58 : 0.44,
                         SfxLayer.hybrid(SfxWave.SQUARE, 280.0, 86.0, 0.34, 0.002,
                                         alt ? 6.4 : 7.2, 1.5, 0.12, 4.8, 0.24, 8, 0.72),
                         SfxLayer.tone(SfxWave.TRIANGLE, 720.0, 260.0, alt ? 0.15 : 0.11,
                                       0.006, 7.0, 1.7),
                         SfxLayer.noise(alt ? 0.18 : 0.13, 0.002, 8.8, 2.1,
                                        alt ? 0.50 : 0.36, 4.4, 0.12, 12, 0.48));
  }

  /**
   * alt lowers the RESONANT hybrid from 94 to 42 down to 78 to 30, and raises duration and volume.
   * The square hybrid's 220 and 74 do not change.
   */
  static SfxPreset enemySlam(final boolean alt) {
    return new SfxPreset(alt ? 230 : 185,
                         alt ? 0.68 : 0.50,
                         SfxLayer.hybrid(SfxWave.RESONANT, alt ? 78.0 : 94.0,
                                         alt ? 30.0 : 42.0, 0.44,
                                         0.004, 3.4, 0.95, 0.12, 3.8, 0.40, 6, 1.0),
                         SfxLayer.hybrid(SfxWave.SQUARE, 220.0, 74.0, alt ? 0.19 : 0.14,
                                         0.002, 7.4, 1.7, 0.10, 4.8, 0.30, 7, 0.52),
                         SfxLayer.noise(alt ? 0.22 : 0.16, 0.002, 8.2, 2.3,
                                        alt ? 0.56 : 0.42, 4.5, 0.13, 13, 0.52));
  }

  /**
   * Among frequencies, alt changes only the RESONANT tone's second argument (142 against 168); it
   * also changes the duration, the volume and several other layer arguments.
   */
  static SfxPreset enemyRay(final boolean alt) {
    return new SfxPreset(alt ? 245 : 205,
                         alt ? 0.78 : 0.58,
                         SfxLayer.hybrid(SfxWave.SQUARE, 920.0, 118.0, alt ? 0.30 : 0.23,
                                         0.002, 6.0, 1.1, 0.10, 4.2, 0.20, 5, 0.86),
                         SfxLayer.tone(SfxWave.RESONANT, alt ? 142.0 : 168.0, 52.0,
                                       alt ? 0.28 : 0.20, 0.006, 3.4, 0.90),
                         SfxLayer.tone(SfxWave.SINE, 1760.0, 620.0, alt ? 0.12 : 0.09,
                                       0.014, 5.8, 1.8),
                         SfxLayer.noise(alt ? 0.22 : 0.16, 0.002, 7.2, 2.0,
                                        alt ? 0.52 : 0.38, 4.0, 0.12, 12, 0.60));
  }

  /**
   * alt lowers the RESONANT hybrid's second argument from 142 to 116, while its third argument,
   * 44, is shared by both variants.
   */
  static SfxPreset enemyNova(final boolean alt) {
    return new SfxPreset(alt ? 210 : 166,
                         alt ? 0.64 : 0.46,
                         SfxLayer.hybrid(SfxWave.RESONANT, alt ? 116.0 : 142.0, 44.0,
                                         0.38, 0.004, 3.8, 1.0, 0.10, 3.8, 0.34, 7, 0.90),
                         SfxLayer.tone(SfxWave.TRIANGLE, 480.0, 980.0, alt ? 0.15 : 0.11,
                                       0.026, 3.2, 1.2),
                         SfxLayer.noise(alt ? 0.20 : 0.14, 0.002, 8.5, 2.2,
                                        alt ? 0.46 : 0.34, 4.4, 0.15, 10, 0.50));
  }

  /**
   * alt changes the duration, the volume, the fourth argument of the hybrid and of both tones, and
   * the first noise argument. Every second and third argument stays fixed.
   */
  static SfxPreset enemySlowField(final boolean alt) {
    return new SfxPreset(alt ? 255 : 210,
                         alt ? 0.54 : 0.40,
                         SfxLayer.hybrid(SfxWave.RESONANT, 260.0, 92.0,
                                         alt ? 0.24 : 0.18, 0.018, 3.1, 1.0,
                                         0.040, 3.8, 0.32, 8, 1.0),
                         SfxLayer.tone(SfxWave.SINE, 660.0, 390.0, alt ? 0.15 : 0.11,
                                       0.040, 2.7, 1.2),
                         SfxLayer.tone(SfxWave.TRIANGLE, 990.0, 520.0, alt ? 0.080 : 0.060,
                                       0.060, 2.6, 1.6),
                         SfxLayer.noise(alt ? 0.13 : 0.09, 0.008, 5.8, 2.4, 0.28, 3.4,
                                        0.22, 14, 0.62));
  }

  /**
   * Compared by reference in order: RAY, LINE, RING or SPIN, then TRIANGLE or STAR. Any other
   * constant, and null, get the final 275 ms preset. RING and SPIN share one 360 ms preset at
   * volume 1.0, the loudest of these branches.
   */
  static SfxPreset bossAttack(final BossTelegraphType type) {
    if (type == BossTelegraphType.RAY) return new SfxPreset(310, 0.96,
                                                            SfxLayer.hybrid(SfxWave.SQUARE, 1180.0, 86.0, 0.34, 0.002, 5.4, 1.0,
                                                                            0.130, 4.0, 0.20, 5, 0.92),
                                                            SfxLayer.tone(SfxWave.RESONANT, 118.0, 34.0, 0.42, 0.004, 2.9, 0.85),
                                                            SfxLayer.tone(SfxWave.SINE, 2200.0, 680.0, 0.12, 0.018, 5.0, 1.8),
                                                            SfxLayer.noise(0.28, 0.002, 6.4, 1.9, 0.68, 3.8, 0.12, 14, 0.72));
    if (type == BossTelegraphType.LINE) return new SfxPreset(260, 0.84,
                                                             SfxLayer.hybrid(SfxWave.RESONANT, 98.0, 36.0, 0.44, 0.004, 3.2, 0.90,
                                                                             0.160, 3.6, 0.34, 8, 0.96),
                                                             SfxLayer.hybrid(SfxWave.SQUARE, 360.0, 92.0, 0.22, 0.002, 6.8, 1.6,
                                                                             0.080, 4.6, 0.26, 7, 0.58),
                                                             SfxLayer.noise(0.24, 0.002, 7.2, 2.0, 0.58, 4.2, 0.14, 12, 0.58));
    if (type == BossTelegraphType.RING || type == BossTelegraphType.SPIN) return new SfxPreset(360, 1.0,
                                                                                               SfxLayer.hybrid(SfxWave.RESONANT, 64.0, 24.0, 0.58, 0.004, 2.6, 0.82,
                                                                                                               0.180, 3.2, 0.34, 10, 1.0),
                                                                                               SfxLayer.hybrid(SfxWave.SQUARE, 180.0, 54.0, 0.28, 0.002, 6.2, 1.5,
                                                                                                               0.120, 4.4, 0.28, 8, 0.62),
                                                                                               SfxLayer.tone(SfxWave.TRIANGLE, 640.0, 210.0, 0.14, 0.012, 6.6, 1.8),
                                                                                               SfxLayer.noise(0.32, 0.002, 6.8, 1.9, 0.78, 4.0, 0.12, 16, 0.68));
    if (type == BossTelegraphType.TRIANGLE || type == BossTelegraphType.STAR) return new SfxPreset(285, 0.90,
                                                                                                   SfxLayer.hybrid(SfxWave.SQUARE, 520.0, 72.0, 0.30, 0.002, 6.2, 1.2,
                                                                                                                   0.120, 4.2, 0.24, 8, 0.82),
                                                                                                   SfxLayer.tone(SfxWave.RESONANT, 156.0, 42.0, 0.32, 0.005, 3.2, 0.90),
                                                                                                   SfxLayer.tone(SfxWave.TRIANGLE, 880.0, 280.0, 0.13, 0.010, 6.8, 1.8),
                                                                                                   SfxLayer.noise(0.24, 0.002, 7.0, 2.0, 0.62, 4.0, 0.12, 14, 0.58));
    return new SfxPreset(275, 0.86,
                         SfxLayer.hybrid(SfxWave.RESONANT, 86.0, 30.0, 0.46, 0.004, 3.0, 0.90,
                                         0.16, 3.5, 0.34, 9, 1.0),
                         SfxLayer.tone(SfxWave.TRIANGLE, 520.0, 170.0, 0.16, 0.010, 6.0, 1.7),
                         SfxLayer.noise(0.26, 0.002, 7.0, 2.0, 0.64, 4.0, 0.13, 13, 0.58));
  }

  /**
   * Fixed 245 ms preset. aegisBlock is a separate, shorter preset, and neither is built from the
   * other.
   */
  static SfxPreset aegisPulse() {
    return new SfxPreset(245, 0.86,
                         SfxLayer.hybrid(SfxWave.RESONANT, 82.0, 36.0, 0.50, 0.004, 2.7, 0.90,
                                         0.14, 3.3, 0.32, 8, 1.0),
                         SfxLayer.hybrid(SfxWave.SQUARE, 720.0, 170.0, 0.20, 0.004, 7.2, 1.8,
                                         0.050, 4.0, 0.42, 3, 0.45),
                         SfxLayer.tone(SfxWave.TRIANGLE, 1180.0, 520.0, 0.10, 0.006, 9.4, 2.0),
                         SfxLayer.noise(0.18, 0.002, 8.0, 2.2, 0.42, 4.0, 0.16, 10, 0.58));
  }

  /**
   * Separate from faultlineCrack, with no thump or crunch. alt gives 260 ms at volume 0.86 against
   * 190 ms at 0.70, and a lower RESONANT hybrid (68 to 34 against 94 to 48).
   */
  static SfxPreset squareFaultline(final boolean alt) {
    if (alt) return new SfxPreset(260, 0.86,
                                  SfxLayer.hybrid(SfxWave.RESONANT, 68.0, 34.0, 0.56, 0.005, 3.0, 0.90,
                                                  0.10, 3.6, 0.42, 5, 1.0),
                                  SfxLayer.hybrid(SfxWave.SQUARE, 220.0, 72.0, 0.24, 0.003, 6.0, 1.7,
                                                  0.12, 4.4, 0.28, 7, 0.62),
                                  SfxLayer.noise(0.20, 0.002, 8.4, 2.3, 0.52, 4.8, 0.12, 14, 0.52));
    return new SfxPreset(190, 0.70,
                         SfxLayer.hybrid(SfxWave.RESONANT, 94.0, 48.0, 0.48, 0.004, 3.6, 1.0,
                                         0.080, 3.8, 0.44, 4, 1.0),
                         SfxLayer.hybrid(SfxWave.SQUARE, 300.0, 95.0, 0.18, 0.003, 7.0, 1.8,
                                         0.090, 4.8, 0.30, 6, 0.50),
                         SfxLayer.noise(0.16, 0.002, 9.0, 2.4, 0.46, 5.0, 0.14, 10, 0.46));
  }

  /**
   * Starts with a noise layer rather than a tonal one and ends with a second noise layer whose
   * last argument is 1.0; 330 ms at volume 0.95.
   */
  static SfxPreset explosion() {
    return new SfxPreset(330, 0.95,
                         SfxLayer.noise(0.52, 0.003, 7.8, 1.8, 0.95, 4.8, 0.18, 9, 0.74),
                         SfxLayer.hybrid(SfxWave.SQUARE, 168.0, 42.0, 0.34,
                                         0.002, 8.0, 1.3, 0.18, 5.0, 0.35, 5, 0.55),
                         SfxLayer.tone(SfxWave.SINE, 62.0, 31.0, 0.42,
                                       0.006, 3.6, 1.0),
                         SfxLayer.tone(SfxWave.TRIANGLE, 94.0, 48.0, 0.20,
                                       0.010, 5.4, 1.4),
                         SfxLayer.noise(0.18, 0.020, 3.8, 2.6, 0.42, 2.0, 0.10, 18, 1.0));
  }

  /**
   * Fixed 115 ms preset: a snap from 920 to 190, then a square hybrid, a triangle tone, noise and
   * a crunch.
   */
  static SfxPreset dash() {
    return new SfxPreset(115, 0.52,
                         snap(920.0, 190.0, 0.14, 0.26),
                         SfxLayer.hybrid(SfxWave.SQUARE, 560.0, 150.0, 0.24, 0.002, 7.2, 1.8,
                                         0.14, 4.8, 0.22, 7, 0.60),
                         SfxLayer.tone(SfxWave.TRIANGLE, 280.0, 180.0, 0.18, 0.004, 5.8, 1.4),
                         SfxLayer.noise(0.22, 0.002, 9.5, 2.2, 0.60, 4.6, 0.12, 12, 0.44),
                         crunch(0.16, 0.82, 0.16));
  }

  /**
   * Also returned by triangleSkill(1), so the plain TRIANGLE skill at index 1 sounds the same as
   * this.
   */
  static SfxPreset dashEchoReturn() {
    return new SfxPreset(150, 0.58,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 460.0, 260.0, 0.28, 0.004, 4.8, 1.4,
                                         0.080, 4.2, 0.22, 6, 0.75),
                         SfxLayer.tone(SfxWave.SINE, 920.0, 520.0, 0.16, 0.014, 4.2, 1.6),
                         SfxLayer.noise(0.16, 0.002, 8.2, 2.2, 0.42, 4.0, 0.14, 10, 0.48));
  }

  /**
   * Fixed 130 ms preset whose square and triangle layers are plain tones rather than hybrids.
   */
  static SfxPreset aegisBlock() {
    return new SfxPreset(130, 0.54,
                         snap(1180.0, 180.0, 0.20, 0.24),
                         SfxLayer.tone(SfxWave.SQUARE, 620.0, 140.0, 0.28, 0.002, 7.4, 1.8),
                         SfxLayer.tone(SfxWave.TRIANGLE, 1240.0, 520.0, 0.14, 0.004, 8.8, 2.0),
                         SfxLayer.noise(0.15, 0.002, 9.2, 2.4, 0.38, 4.8, 0.20, 6, 0.34),
                         crunch(0.18, 0.72, 0.14));
  }

  /**
   * Also the plain square skill for index 2 through squareSkill.
   */
  static SfxPreset shieldAbsorb() {
    return new SfxPreset(130, 0.48,
                         thump(180.0, 58.0, 0.18, 0.34),
                         SfxLayer.hybrid(SfxWave.RESONANT, 520.0, 92.0, 0.26, 0.004, 6.4, 1.8,
                                         0.060, 4.8, 0.38, 4, 0.62),
                         SfxLayer.tone(SfxWave.SINE, 780.0, 240.0, 0.14, 0.010, 7.2, 2.0),
                         SfxLayer.noise(0.12, 0.002, 10.0, 2.6, 0.34, 5.0, 0.18, 8, 0.40),
                         crunch(0.13, 0.54, 0.14));
  }

  /**
   * fill maps charge to 0..1 in eighths but is capped only from above. Charge 4 gives fill 0.5,
   * volume 0.54, a square hybrid starting at 435 and a RESONANT tone starting at 155. Charge 8 or
   * more gives 0.62, 510 and 178, and a negative charge drives all three below their charge-0
   * values.
   */
  static SfxPreset bulwarkAbsorb(final int charge) {
    // Dividing by 8.0 makes this floating-point division, so charge 3 gives 0.375 rather than
    // truncating to 0.
    final double fill = Math.min(1.0, charge / 8.0);
    return new SfxPreset(110, 0.46 + fill * 0.16,
                         SfxLayer.hybrid(SfxWave.SQUARE, 360.0 + fill * 150.0, 72.0, 0.26,
                                         0.002, 7.0, 1.8, 0.10, 4.8, 0.28, 6, 0.56),
                         SfxLayer.tone(SfxWave.RESONANT, 132.0 + fill * 46.0, 72.0, 0.20, 0.004, 5.2, 1.2),
                         SfxLayer.noise(0.13, 0.002, 9.0, 2.4, 0.38, 4.6, 0.16, 10, 0.42));
  }

  /**
   * Shared by SQUARE recipe index 1 and squareSkill(1), so both dispatch paths give the same sound
   * for this index.
   */
  static SfxPreset bulwarkBrace() {
    return new SfxPreset(165, 0.66,
                         SfxLayer.hybrid(SfxWave.RESONANT, 150.0, 58.0, 0.42, 0.004, 4.2, 1.1,
                                         0.12, 4.0, 0.28, 9, 0.82),
                         SfxLayer.hybrid(SfxWave.SQUARE, 300.0, 82.0, 0.20, 0.002, 7.0, 1.8,
                                         0.10, 4.8, 0.30, 7, 0.50),
                         SfxLayer.noise(0.18, 0.002, 8.2, 2.2, 0.46, 4.4, 0.14, 12, 0.48));
  }

  /**
   * alt gives the larger variant: 340 ms at volume 0.92, a wider RESONANT hybrid from 220 to 38
   * instead of 180 to 74, and a louder square tone.
   */
  static SfxPreset enemyDefeat(final boolean alt) {
    return new SfxPreset(alt ? 340 : 220,
                         alt ? 0.92 : 0.62,
                         SfxLayer.hybrid(SfxWave.RESONANT, alt ? 220.0 : 180.0,
                                         alt ? 38.0 : 74.0,
                                         alt ? 0.54 : 0.38, 0.004,
                                         alt ? 3.5 : 4.6, 1.1, alt ? 0.22 : 0.12, 3.6, 0.26, 8, 1.0),
                         SfxLayer.noise(alt ? 0.46 : 0.28, 0.002,
                                        alt ? 5.0 : 7.4, 2.2, alt ? 0.82 : 0.54, 3.8, 0.12, 14, alt ? 0.85 : 0.58),
                         SfxLayer.tone(SfxWave.SQUARE, alt ? 96.0 : 140.0,
                                       alt ? 28.0 : 58.0, alt ? 0.30 : 0.16, 0.006, alt ? 2.9 : 4.0, 1.0));
  }

  /**
   * Only three layers, yet longer at 230 ms than playerHit's 175 ms.
   */
  static SfxPreset playerHeavyHit() {
    return new SfxPreset(230, 0.76,
                         thump(72.0, 28.0, 0.50, 0.48),
                         SfxLayer.tone(SfxWave.TRIANGLE, 180.0, 62.0, 0.28, 0.002, 5.2, 1.5),
                         crunch(0.30, 0.85, 0.18));
  }

  /**
   * Five layers: a thump from 92 to 34, a square hybrid, noise, a triangle tone and a crunch.
   */
  static SfxPreset playerHit() {
    return new SfxPreset(175, 0.76,
                         thump(92.0, 34.0, 0.34, 0.46),
                         SfxLayer.hybrid(SfxWave.SQUARE, 108.0, 42.0, 0.42, 0.002, 4.8, 1.0,
                                         0.18, 3.8, 0.26, 8, 0.88),
                         SfxLayer.noise(0.36, 0.002, 7.2, 2.0, 0.72, 4.2, 0.14, 12, 0.55),
                         SfxLayer.tone(SfxWave.TRIANGLE, 220.0, 90.0, 0.16, 0.008, 7.0, 1.6),
                         crunch(0.26, 0.92, 0.20));
  }

  /**
   * Fixed 150 ms preset of two tones and one noise layer.
   */
  static SfxPreset gearDrop() {
    return new SfxPreset(150, 0.48,
                         SfxLayer.tone(SfxWave.TRIANGLE, 230.0, 360.0, 0.28, 0.006, 5.5, 1.2),
                         SfxLayer.tone(SfxWave.SINE, 115.0, 86.0, 0.18, 0.004, 3.8, 1.1),
                         SfxLayer.noise(0.10, 0.002, 10.0, 2.2, 0.28, 4.0, 0.22, 6, 0.40));
  }

  /**
   * tier raises everything linearly with no bounds. Tier 0 gives base 330, 132 ms and volume 0.48.
   * Tier 2 gives base 458, 152 ms and volume 0.62, with the triangle tone spanning 458 to 709.9
   * and the sine 687 to 1007.6.
   */
  static SfxPreset pickup(final int tier) {
    // Computed in int and then widened to double, so a fractional base only comes from the
    // multipliers applied below.
    final double base = 330 + tier * 64;
    return new SfxPreset(132 + tier * 10, 0.48 + tier * 0.07,
                         SfxLayer.tone(SfxWave.TRIANGLE, base, base * 1.55, 0.28, 0.004, 5.0, 1.4),
                         SfxLayer.tone(SfxWave.SINE, base * 1.50, base * 2.20, 0.16, 0.012, 4.5, 1.6),
                         SfxLayer.noise(0.06 + tier * 0.015, 0.002, 9.0, 2.2, 0.16, 4.5, 0.30, 3, 0.25));
  }

  /**
   * Three tones whose third argument is double the second (330 to 660, 495 to 990 and 165 to 330),
   * plus a noise layer.
   */
  static SfxPreset levelUp() {
    return new SfxPreset(360, 0.86,
                         SfxLayer.tone(SfxWave.TRIANGLE, 330.0, 660.0, 0.30, 0.010, 2.4, 0.70),
                         SfxLayer.tone(SfxWave.SINE, 495.0, 990.0, 0.20, 0.040, 2.1, 0.80),
                         SfxLayer.tone(SfxWave.SQUARE, 165.0, 330.0, 0.18, 0.006, 2.8, 0.90),
                         SfxLayer.noise(0.10, 0.002, 6.5, 2.6, 0.28, 3.6, 0.18, 12, 0.68));
  }

  /**
   * The sine hybrid's third argument exceeds its second (180 to 620), and its last argument is
   * 1.0.
   */
  static SfxPreset mapTransition() {
    return new SfxPreset(340, 0.52,
                         SfxLayer.hybrid(SfxWave.SINE, 180.0, 620.0, 0.20, 0.030, 2.6, 0.80,
                                         0.040, 4.0, 0.18, 18, 1.0),
                         SfxLayer.tone(SfxWave.TRIANGLE, 620.0, 1180.0, 0.13, 0.050, 2.8, 1.0),
                         SfxLayer.noise(0.16, 0.004, 3.2, 1.7, 0.56, 2.8, 0.10, 22, 0.92));
  }

  /**
   * The RESONANT hybrid's third argument exceeds its second (150 to 410), the reverse of the
   * falling RESONANT hybrids in the impact presets.
   */
  static SfxPreset enemyAttackWindup() {
    return new SfxPreset(145, 0.52,
                         SfxLayer.hybrid(SfxWave.RESONANT, 150.0, 410.0, 0.30, 0.012, 4.2, 1.1,
                                         0.060, 4.0, 0.18, 5, 0.92),
                         SfxLayer.tone(SfxWave.TRIANGLE, 380.0, 920.0, 0.15, 0.018, 4.0, 1.2),
                         SfxLayer.noise(0.10, 0.010, 7.0, 2.1, 0.30, 4.0, 0.14, 9, 0.62));
  }

  /**
   * Two layers only: a triangle hybrid falling from 1320 to 440, and noise.
   */
  static SfxPreset projectileNearMiss() {
    return new SfxPreset(92, 0.50,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 1320.0, 440.0, 0.28, 0.001, 9.5, 1.8,
                                         0.080, 5.0, 0.12, 4, 0.68),
                         SfxLayer.noise(0.20, 0.001, 12.0, 2.5, 0.56, 5.2, 0.08, 6, 0.50));
  }

  /**
   * Built only from the three helpers: a thump, a snap and a crunch at level 1.02.
   */
  static SfxPreset projectilePlayerHit() {
    return new SfxPreset(125, 0.72,
                         thump(112.0, 38.0, 0.38, 0.56),
                         snap(980.0, 170.0, 0.24, 0.28),
                         crunch(0.30, 1.02, 0.24));
  }

  /**
   * Fixed 128 ms preset ending in a crunch at amplitude 0.28.
   */
  static SfxPreset projectileGeometryBlock() {
    return new SfxPreset(128, 0.64,
                         SfxLayer.hybrid(SfxWave.SQUARE, 620.0, 132.0, 0.30, 0.002, 7.4, 1.5,
                                         0.10, 4.8, 0.30, 5, 0.70),
                         SfxLayer.tone(SfxWave.TRIANGLE, 1180.0, 460.0, 0.14, 0.005, 7.0, 1.8),
                         crunch(0.28, 0.96, 0.22));
  }

  /**
   * Fixed 92 ms preset of a RESONANT hybrid and noise.
   */
  static SfxPreset projectileWallHit() {
    return new SfxPreset(92, 0.44,
                         SfxLayer.hybrid(SfxWave.RESONANT, 150.0, 62.0, 0.28, 0.002, 6.0, 1.2,
                                         0.130, 4.0, 0.34, 5, 0.72),
                         SfxLayer.noise(0.22, 0.001, 10.0, 2.4, 0.68, 5.0, 0.12, 8, 0.48));
  }

  /**
   * The only snap call in the class whose endFreq exceeds startFreq (520 to 1680).
   */
  static SfxPreset projectileDeflect() {
    return new SfxPreset(142, 0.68,
                         snap(520.0, 1680.0, 0.25, 0.30),
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 460.0, 1260.0, 0.28, 0.003, 6.2, 1.3,
                                         0.040, 4.6, 0.16, 5, 0.82),
                         SfxLayer.noise(0.15, 0.002, 9.0, 2.3, 0.42, 4.6, 0.10, 7, 0.42));
  }

  /**
   * Each tone's third argument equals the next tone's second (660, then 990), and the noise
   * layer's first argument is small at 0.028.
   */
  static SfxPreset transitionReady() {
    return new SfxPreset(210, 0.58,
                         SfxLayer.tone(SfxWave.SINE, 440.0, 660.0, 0.24, 0.006, 4.6, 1.0),
                         SfxLayer.tone(SfxWave.TRIANGLE, 660.0, 990.0, 0.18, 0.018, 4.2, 1.2),
                         SfxLayer.tone(SfxWave.SINE, 990.0, 1320.0, 0.10, 0.038, 3.8, 1.5),
                         SfxLayer.noise(0.028, 0.002, 9.0, 2.8, 0.14, 5.0, 0.22, 7, 0.54));
  }

  /**
   * Fixed 240 ms preset of two tones and faint noise.
   */
  static SfxPreset portalPlacement() {
    return new SfxPreset(240, 0.42,
                         SfxLayer.tone(SfxWave.TRIANGLE, 360.0, 690.0, 0.22, 0.014, 3.2, 1.1),
                         SfxLayer.tone(SfxWave.SINE, 720.0, 1080.0, 0.10, 0.040, 3.4, 1.2),
                         SfxLayer.noise(0.035, 0.006, 8.0, 2.6, 0.18, 4.5, 0.20, 8, 0.48));
  }

  /**
   * Two tones and no noise, 58 ms at volume 0.34.
   */
  static SfxPreset uiSelectionMove() {
    return new SfxPreset(58, 0.34,
                         SfxLayer.tone(SfxWave.TRIANGLE, 300.0, 390.0, 0.16, 0.001, 10.0, 2.2),
                         SfxLayer.tone(SfxWave.SINE, 600.0, 520.0, 0.07, 0.008, 9.0, 2.4));
  }

  /**
   * One triangle tone and one noise layer, 72 ms.
   */
  static SfxPreset uiButtonActivate() {
    return new SfxPreset(72, 0.34,
                         SfxLayer.tone(SfxWave.TRIANGLE, 430.0, 570.0, 0.20, 0.002, 8.0, 1.8),
                         SfxLayer.noise(0.035, 0.001, 12.0, 2.8, 0.12, 6.0, 0.18, 3, 0.28));
  }

  /**
   * Fixed 125 ms preset: a triangle hybrid from 250 to 620, a sine tone and noise.
   */
  static SfxPreset uiPanelOpen() {
    return new SfxPreset(125, 0.42,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 250.0, 620.0, 0.24, 0.003, 5.8, 1.4,
                                         0.040, 4.8, 0.16, 5, 0.66),
                         SfxLayer.tone(SfxWave.SINE, 760.0, 940.0, 0.10, 0.018, 5.2, 1.6),
                         SfxLayer.noise(0.045, 0.002, 9.0, 2.4, 0.16, 4.8, 0.18, 5, 0.34));
  }

  /**
   * Two tones and no noise, 78 ms at volume 0.31.
   */
  static SfxPreset uiTabSwitch() {
    return new SfxPreset(78, 0.31,
                         SfxLayer.tone(SfxWave.SQUARE, 360.0, 470.0, 0.14, 0.002, 8.5, 2.0),
                         SfxLayer.tone(SfxWave.SINE, 720.0, 590.0, 0.09, 0.010, 7.0, 2.1));
  }

  /**
   * Same layout as gearRemove (a RESONANT hybrid, a triangle tone and noise), but its triangle
   * tone goes from 420 to 690 while gearRemove's goes from 520 to 260.
   */
  static SfxPreset gearEquip() {
    return new SfxPreset(150, 0.52,
                         SfxLayer.hybrid(SfxWave.RESONANT, 170.0, 82.0, 0.32, 0.002, 5.4, 1.2,
                                         0.080, 4.2, 0.22, 6, 0.72),
                         SfxLayer.tone(SfxWave.TRIANGLE, 420.0, 690.0, 0.17, 0.006, 5.8, 1.6),
                         SfxLayer.noise(0.080, 0.001, 9.5, 2.4, 0.24, 4.8, 0.14, 6, 0.40));
  }

  /**
   * Shorter and quieter than gearEquip: 125 ms at 0.43 against 150 ms at 0.52.
   */
  static SfxPreset gearRemove() {
    return new SfxPreset(125, 0.43,
                         SfxLayer.hybrid(SfxWave.RESONANT, 360.0, 105.0, 0.23, 0.002, 6.0, 1.4,
                                         0.060, 4.6, 0.20, 5, 0.64),
                         SfxLayer.tone(SfxWave.TRIANGLE, 520.0, 260.0, 0.14, 0.006, 6.4, 1.8),
                         SfxLayer.noise(0.060, 0.002, 10.0, 2.5, 0.18, 5.0, 0.16, 5, 0.34));
  }

  /**
   * Fixed 205 ms preset in which both tones' third arguments exceed their second.
   */
  static SfxPreset modifierApply() {
    return new SfxPreset(205, 0.64,
                         SfxLayer.hybrid(SfxWave.RESONANT, 135.0, 68.0, 0.34, 0.002, 4.4, 1.1,
                                         0.120, 3.8, 0.26, 8, 0.84),
                         SfxLayer.tone(SfxWave.TRIANGLE, 410.0, 920.0, 0.22, 0.008, 4.6, 1.2),
                         SfxLayer.tone(SfxWave.SINE, 820.0, 1230.0, 0.13, 0.030, 4.2, 1.5),
                         SfxLayer.noise(0.10, 0.002, 8.0, 2.1, 0.30, 4.2, 0.14, 10, 0.48));
  }

  /**
   * Fixed 145 ms preset of two tones and faint noise.
   */
  static SfxPreset notification() {
    return new SfxPreset(145, 0.48,
                         SfxLayer.tone(SfxWave.SINE, 520.0, 780.0, 0.22, 0.004, 5.2, 1.2),
                         SfxLayer.tone(SfxWave.TRIANGLE, 780.0, 1040.0, 0.14, 0.026, 4.8, 1.4),
                         SfxLayer.noise(0.025, 0.002, 10.0, 2.8, 0.10, 5.4, 0.24, 4, 0.30));
  }

  /**
   * Fixed 245 ms preset; the sine tone's second argument is delayed to 0.075 in the fifth slot,
   * later than the others.
   */
  static SfxPreset guidedTour() {
    return new SfxPreset(245, 0.68,
                         SfxLayer.hybrid(SfxWave.RESONANT, 185.0, 96.0, 0.26, 0.003, 4.0, 1.0,
                                         0.080, 4.2, 0.22, 8, 0.76),
                         SfxLayer.tone(SfxWave.TRIANGLE, 440.0, 880.0, 0.22, 0.020, 3.8, 1.1),
                         SfxLayer.tone(SfxWave.SINE, 880.0, 1180.0, 0.14, 0.075, 3.5, 1.3),
                         SfxLayer.noise(0.045, 0.002, 9.0, 2.5, 0.16, 4.6, 0.20, 6, 0.34));
  }

  /**
   * Two tones and no noise, 92 ms.
   */
  static SfxPreset cooldownReady() {
    return new SfxPreset(92, 0.34,
                         SfxLayer.tone(SfxWave.TRIANGLE, 390.0, 680.0, 0.18, 0.002, 7.2, 1.7),
                         SfxLayer.tone(SfxWave.SINE, 780.0, 910.0, 0.10, 0.014, 6.4, 1.9));
  }

  /**
   * Fixed 230 ms preset: a triangle tone, a sine tone and noise.
   */
  static SfxPreset passivePoint() {
    return new SfxPreset(230, 0.62,
                         SfxLayer.tone(SfxWave.TRIANGLE, 420.0, 820.0, 0.28, 0.006, 3.5, 1.0),
                         SfxLayer.tone(SfxWave.SINE, 760.0, 440.0, 0.16, 0.020, 4.0, 1.4),
                         SfxLayer.noise(0.080, 0.002, 8.2, 2.2, 0.22, 4.2, 0.24, 5, 0.38));
  }

  /**
   * Fixed 150 ms preset with the same three-layer layout as passivePoint.
   */
  static SfxPreset passiveNodeApply() {
    return new SfxPreset(150, 0.54,
                         SfxLayer.tone(SfxWave.TRIANGLE, 520.0, 920.0, 0.24, 0.004, 5.4, 1.2),
                         SfxLayer.tone(SfxWave.SINE, 1040.0, 720.0, 0.14, 0.016, 5.8, 1.7),
                         SfxLayer.noise(0.070, 0.001, 10.5, 2.3, 0.24, 5.0, 0.18, 5, 0.32));
  }

  /**
   * Fixed 330 ms preset led by a RESONANT hybrid from 116 to 42.
   */
  static SfxPreset passiveMajorActivate() {
    return new SfxPreset(330, 0.78,
                         SfxLayer.hybrid(SfxWave.RESONANT, 116.0, 42.0, 0.36, 0.006, 3.0, 0.90,
                                         0.140, 3.6, 0.26, 10, 0.92),
                         SfxLayer.tone(SfxWave.TRIANGLE, 420.0, 840.0, 0.24, 0.018, 3.5, 1.0),
                         SfxLayer.tone(SfxWave.SINE, 1260.0, 760.0, 0.13, 0.055, 3.8, 1.3),
                         SfxLayer.noise(0.150, 0.002, 7.0, 2.0, 0.42, 4.0, 0.14, 14, 0.62));
  }

  /**
   * Fixed 260 ms preset in which the first sine tone's third argument, 1440, equals the second
   * sine tone's second.
   */
  static SfxPreset passivePortLink() {
    return new SfxPreset(260, 0.70,
                         SfxLayer.hybrid(SfxWave.TRIANGLE, 360.0, 1180.0, 0.24, 0.003, 4.8, 1.0,
                                         0.080, 4.0, 0.18, 6, 0.82),
                         SfxLayer.tone(SfxWave.SINE, 720.0, 1440.0, 0.16, 0.020, 3.8, 1.1),
                         SfxLayer.tone(SfxWave.SINE, 1440.0, 860.0, 0.10, 0.095, 4.0, 1.4),
                         SfxLayer.noise(0.100, 0.001, 8.4, 2.2, 0.34, 4.5, 0.12, 10, 0.46));
  }

  /**
   * At 70 ms, one of the shortest presets here, made of two hybrids and one noise layer.
   */
  static SfxPreset contagionBloomPop() {
    return new SfxPreset(70, 0.44,
                         SfxLayer.hybrid(SfxWave.SQUARE, 420.0, 940.0, 0.15, 0.002, 9.0, 1.7,
                                         0.055, 4.2, 0.24, 4, 0.68),
                         SfxLayer.hybrid(SfxWave.RESONANT, 118.0, 72.0, 0.12, 0.003, 5.2, 1.4,
                                         0.160, 3.5, 0.18, 8, 0.88),
                         SfxLayer.noise(0.100, 0.002, 9.5, 2.0, 0.38, 4.5, 0.18, 9, 0.52));
  }

  /**
   * At 440 ms, the longest of the methods without parameters; only the CHOIR_RESONANCE and
   * PLAYER_ARRIVAL constants are longer.
   */
  static SfxPreset gameOver() {
    return new SfxPreset(440, 0.72,
                         SfxLayer.hybrid(SfxWave.RESONANT, 130.0, 34.0, 0.50,
                                         0.010, 2.2, 0.80, 0.160, 2.8, 0.22, 16, 1.0),
                         SfxLayer.tone(SfxWave.SQUARE, 65.0, 24.0, 0.26,
                                       0.020, 2.0, 0.80),
                         SfxLayer.noise(0.24, 0.004, 3.5, 1.8, 0.58, 2.8, 0.12, 18, 0.88));
  }

  /**
   * Fixed 430 ms preset whose RESONANT hybrid runs from 210 to 48.
   */
  static SfxPreset partyDefeat() {
    return new SfxPreset(430, 0.62,
                         SfxLayer.hybrid(SfxWave.RESONANT, 210.0, 48.0, 0.44,
                                         0.008, 2.8, 0.86, 0.120, 2.8, 0.24, 12, 1.0),
                         SfxLayer.tone(SfxWave.SQUARE, 420.0, 86.0, 0.18,
                                       0.004, 5.4, 1.2),
                         SfxLayer.noise(0.16, 0.002, 5.2, 1.9, 0.48, 3.2, 0.12, 16, 0.72));
  }

  /**
   * Its RESONANT hybrid's third argument exceeds its second (118 to 520), the reverse of
   * partyDefeat's 210 to 48, and it has no noise layer.
   */
  static SfxPreset partyRevive() {
    return new SfxPreset(360, 0.58,
                         SfxLayer.hybrid(SfxWave.RESONANT, 118.0, 520.0, 0.34,
                                         0.008, 3.6, 0.92, 0.080, 3.2, 0.18, 8, 0.92),
                         SfxLayer.tone(SfxWave.TRIANGLE, 330.0, 990.0, 0.22,
                                       0.035, 3.4, 1.0),
                         SfxLayer.tone(SfxWave.SINE, 660.0, 1320.0, 0.12,
                                       0.090, 3.8, 1.2));
  }
}
