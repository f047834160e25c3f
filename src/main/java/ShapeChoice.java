/**
 * Three shape choices, declared in the order square, circle, triangle.
 */
enum ShapeChoice {
    SQUARE,
    CIRCLE,
    TRIANGLE;
}
