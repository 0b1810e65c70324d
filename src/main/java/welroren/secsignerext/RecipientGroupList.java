package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;

/**
 * The filled forms of a request, one group of filled fields per form instance.
 */
public class RecipientGroupList extends ArrayList<RecipientGroup> {

    private static final long serialVersionUID = 20261217001L;

    /**
     * The group of the form instance with the given id, if one was posted.
     */
    public Optional<RecipientGroup> findGroupById(Long formInstanceId) {
        for (RecipientGroup group : this) {
            if (Objects.equals(group.getFormInstanceId(), formInstanceId)) {
                return Optional.of(group);
            }
        }
        return Optional.empty();
    }
}
