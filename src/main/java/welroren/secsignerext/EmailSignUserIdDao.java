/*
 * Data access object for EmailSignUserId rows; its one override, newEntity, gives BaseDao a fresh
 * EmailSignUserId on each call.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdDao extends BaseDao<EmailSignUserId> {

    public EmailSignUserIdDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailSignUserId newEntity() {
        return new EmailSignUserId();
    }

}
