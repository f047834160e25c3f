/**
 * Visibility test for a world point and radius, given the camera position.
 */
interface WorldVisibility {
    boolean isVisible(double x, double y, double radius, double cameraX, double cameraY);
}
