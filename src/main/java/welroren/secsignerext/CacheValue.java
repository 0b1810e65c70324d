package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The classification results cached for a document text. It adds nothing to ArrayList beyond the
 * copying constructor.
 */
public class CacheValue extends ArrayList<ClassificationResponse> {

    private static final long serialVersionUID = 4710382256016318391L;

    @NotNull
    public static CacheValue of(List<ClassificationResponse> list) {
        return new CacheValue(list);
    }

    /**
     * Copies the given elements in their iteration order. A null collection throws
     * NullPointerException.
     */
    public CacheValue(Collection<ClassificationResponse> list) {
        addAll(list);
    }

}
