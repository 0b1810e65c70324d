package welroren.secsignerext;

import welroren.workflow.bo.WflDocSigAnnot;

/**
 * DAO of the signature annotations (positions, initials, stacks) that template steps place on
 * template documents (table WflDocSigAnnot).
 */
public class SigAnnotationRepository extends BaseDao<WflDocSigAnnot> {

    public SigAnnotationRepository(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflDocSigAnnot newEntity() {
        return new WflDocSigAnnot();
    }
}
