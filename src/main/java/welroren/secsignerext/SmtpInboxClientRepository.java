/*
 * Typed EntityDao for SmtpInboxClient records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxClient;

public interface SmtpInboxClientRepository extends EntityDao<SmtpInboxClient> {

}
