/**
 * Tracks one pointer drag over a glyph, socket or dash upgrade: begin records the start point,
 * what is held and where it came from, update flips dragged once the pointer has moved far enough,
 * and clear resets everything to the idle values. Callers read dragging to know a press is active
 * and dragged to tell a real drag from a click.
 */
final class ActiveGlyphDragState {
    enum Kind {
        NONE,
        ACTION_GLYPH,
        ACTION_SOCKET,
        DASH_UPGRADE
    }

    private boolean dragging;
    private boolean dragged;
    private int glyphIndex = -1;
    private int sourceIndex = -1;
    private int startX;
    private int startY;
    private Kind kind = Kind.NONE;

    void begin(int glyphIndex, int startX, int startY) {
        begin(Kind.ACTION_GLYPH, glyphIndex, startX, startY);
    }

    void begin(Kind kind, int glyphIndex, int startX, int startY) {
        begin(kind, glyphIndex, -1, startX, startY);
    }

    void begin(Kind kind, int glyphIndex, int sourceIndex, int startX, int startY) {
        dragging = true;
        dragged = false;
        this.glyphIndex = glyphIndex;
        this.sourceIndex = sourceIndex;
        this.startX = startX;
        this.startY = startY;
        this.kind = kind == null ? Kind.NONE : kind;
    }

    void update(int x, int y) {
        // Movement is measured as Manhattan distance with a threshold of 8, so from (10,10) a move
        // to (15,14) gives 5+4=9 and counts as a drag; once set, dragged stays true until begin or
        // clear.
        if (dragging && Math.abs(x - startX) + Math.abs(y - startY) > 8) {
            dragged = true;
        }
    }

    void clear() {
        dragging = false;
        dragged = false;
        glyphIndex = -1;
        sourceIndex = -1;
        startX = 0;
        startY = 0;
        kind = Kind.NONE;
    }

    boolean dragging() {
        return dragging;
    }

    boolean dragged() {
        return dragged;
    }

    int glyphIndex() {
        return glyphIndex;
    }

    int sourceIndex() {
        return sourceIndex;
    }

    Kind kind() {
        return kind;
    }
}
