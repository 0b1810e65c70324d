/*
 * Data access object for EmailRecipient rows; its only own code is newEntity, which hands BaseDao
 * a new EmailRecipient.
 */
package welroren.secsignerext;

import welroren.secpki.bo.EmailRecipient;

public class EmailRecipientDao extends BaseDao<EmailRecipient> {

    public EmailRecipientDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected EmailRecipient newEntity() {
        return new EmailRecipient();
    }
}
