/*
 * Typed EntityDao for MailAdminConfig records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.MailAdminConfig;

public interface MailAdminConfigDao extends EntityDao<MailAdminConfig> {
}
