package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

/**
 * Adds nothing to EntityDao; callers use only the generic methods.
 */
public interface SignUpConfDao extends EntityDao<SignUpConf> {

    /**
     * Deletes all SignUpConf rows of the org and returns their number.
     */
    long deleteByOrgId(Long orgId) throws ServiceException;
}
