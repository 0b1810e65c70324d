package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Optional;

/**
 * The filled fields posted for one form instance, in the order they were posted.
 */
public class RecipientGroup extends ArrayList<MailRecipient> {

    private static final long serialVersionUID = 20261217001L;

    private Long formInstanceId;

    public Long getFormInstanceId() {
        return formInstanceId;
    }

    public void setFormInstanceId(Long formInstanceId) {
        this.formInstanceId = formInstanceId;
    }

    /**
     * The first posted field for the given form component. A component is addressed in the posted
     * data by its sequence number within the form, so the posted sequence is compared; fields
     * posted by name only never match.
     */
    public Optional<MailRecipient> getFieldByComponentId(long componentId) {
        for (MailRecipient field : this) {
            if (field.getSequence() != null && field.getSequence().longValue() == componentId) {
                return Optional.of(field);
            }
        }
        return Optional.empty();
    }
}
