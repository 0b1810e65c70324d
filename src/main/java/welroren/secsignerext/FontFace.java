package welroren.secsignerext;

/**
 * Four values kept together. CssBuilder keeps an @font-face rule in it (family, style, weight,
 * src); TextRun a text replacement (start glyph, end glyph, text, replacement).
 */
public final class FontFace<A, B, C, D> {

    private final A first;
    private final B second;
    private final C third;
    private final D fourth;

    private FontFace(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public static <A, B, C, D> FontFace<A, B, C, D> of(A first, B second, C third, D fourth) {
        return new FontFace<>(first, second, third, fourth);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    public D getFourth() {
        return fourth;
    }

    public A getFamily() {
        return first;
    }

    public B getStyle() {
        return second;
    }

    public C getWeight() {
        return third;
    }

    public D getSrc() {
        return fourth;
    }
}
