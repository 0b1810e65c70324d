package welroren.secsignerext;

import welroren.secpki.bo.EmailSignConHist;

/**
 * DAO for EmailSignConHist; it adds nothing beyond the BaseDao operations.
 */
public class EmailSignConHistDao extends BaseDao<EmailSignConHist> {

    public EmailSignConHistDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

}
