package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

/**
 * Kept in memory, so no database connection is injected.
 */
public class SignUpConfDaoImpl extends InMemoryRepository<SignUpConf> implements SignUpConfDao {

    @Override
    protected SignUpConf newEntity() {
        return new SignUpConf();
    }
}
