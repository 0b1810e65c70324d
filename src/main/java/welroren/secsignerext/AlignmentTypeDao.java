package welroren.secsignerext;

import welroren.bo.AlignmentType;

/**
 * Data access for the alignment types (AlignmentType rows).
 */
public class AlignmentTypeDao extends BaseDao<AlignmentType> {

    public AlignmentTypeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected AlignmentType newEntity() {
        return new AlignmentType();
    }
}
