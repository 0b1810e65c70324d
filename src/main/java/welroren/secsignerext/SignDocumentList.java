/*
 * Holds sign documents in an ArrayList copied from a given collection. fromList simply calls the
 * constructor, and a null argument makes addAll throw NullPointerException.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SignDocumentList extends ArrayList<SignDocument> {
    private static final long serialVersionUID = 4193605883085516720L;

    @NotNull
    public static SignDocumentList fromList(List<? extends SignDocument> documents) {
        return new SignDocumentList(documents);
    }

    public SignDocumentList(Collection<? extends SignDocument> col) {
        addAll(col);
    }
}
