/*
 * Typed EntityDao for SmtpInboxConfig records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

public interface SmtpInboxConfigRepository extends EntityDao<SmtpInboxConfig> {
}
