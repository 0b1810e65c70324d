package welroren.secsignerext;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Marked as managed by RemoteSigProvManager; this class only supplies new RemoteSigProv instances.
 */
@ManagedBy(RemoteSigProvManager.class)
public class RemoteSigProvDao extends BaseDao<RemoteSigProv> {

    @ManagedBy(RemoteSigProvManager.class)
    public RemoteSigProvDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RemoteSigProv newEntity() {
        return new RemoteSigProv();
    }
}
