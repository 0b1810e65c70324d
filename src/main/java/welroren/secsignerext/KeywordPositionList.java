/*
 * A serializable ArrayList of keyword signature positions, filled by copying every element of a
 * given collection; fromList is a static shortcut for that constructor.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class KeywordPositionList extends ArrayList<KeywordSignaturePosition> {

    private static final long serialVersionUID = -8267446970754636927L;

    @NotNull
    public static KeywordPositionList fromList(List<KeywordSignaturePosition> list) {
        return new KeywordPositionList(list);
    }

    public KeywordPositionList(Collection<KeywordSignaturePosition> list) {
        // ArrayList.addAll throws NullPointerException for a null collection, so callers must pass
        // at least an empty one.
        addAll(list);
    }

}
