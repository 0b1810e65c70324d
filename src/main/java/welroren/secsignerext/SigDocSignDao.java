package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfBSSgnDocSgn;

/**
 * Data access for the document signers of bulk signature steps (WflPfBSSgnDocSgn rows).
 */
public class SigDocSignDao extends BaseDao<WflPfBSSgnDocSgn> {

    public SigDocSignDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPfBSSgnDocSgn newEntity() {
        return new WflPfBSSgnDocSgn();
    }

    /**
     * The rows matching the set attributes of the example.
     */
    public List<WflPfBSSgnDocSgn> findByExample(WflPfBSSgnDocSgn example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }
}
