package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflAccessType;

/**
 * Handles workflow access types and their string constant in the database.
 *
 */
public class WorkflAccessTypeDao extends BaseDao<WorkflAccessType> {

    /**
     * Gets a display label for a workflow access type.
     * @param workflAccessType the workflow access type
     * @return the label
     */
    public static String getTypeLabel(final int workflAccessType) {
        // Ids 1 to 7 have labels. Any other id yields a label containing the number, never null.
        switch (workflAccessType) {
        case 1:
            return "none";
        case 2:
            return "OTP via mail";
        case 3:
            return "OTP via SMS";
        case 4:
            return "SecSign ID 2FA";
        case 5:
            return "Password";
        case 6:
            return "eID";
        case 7:
            return "eID with SignUp";
        default:
            return "unknown workflow access type (" + workflAccessType + ")";
        }
    }


    /** 
     * Gets the table contents.
     * @param con The database connection
     * @return a list with all elements in the table
     * @throws SQLException if a database error occurs
     */
    @NotNull
    public List<WorkflAccessType> getAll(final Connection con) throws SQLException {
        return findAll(con);
    }

    /**
     * Creates a new instance of the access type DAO.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public WorkflAccessTypeDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WorkflAccessType newEntity() {
        return new WorkflAccessType();
    }

    /**
     * Gets the key for a workflow access type.
     * 
     * @param wflAccType id of the type
     * @return the key
     */
    public static String getTypeKey(final Integer wflAccType) {
        return typeToKey(ObjectUtils.intValue(wflAccType, 1));
    }

    /**
     * Gets the key for a workflow access type.
     * @param wflAccTypeId id of the type
     * @return the key
     */
    public static String typeToKey(final int wflAccTypeId) {
        // This is the inverse of keyToTypeId for 2 to 7. Id 1 and any unknown id share "none", so
        // keyToTypeId(typeToKey(99)) returns 1, not 99.
        switch (wflAccTypeId) {
        case 2:
            return "mail";
        case 3:
            return "sms";
        case 4:
            return "secsignid";
        case 5:
            return "password";
        case 6:
            return "eid";
        case 7:
            return "eidsgup";
        default:
            return "none";
        }
    }

    /**
     * Converts an access type key to an ID
     * @param wflAccTypeKey the key
     * @return the id
     */
    public static int keyToTypeId(final String wflAccTypeKey) {
        // Null and unknown keys both give 1, the "none" type, rather than an error.
        if (wflAccTypeKey == null) {
            return 1;
        }
        switch (wflAccTypeKey) {
        case "mail":
            return 2;
        case "sms":
            return 3;
        case "secsignid":
            return 4;
        case "password":
            return 5;
        case "eid":
            return 6;
        case "eidsgup":
            return 7;
        default:
            return 1;
        }
    }

    /**
     * Returns whether the access type ID requires the user to respond with a formal activity.
     * @param wflAccTypeId the access type id to be checked
     * @return True if the ID requires a formal user interaction to confirm access.
     */
    public static boolean isRestricted(final Long wflAccTypeId) {
        // The literal must be 1L, because Long.equals is false for an Integer argument; comparing
        // with 1 would make every non-null id restricted. Null is unrestricted, and any other
        // value, including ids outside 1 to 7, is restricted.
        return (wflAccTypeId != null) && (!wflAccTypeId.equals(1L));    // Anything except type 1 ("none") is restricted
    }

    /**
     * Checks whether the given type has a formal activity restriction
     * attached, which requires the user to respond with the given type to
     * gain access.
     * @param wflAccTypeId The type ID to search
     * @return True if the given access type restricts the access.
     */
    public static boolean hasRestriction(final Long wflAccTypeId) {
        // Gives the same result as isRestricted for every input.
        return isRestricted(wflAccTypeId);
    }
}
