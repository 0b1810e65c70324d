package welroren.secsignerext;

import welroren.forms.bo.FieldOption;

/**
 * A data access object (DAO) for {@link FieldOption} objects.
 */
public class FieldOptionMetadata extends BaseDao<FieldOption>
{
    public FieldOptionMetadata( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected FieldOption newEntity() {
        return new FieldOption();
    }
}
