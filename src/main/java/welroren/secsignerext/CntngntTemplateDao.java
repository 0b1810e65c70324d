package welroren.secsignerext;

import welroren.mobile.bo.CntngntTemplate;

/**
 * A data access object (DAO) for {@link CntngntTemplate} objects, the templates contingent packages
 * are made from.
 */
public class CntngntTemplateDao extends BaseDao<CntngntTemplate>
{
    public CntngntTemplateDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected CntngntTemplate newEntity() {
        return new CntngntTemplate();
    }
}
