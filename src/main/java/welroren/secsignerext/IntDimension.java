/*
 * Immutable pair of int width and height with value equality, so equal sizes match as map or set
 * keys; toString prints them as, for example, 200x50.
 */
package welroren.secsignerext;

/**
 * A width and a height in whole units (PDF points for signature annotations).
 */
public final class IntDimension {

    private final int width;
    private final int height;

    public IntDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntDimension)) {
            return false;
        }
        IntDimension other = (IntDimension) obj;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For example, 3x4 hashes to 31*3+4 = 97; other sizes can share that hash, and equals
        // still tells them apart.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
