/*
 * Describes an icon as an immutable id plus an ordered, non-empty list of layers. Each layer holds
 * a geometry kind, a paint role, a fill flag, a stroke and coordinate values. The Layer
 * constructor checks that the geometry is finite and matches its kind, and it copies the array.
 * The values accessor also returns a copy, so neither a caller's original array nor a returned
 * array can change a stored layer. The fill and stroke helpers build filled layers with stroke 0,
 * or outline layers with a given width.
 */
import java.util.List;

final class ProceduralIconRecipe {
    enum Kind { POLYGON, OVAL, LINE, RECT, ARC, CRESCENT }

    enum PaintRole { ACCENT, HIGHLIGHT, DARK }

    record Layer(Kind kind, PaintRole paint, boolean fill, double stroke, double[] values) {
        Layer {
            if (kind == null || paint == null || values == null || values.length == 0)
                throw new IllegalArgumentException("Icon layers require a kind, paint role, and geometry");
            if (!Double.isFinite(stroke) || stroke < 0)
                throw new IllegalArgumentException("Icon layer stroke must be finite and non-negative");
            values = values.clone();
            for (double value : values) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("Icon geometry must be finite");
            }
            // Minimum value counts per kind: POLYGON needs at least three x,y points and an even
            // count; CRESCENT needs exactly two ellipses of four values each; ARC needs a box plus
            // two angles.
            int minimumValues = switch (kind) {
                case POLYGON -> 6;
                case OVAL, RECT -> 4;
                case LINE -> 4;
                case ARC -> 6;
                case CRESCENT -> 8;
            };
            if (values.length < minimumValues
                || (kind == Kind.POLYGON && values.length % 2 != 0)
                || (kind == Kind.CRESCENT && values.length != 8))
                throw new IllegalArgumentException("Invalid geometry for " + kind);
        }

        @Override
        public double[] values() { return values.clone(); }
    }

    private final String id;
    private final List<Layer> layers;

    ProceduralIconRecipe(String id, Layer... layers) {
        if (id == null || id.isBlank() || layers == null || layers.length == 0)
            throw new IllegalArgumentException("Icon recipes require an id and at least one layer");
        this.id = id;
        // List.of makes the layer list unmodifiable and throws NullPointerException if any layer
        // is null.
        this.layers = List.of(layers);
    }

    String id() { return id; }
    List<Layer> layers() { return layers; }

    static Layer fill(Kind kind, PaintRole paint, double... values) {
        return new Layer(kind, paint, true, 0, values);
    }

    static Layer stroke(Kind kind, PaintRole paint, double width, double... values) {
        return new Layer(kind, paint, false, width, values);
    }
}
