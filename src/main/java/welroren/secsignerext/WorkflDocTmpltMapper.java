package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Data access for the documents of workflow templates (WorkflDocTmplt rows). Reads without content
 * leave the document bytes out of the returned objects.
 */
public class WorkflDocTmpltMapper extends BaseDao<WorkflDocTmplt>
{
    public WorkflDocTmpltMapper( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflDocTmplt newEntity()
    {
        return new WorkflDocTmplt();
    }

    private static WorkflDocTmplt withContent( WorkflDocTmplt doc, boolean withContent )
    {
        if ( doc != null && !withContent )
        {
            doc.setDocument( null );
        }
        return doc;
    }

    /**
     * A pattern selecting a template document without its properties and data: its id, template,
     * index, name and creator.
     */
    public static WorkflDocTmplt getNoPropertiesPattern()
    {
        WorkflDocTmplt pattern = new WorkflDocTmplt();
        pattern.setId( 1L );
        pattern.setWorkflowTemplateId( 1L );
        pattern.setWorkflowDocIndex( 0 );
        pattern.setDocumentName( "" );
        pattern.setCreatedBy( 1L );
        return pattern;
    }

    /** The documents of the template in the order of their index. */
    public List<WorkflDocTmplt> findByWorkflowId( Long templateId, boolean withContent, Connection connection )
            throws SQLException
    {
        WorkflDocTmplt example = new WorkflDocTmplt();
        example.setWorkflowTemplateId( templateId );
        example.addOrderBy( "workflowDocIndex" );
        List<WorkflDocTmplt> docs = findMatching( example, connection );
        docs.forEach( doc -> withContent( doc, withContent ) );
        return docs;
    }

    public WorkflDocTmplt findTemplateDocument( Long docId, boolean withContent, Connection connection ) throws SQLException
    {
        return withContent( findById( docId, connection ), withContent );
    }

    public void insertTemplateDocument( WorkflDocTmplt doc, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        insert( doc, connection );
    }

    /** Writes the set fields of values into the template documents matching where. */
    public long updateDocument( WorkflDocTmplt values, WorkflDocTmplt where, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        return updateMatching( values, where, connection );
    }

    public long update( WorkflDocTmplt values, WorkflDocTmplt where, Connection connection )
            throws SQLException, ServiceException, DatabaseException
    {
        return updateMatching( values, where, connection );
    }

    public long deleteTemplateDocument( Long docId, Connection connection ) throws SQLException, ServiceException
    {
        WorkflDocTmplt example = new WorkflDocTmplt();
        example.setId( docId );
        return deleteMatching( example, connection );
    }

    public long deleteByTemplateId( Long templateId, Connection connection ) throws SQLException, ServiceException
    {
        WorkflDocTmplt example = new WorkflDocTmplt();
        example.setWorkflowTemplateId( templateId );
        return deleteMatching( example, connection );
    }
}
