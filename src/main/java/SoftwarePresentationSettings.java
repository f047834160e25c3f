/*
 * Holds the global software frame quality and derives render scale and target fps from it while
 * the software backend is active; otherwise the scale is 1.0 and the target is 60 fps. configure
 * maps null to BALANCED.
 */
import dev.branolio.render.RenderBackendMode;
import dev.branolio.render.SoftwareFrameQuality;

final class SoftwarePresentationSettings {
  static final String OPTION_KEY = "softwareFrameQuality";

  private static SoftwareFrameQuality quality = SoftwareFrameQuality.BALANCED;

  private SoftwarePresentationSettings() {}

  static void configure(SoftwareFrameQuality requestedQuality) {
    quality = requestedQuality == null ? SoftwareFrameQuality.BALANCED : requestedQuality;
  }

  static SoftwareFrameQuality quality() {
    return quality;
  }

  static boolean active() {
    return RenderPipelineConfig.activeBackend() == RenderBackendMode.SOFTWARE;
  }

  static double renderScale() {
    return active() ? quality.scale : 1.0;
  }

  /**
   * Rounded and clamped to at least 1, so a scale of 0.75 turns 1280 into 960 and never gives
   * zero.
   */
  static int renderWidth(int width) {
    return Math.max(1, (int) Math.round(width * renderScale()));
  }

  static int renderHeight(int height) {
    return Math.max(1, (int) Math.round(height * renderScale()));
  }

  static int targetFps() {
    return active() ? quality.targetFps : 60;
  }
}
