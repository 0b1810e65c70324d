/*
 * Data access object for EmailPart rows; its only own code is newEntity, which returns a new
 * EmailPart for BaseDao.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailPart;

public class EmailPartDao extends BaseDao<EmailPart> {

    public EmailPartDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailPart newEntity() {
        return new EmailPart();
    }

}
