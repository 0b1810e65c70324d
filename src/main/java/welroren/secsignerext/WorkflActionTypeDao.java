package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles workflow action types and their string constants in the database.
 *
 */
public class WorkflActionTypeDao extends BaseDao<WorkflActionType> {

    /**
     * Creates a new instance of the action type DAO.
     *
     * @param requestContext request-specific information
     * @param daoConfig DAO configuration
     */
    public WorkflActionTypeDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Creates a new instance of the entity class.
     *
     * @return a new instance
     */
    @Override
    protected WorkflActionType newEntity() {
        return new WorkflActionType();
    }

    /**
     * Translates a signature type to a group ID.
     * @param signatureType the type
     * @return the group id
     */
    public static int getSignatureGroup(final int signatureType) {
        // Local and remote variants of one signature level share a group, e.g. 2 and 18 both give
        // 1, and 3 and 8 give 2. Unlisted types, including unknown ids, give 6, the same group as
        // initials 24.
        switch (signatureType) {
        case 18: // remote simple
        case 2: // local simple
            return 1;
        case 8: // remote advanced
        case 3: // local advanced
            return 2;
        case 9: // remote qualified
        case 4: // local qualified
            return 3;
        case 17: // remote seal
        case 5: // local seal
            return 4;
        case 21: // general signature
            return 5;
        case 24: // initials
            return 6;
        case 27:
            return 8;
        default:
            return 6;
        }
    }

    /**
     * Gets the signature class name for a signing action type.
     * @param signatureType the type
     * @return the class name, or null for other types
     */
    public static String getSignatureClass(final int signatureType) {
        // Covers only the eight signing types 2, 3, 4, 5, 8, 9, 17 and 18, with the same names as
        // getSignatureClassName. Types 1, 19, 21, 24, 25 and 10000 give null here, although
        // getSignatureClassName has entries for them.
        switch (signatureType) {
        case 2:
            return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature";
        case 3:
            return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature";
        case 4:
            return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature";
        case 5:
            return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature";
        case 8:
            return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature";
        case 9:
            return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature";
        case 17:
            return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature";
        case 18:
            return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature";
        default:
            return null;
        }
    }

    /**
     * action types which are not signed
     **/
    public static final int[] noSignatureTypes = new int[] { 1, 19, 20, 26 };

    /**
     * action types to be signed
     **/
    public static final int[] signatureTypes = new int[] { 2, 3, 4, 5, 18, 8, 9, 17, 24, 27, 21 };

    /**
     * action types to be signed
     **/
    public static final int[] signingTypes = new int[] { 2, 3, 4, 5, 18, 8, 9, 17 };

    /**
     * signature types with user certificate
     **/
    public static final int[] qualifiedTypes = new int[] { 3, 4, 5, 8, 9, 17, 21 };

    /**
     * action types which do not require a signature, ever. Contains all noSignatureTypes and some signatureTypes
     **/
    public static final int[] unrequiredTypes = new int[] { 1, 19, 2, 18, 20, 24, 26 };

    /**
     * advanced signature types
     **/
    public static final int[] advancedTypes = new int[] { 3, 8 };

    /**
     * qualified signature types
     **/
    public static final int[] qualifiedSignatureTypes = new int[] { 4, 9 };

    /**
     * all remote signature types
     **/
    public static final int[] remoteTypes = new int[] { 18, 8, 9, 17 };

    /**
     * all local and electronic signature types
     **/
    public static final int[] localSignatureTypes = new int[] { 3, 4, 5 };

    /**
     * Like the arrays above, final fixes only the reference; any caller can change the elements,
     * which would change the isXxx checks that scan them. Contains 19, 20 and the signature types,
     * but not 1, 22, 23, 25, 26, 27 or 10000.
     */
    public static final int[] allTypes = new int[] { 19, 20, 2, 3, 4, 5, 18, 8, 9, 17, 21, 24};

    /**
     * Keys are Long, so a lookup with an Integer key never matches; this is why callers cast to
     * long first.
     */
    private static final Map<Long, String> actionTypeCodes;

    static {
        final Map<Long, String> aTypeCodes = new HashMap<>();
        aTypeCodes.put(1L, "89000000");
        aTypeCodes.put(2L, "89000001");
        aTypeCodes.put(3L, "89000002");
        aTypeCodes.put(4L, "89000003");
        aTypeCodes.put(5L, "89000004");
        aTypeCodes.put(18L, "89000015");
        aTypeCodes.put(8L, "89000005");
        aTypeCodes.put(9L, "89000006");
        aTypeCodes.put(17L, "89000014");
        aTypeCodes.put(19L, "89000016");
        aTypeCodes.put(20L, "89000017");
        aTypeCodes.put(22L, "89000019");
        aTypeCodes.put(21L, "89000018");
        aTypeCodes.put(24L, "89000021");
        aTypeCodes.put(25L, "89000024");
        aTypeCodes.put(26L, "");
        // Wrapped read-only, so the map handed out by getActionTypeCodeMap rejects put and remove.
        actionTypeCodes = Collections.unmodifiableMap(aTypeCodes);
    }

    /**
     * Gets a list of type code constants for signature types.
     * @return a mapping from type IDs to code constants
     */
    public static Map<Long, String> getSignatureCodes() {
        // A new mutable map is built per call, keyed by signingTypes only. A type without a code
        // falls back to its decimal string; e.g. 18 takes "89000015" from the table.
        final Map<Long, String> signatureCodes = new HashMap<>();
        for (final int type : signingTypes) {
            signatureCodes.put((long) type, actionTypeCodes.getOrDefault((long) type, String.valueOf(type)));
        }
        return signatureCodes;
    }

    /**
     * Gets the action type code id mapping
     * @return the internal map
     */
    public static Map<Long, String> getActionTypeCodeMap() {
        // Returns the shared read-only map itself, not a copy.
        return actionTypeCodes;
    }

    /**
     * Keys are Integer, so an int argument autoboxes and matches, and an unlisted type gives null.
     * Type 24 shares the local simple signature class of type 2.
     */
    private static final Map<Integer, String> signatureClassNames;

    static {
        final Map<Integer, String> clsNames = new HashMap<>();
        clsNames.put(1, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
        clsNames.put(2, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
        clsNames.put(3, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature");
        clsNames.put(4, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
        clsNames.put(5, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
        clsNames.put(18, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");
        clsNames.put(8, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
        clsNames.put(9, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
        clsNames.put(17, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
        clsNames.put(21, "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
        clsNames.put(19, "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
        clsNames.put(10000, "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature");
        clsNames.put(24, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
        clsNames.put(25, "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");

        signatureClassNames = Collections.unmodifiableMap(clsNames);
    }

    /**
     * Obtains the signature class name for the given action / signature type
     * @param actionType The action type to map
     * @return The signature class name
     */
    public static String getSignatureClassName(final int actionType) {
        return signatureClassNames.get(actionType);
    }

    /**
     * Checks whether the given signature type is a no-signature type instead of a simple signature
     * @param signatureType The signature type to check
     * @return True if the given type may not be signed
     */
    public static boolean isNoSignatureType(final int signatureType) {
        // Linear scan over a small unsorted array, so element order does not matter.
        for (final int val : WorkflActionTypeDao.noSignatureTypes) {
            if (val == signatureType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given signature type is a actual signature type (neither fill form, check, upload or verification)
     * @param actionType The signature type to check
     * @return True if the given type is signable
     */
    public static boolean isSignatureType(final int actionType) {
        for (final int val : WorkflActionTypeDao.signatureTypes) {
            if (val == actionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given signature type requires no signature, ever.
     * @param signatureType The signature type to check
     * @return True if the given type may not be signed
     */
    public static boolean isUnrequiredType(final int signatureType) {
        for (final int val : WorkflActionTypeDao.unrequiredTypes) {
            if (val == signatureType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the action type ID is actually a remote signature type
     * @param actionType the action type id to be checked for being remote type
     * @return true if var actionTypeId contains a remote signature type id
     */
    public static boolean isRemoteType(final int actionType) {
        for (final int val : WorkflActionTypeDao.remoteTypes) {
            if (val == actionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the action type is left out of the action lists offered for a step: every
     * type not in allTypes (e.g. 1, 22, 25 or 26).
     * @param actionType the action type id to be checked
     * @return true if the type is not among allTypes
     */
    public static boolean isExcluded(final int actionType) {
        for (final int val : WorkflActionTypeDao.allTypes) {
            if (val == actionType) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the action type ID is neither a seal type nor a local simple, advanced or qualified signature type
     * @param actionType the action type id to be checked
     * @return false for seal types and local simple, advanced or qualified signature types, true otherwise
     */
    public static boolean isNonSealType(final int actionType) {
        // Returns false for the seals 5 and 17 and for the local signatures 2, 3 and 4. Remote 8,
        // 9 and 18, and all unknown ids, give true.
        switch (actionType) {
        case 5: // qualified seal
        case 17: // qualified remote seal
            return false;
        case 2: // simple signature
        case 3: // advanced signature
        case 4: // qualified signature
            return false; 
        default:
            return true;
        }
    }

    /**
     * Returns whether the action type ID is a qualified seal type
     * @param actionType the action type id to be checked
     * @return true if var actionTypeId is a local or remote qualified seal type
     */
    public static boolean isSealType(final int actionType) {
        switch (actionType) {
        case 5: // qualified seal
        case 17: // qualified remote seal
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns whether the action type ID is actually a local signature type
     * @param actionTypeId the action type id to be checked for being local type
     * @return true if var actionTypeId contains a local signature type id
     */
    public static boolean isLocalSignatureType(final int actionTypeId) { 
        for (final int val : WorkflActionTypeDao.localSignatureTypes) {
            if (val == actionTypeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the action type ID is actually the remote qualified signature type
     * @param actionTypeId the action type id to be checked for being remote qualified type
     * @return True if var actionTypeId contains the remote qualified signature type id
     */
    public static boolean isQualifiedType(final int actionTypeId) {
        // Matches only the remote qualified type 9, so local 4 gives false here, while
        // isQualifiedSignatureType accepts both.
        return (actionTypeId == 9);
    }

    /**
     * Returns whether the action type ID is actually qualified signature type
     * @param actionTypeId the action type id to be checked for being local and qualified type
     * @return True if var actionTypeId contains a local and qualified signature type id
     */ 
    public static boolean isLocalQualifiedType(final int actionTypeId) {
        return (actionTypeId == 4);
    }

    /**
     * Returns whether the action type ID is actually advanced signature type
     * @param actionTypeId the action type id to be checked for being local and advanced type
     * @return True if var actionTypeId contains a local advanced signature type id
     */      
    public static boolean isLocalAdvancedType(final int actionTypeId) { 
        return (actionTypeId == 3);
    }

    /**
     * Returns true if param actionTypeId contains an advanced signature type id
     * @param actionTypeId the action type id to be checked for being advanced signature
     * @return True if var actionTypeId contains a advanced signature type id
     */  
    public static boolean isAdvancedType(final int actionTypeId) {
        for (final int val : WorkflActionTypeDao.advancedTypes) {
            if (val == actionTypeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if param actionTypeId contains a qualified signature type id (but not seal)
     * @param actionTypeId the action type id to be checked for being qualified signature
     * @return True if var actionTypeId contains a qualified signature type id
     */ 
    public static boolean isQualifiedSignatureType(final int actionTypeId) {
        for (final int val : WorkflActionTypeDao.qualifiedSignatureTypes) {
            if (val == actionTypeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the action type is a remote advanced or qualified signature (8, 9), whose
     * signer has to be identified (e.g. with the eID card) before signing.
     * @param actionTypeId the action type id to be checked
     * @return True if the signer of the action type needs an identification
     */
    public static boolean isEidActionType(final int actionTypeId) {
        return actionTypeId == 8 || actionTypeId == 9;
    }

    /**
     * Returns true if param actionTypeId is not a localSignatureType.
     * @param actionType the action type id to be checked
     * @return True if var actionTypeId is not a local signature type
     */ 
    public static boolean isNotRequired(int actionType) {
        // True for every id outside 3, 4 and 5, including unknown ids.
        return !isLocalSignatureType(actionType);
    }

    /**
     * Checks whether the given action type is enabled without regard to a workflow configuration:
     * every type but the local signature types 3, 4 and 5.
     * @param actionType The action type to check
     * @return True if the given action type is enabled.
     */
    public static boolean isEnabledFor(final int actionType) throws ServiceException {
        return isEnabledFor(actionType, null);
    }

    /**
     * Checks whether the given signature type is enabled in
     * the workflow report configuration
     * @param actionType The signature type to check
     * @param conf The report configutation
     * @return True if the given signature type is enabled.
     * @throws ServiceException if the configuration cannot be evaluated
     */
    public static boolean isEnabledFor(final int actionType, final WorkflowConf conf) throws ServiceException {
        // Without a configuration only the local types 3, 4 and 5 are disabled; every other id,
        // including unknown ones, counts as enabled.
        if (conf == null) {
            return isNotRequired(actionType);
        }
        // With a configuration, local 3, 4, 5 and types such as 19, 21 and 22 fall to the default
        // and are disabled.
        switch (actionType) {
        case 1: // view and check
        case 20: // fill form
            return true;

        case 2: // simple signature
            return conf.isSimpleSignatureAllowed();
        case 8: // remote advanced
            return conf.isRemoteAdvancedSignatureAllowed();
        case 9: // remote qualified
            return conf.isRemoteQualifiedSignatureAllowed();
        case 17: // remote seal
            return conf.isRemoteSealAllowed();
        case 18: // remote simple
            return conf.isRemoteSimpleSignatureAllowed();
        case 24:
            return conf.isInitialsAllowed();

        default:
            return false;
        }
    }

    /**
     * The right key an external signer is given for the action type: its signature class name when
     * the configuration enables the type, otherwise an empty string.
     */
    public static String getExplicitRights(final int actionType, final WorkflowConf conf) throws ServiceException {
        final String rightKey = getSignatureClassName(actionType);
        return rightKey != null && isEnabledFor(actionType, conf) ? rightKey : "";
    }

    /**
     * Checks whether the action type ID is allowed by workflow configuration for sending users Postal/TAN link.
     * @param wflActionTypeId the action type id of the recipient
     * @param workflowConf the workflow configuration to check
     * @return True The WS TAN link should be sent
     */
    public static boolean isPostalFinishAllowed(final int wflActionTypeId, final WorkflowConf workflowConf) throws ServiceException {
        // A missing configuration disables the postal finish for every type.
        if(workflowConf == null) {
            return false;
        }

        // Each case reads its own boolean key, and the strings must match the configuration keys
        // exactly. Unlisted types give false.
        switch(wflActionTypeId) {
        case 1:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_viewcheck");
        case 2:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_simplesig");
        case 8:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_remote_advsig");
        case 9:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_remote_qualsig");
        case 17:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_remote_seal");
        case 18: 
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_remote_simplesig");
        case 20:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_fillform");
        case 22:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_uploaddocuments");
        case 23:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_checkdocuments");
        case 24:
            return workflowConf.getBooleanValue("allowed_postalfinish_extuser_initals");
        default: return false;
        }
    }

    /**
     * Get the action type name for a specified action type id
     * @param wflActionTypeId the workflow action type id
     * @return the name of the corresponding action type id 
     */
    public static String getActionTypeName(final int wflActionTypeId) {
        // Never returns null. An unknown id gives a name containing the number, e.g. 7 gives
        // "UNKNOWN ACTION TYPE (7)".
        switch (wflActionTypeId) {
        case 1: return "VIEW_AND_CHECK";
        case 2: return "SIMPLE_SIGNATURE";
        case 3: return "ADVANCED_SIGNATURE";
        case 4: return "QUALIFIED_SIGNATURE";
        case 5: return "QUALIFIED_SEAL";
        case 8: return "ADVANCED_REMOTE_SIGNATURE";
        case 9: return "QUALIFIED_REMOTE_SIGNATURE";
        case 17: return "QUALIFIED_REMOTE_SEAL";
        case 18: return "SIMPLE_REMOTE_SIGNATURE";
        case 19: return "TIMESTAMP";
        case 20: return "FILL_FORM";
        case 21: return "GENERAL_SIGNATURE";
        case 22: return "UPLOAD_DOCUMENT";
        case 23: return "CHECK_DOCUMENT";
        case 24: return "INITIALS";
        case 25: return "BULK_SIGNATURE";
        case 10000: return "SECSIGNER";
        case 26: return "ACKNOWLEDGEMENT";
        default: return "UNKNOWN ACTION TYPE (" + wflActionTypeId + ")";
        }
    }

    /**
     * Parses the action type ID from either the string constant or the action type ID itself
     * @param wflActionTypeIdOrTypeStr Either the numeric action types id itself, or a string constant identifying the action type
     * @return The action type ID parsed
     * @throws ServiceException Both cases, either neither a valid numeric action types id, or a string constant, imply invalid parameters.
     */
    public static Long parseActionTypeId(final String wflActionTypeIdOrTypeStr) throws ServiceException {
        // Numeric input wins: any string Long.valueOf accepts, such as "999" or "-3", is returned
        // without checking that the type exists.
        try {
            // Try to parse the action type as a numeric ID
            return Long.valueOf(wflActionTypeIdOrTypeStr);
        } catch (final NumberFormatException nfe) {
            try {
                // Try to parse the action type as a textual string constant
                final WorkflActionType.ActionTypeConstant parsed = ((WorkflActionType.ActionTypeConstant) null).fromConstant(wflActionTypeIdOrTypeStr);
                // A non-numeric string with no matching constant keeps the NumberFormatException
                // as cause, and the catch below turns it into ServiceException.
                if (parsed == null) {
                    throw new IllegalArgumentException(nfe);
                }
                return parsed.getId();
            } catch (final IllegalArgumentException iae) {
                throw new ServiceException("Neither a valid action type id nor action type string constant: " + wflActionTypeIdOrTypeStr, iae);
            }
        }
    }

    /**
     * Gets table contents.
     * 
     * @param con The database connection
     * @return a list with all elements in the table
     * @throws SQLException if a database error occurs
     */
    @NotNull
    public List<WorkflActionType> getAll(final Connection con) throws SQLException {
        return findAll(con);
    }

    /**
     * Gets all member ids of action type group.
     * 
     * @param actionType action type ID
     * @return a list of member ids of the action type group.
     */
    public static int[] getSignatureTypeGroup(final int actionType) {
        // Pairs each local type with its remote counterpart, e.g. 8 gives {3, 8}. Any other id
        // gives a one-element array of itself, and a new array is returned on every call.
        switch (actionType) {
        case 2:
        case 18:
            return new int[] { 2, 18 };

        case 3:
        case 8:
            return new int[] { 3, 8 };

        case 4:
        case 9:
            return new int[] { 4, 9 };

        case 5:
        case 17:
            return new int[] { 5, 17 };

        default:
            return new int[] { actionType };
        }
    }    
}
