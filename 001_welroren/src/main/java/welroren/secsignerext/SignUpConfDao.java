package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

/**
 * Adds nothing to EntityDao; callers use only the generic methods.
 */
public interface SignUpConfDao extends EntityDao<SignUpConf> {
}
