package welroren.secsignerext;

import welroren.workflow.bo.WorkflApprovData;

/**
 * Data access for the data of a delegation approval (WorkflApprovData rows): the delegate and
 * the delegation scenario, stored as its type id.
 */
public class ApprovalDataDao extends BaseDao<WorkflApprovData>
{
    /** The delegation scenarios a signer may ask for; the value is the scenario name clients send. */
    public enum ApprovalDataType
    {
        DELEGATE_TO_OTHER_SIGNER( 1L ),
        DELEGATE_FIRST_TO_CHECKER( 2L ),
        DELEGATE_ALSO_TO_SECOND_SIGNER( 3L );

        private final Long id;

        ApprovalDataType( Long id )
        {
            this.id = id;
        }

        public Long getId()
        {
            return id;
        }

        public String getValue()
        {
            return name().toLowerCase();
        }

        /** The scenario of the given value, DELEGATE_TO_OTHER_SIGNER when none is given. */
        public static ApprovalDataType typeOf( String value )
        {
            for ( ApprovalDataType type : values() )
            {
                if ( type.getValue().equalsIgnoreCase( value ) )
                {
                    return type;
                }
            }
            if ( StringUtil.isNullOrEmpty( value ) )
            {
                return DELEGATE_TO_OTHER_SIGNER;
            }
            throw new IllegalArgumentException( "Unknown delegation scenario '" + value + "'." );
        }
    }

    public ApprovalDataDao( RequestContext context, DaoConfig config )
    {
        super( context, config );
    }

    @Override
    protected WorkflApprovData newEntity()
    {
        return new WorkflApprovData();
    }

    /** The scenario value of a stored delegation type id, null for an unknown id. */
    public static String scenarioOf( Long delegationTypeId )
    {
        for ( ApprovalDataType type : ApprovalDataType.values() )
        {
            if ( type.getId().equals( delegationTypeId ) )
            {
                return type.getValue();
            }
        }
        return null;
    }
}
