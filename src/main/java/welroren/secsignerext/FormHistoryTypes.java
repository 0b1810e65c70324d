package welroren.secsignerext;

/**
 * The entries of the FormStatus catalog that a form history row (FormHistory) records.
 */
public final class FormHistoryTypes {

    private FormHistoryTypes() {
    }

    /**
     * What happened to a form in a workflow: the form was added, a field of it was added, or a
     * field was filled. The id is the FormStatus row id stored in FormHistory.formStatusId.
     */
    public enum Action implements StatusCatalog.StatusType {
        FORM_CREATED(1L),
        FORM_FIELD_ADDED(2L),
        FORM_FIELD_FILLED(3L);

        private final Long id;

        Action(Long id) {
            this.id = id;
        }

        @Override
        public Long getId() {
            return id;
        }
    }
}
