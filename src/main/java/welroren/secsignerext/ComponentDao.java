package welroren.secsignerext;

import welroren.forms.bo.Component;

/**
 * A data access object (DAO) for {@link Component} objects.
 */
public class ComponentDao extends BaseDao<Component>
{
    public ComponentDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected Component newEntity() {
        return new Component();
    }
}
