package welroren.secsignerext;

import welroren.secpki.bo.EmailSignCon;

/**
 * DAO for EmailSignCon; it adds nothing beyond the BaseDao operations.
 */
public class EmailSignConDao extends BaseDao<EmailSignCon> {

    public EmailSignConDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

}
