/*
 * Data access object for IncrHashTree rows whose insert forces an empty root hash on every new
 * tree.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.IncrHashTree;

public class IncrHashTreeDao extends BaseDao<IncrHashTree> {
    public IncrHashTreeDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected IncrHashTree newEntity() {
        return new IncrHashTree();
    }

    @Override
    public void insert(@NotNull IncrHashTree businessObject, Connection connection) throws SQLException, ServiceException, MaxLengthException, DatabaseException {
        // Any root hash the caller set is overwritten before the three-argument BaseDao insert is
        // called with false.
        businessObject.setRootHash(IncrHashTree.EMPTY_HASH);
        super.insert(businessObject, connection, false);
    }
}
