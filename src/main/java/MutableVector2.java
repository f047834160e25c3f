/**
 * Mutable 2D point whose set overwrites both coordinates and returns this for chaining.
 */
final class MutableVector2 { double x; double y;
    MutableVector2 set(double x, double y) { this.x=x; this.y=y; return this; } }
