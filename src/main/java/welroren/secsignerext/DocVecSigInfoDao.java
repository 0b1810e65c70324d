package welroren.secsignerext;

import welroren.workflow.bo.DocVecSigInfo;

/**
 * A data access object (DAO) for {@link DocVecSigInfo} objects.
 */
public class DocVecSigInfoDao extends BaseDao<DocVecSigInfo>
{
    public DocVecSigInfoDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected DocVecSigInfo newEntity() {
        return new DocVecSigInfo();
    }
}
