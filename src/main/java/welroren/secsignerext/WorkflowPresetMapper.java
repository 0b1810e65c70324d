/*
 * Inserts and updates WorkflowPreset rows, checking by ID whether a row already exists before
 * writing. insertPreset rejects an ID that is already present, and updatePreset requires that it
 * is present; both use the inherited countMatching with a pattern that holds only the ID.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowPreset;

@ManagedBy(value = DefaultProvider.class)
public class WorkflowPresetMapper extends BaseDao<WorkflowPreset>
{
    @ManagedBy(value = DefaultProvider.class)
    public WorkflowPresetMapper( RequestContext requestContext, DaoConfig daoConfig )
    {
        super( requestContext, daoConfig );
    }

    @Override
    protected WorkflowPreset newEntity()
    {
        return new WorkflowPreset();
    }


    /**
     * A preset without an ID goes through insert. A preset with an ID that is not yet stored goes
     * through save, and one whose ID already exists throws ServiceException.
     */
    public void insertPreset( @NotNull WorkflowPreset newPreset, Connection myDatabase )
            throws ServiceException, DatabaseException, SQLException
    {
        Objects.requireNonNull
                ( newPreset, "Cannot insert WorkflowPreset. Given WorkflowPreset must not be null." );

        WorkflowPreset presetPattern = new WorkflowPreset();
        presetPattern.setId( newPreset.getId() );

        // The null check comes first, so no count query runs for a preset without an ID.
        if ( newPreset.getId() != null && countMatching( presetPattern, myDatabase ) > 0 )
        {
            throw new ServiceException( "Cannot insert WorkflowPreset. WorkflowPreset with ID '"
                    + newPreset.getId() + "' already exists in database." );
        }
        if ( newPreset.getId() == null )
        {
            insert( newPreset, myDatabase );
        }
        else
        {
            save( newPreset, myDatabase );
        }
    }

    /**
     * Returns the row count from updateMatching, using a pattern that holds only the ID; a null ID
     * or an ID that is not stored throws ServiceException without writing anything.
     */
    public long updatePreset( @NotNull WorkflowPreset newPreset, Connection myDatabase )
            throws ServiceException, DatabaseException, SQLException
    {
        Objects.requireNonNull
                ( newPreset, "Cannot update WorkflowPreset. Given WorkflowPreset must not be null." );

        WorkflowPreset presetPattern = new WorkflowPreset();
        presetPattern.setId( newPreset.getId() );

        if ( newPreset.getId() == null || countMatching( presetPattern, myDatabase ) == 0 )
        {
            throw new ServiceException( "Cannot update WorkflowPreset. WorkflowPreset with ID '"
                    + newPreset.getId() + "' does not exist in database." );
        }
        return updateMatching( newPreset, presetPattern, myDatabase );
    }
}
