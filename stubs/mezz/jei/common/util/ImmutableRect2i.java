// Stand-in for JEI's ImmutableRect2i: only what CraftFlow calls.
package mezz.jei.common.util;

public final class ImmutableRect2i {
    public static final ImmutableRect2i EMPTY = new ImmutableRect2i(0, 0, 0, 0);
    private final int x, y, width, height;

    public ImmutableRect2i(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isEmpty() { return width <= 0 || height <= 0; }
}
