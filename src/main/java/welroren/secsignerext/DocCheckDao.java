/*
 * Data access for the document checks of portfolio steps, built on BaseDao: newEntity gives
 * BaseDao an empty WorkflPfDocCheck to work on, and findByExample passes straight to findMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for the documents a portfolio step must check (WorkflPfDocCheck rows).
 */
public class DocCheckDao extends BaseDao<WorkflPfDocCheck> {

    public DocCheckDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfDocCheck newEntity() {
        return new WorkflPfDocCheck();
    }

    /**
     * DocumentCheckLogService calls this with the document and step ID set, and takes an empty
     * list to mean no check yet.
     */
    public List<WorkflPfDocCheck> findByExample(WorkflPfDocCheck example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }
}
