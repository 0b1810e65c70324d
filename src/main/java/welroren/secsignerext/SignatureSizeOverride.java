package welroren.secsignerext;

/**
 * Width and height that replace the annotation size of an automatic signature position; a null
 * side keeps the default.
 */
public class SignatureSizeOverride {

    private final Double width;
    private final Double height;

    public SignatureSizeOverride(Double width, Double height) {
        this.width = width;
        this.height = height;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }
}
