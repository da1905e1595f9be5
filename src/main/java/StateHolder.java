/**
 * Mutable holder for a center point, width and height, used through its fields.
 */
final class StateHolder {
   protected int centerX;
   protected int centerY;
   protected int width;
   protected int height;
}
