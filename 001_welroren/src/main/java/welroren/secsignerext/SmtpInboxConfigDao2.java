package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Adds nothing to EntityDao; callers use only the generic methods.
 */
public interface SmtpInboxConfigDao2 extends EntityDao<SmtpInboxConfig> {
}
