package welroren.secsignerext;

import welroren.forms.bo.Field;

/**
 * A data access object (DAO) for {@link Field} objects.
 */
public class FieldMetadata2 extends BaseDao<Field>
{
    /**
     * @param currentConfig
     *            the request context.
     * @param user
     *            the current user context.
     */
    public FieldMetadata2( final RequestContext currentConfig, final DaoConfig user ) {
        super( currentConfig, user );
    }



    @Override
    protected Field newEntity() {
        return new Field();
    }
}
