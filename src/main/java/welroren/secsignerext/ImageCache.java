package welroren.secsignerext;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A cache of decoded images by name, backed by a lookup and a store callback so the owner decides
 * what is kept.
 */
public class ImageCache<T> {

    private final Function<String, T> getter;
    private final BiConsumer<String, T> putter;

    public ImageCache(Function<String, T> getter, BiConsumer<String, T> putter) {
        this.getter = getter;
        this.putter = putter;
    }

    public T get(String name) {
        return getter.apply(name);
    }

    public void put(String name, T value) {
        putter.accept(name, value);
    }
}
