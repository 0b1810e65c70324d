package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflMetaDataType;

/**
 * Workflow metadata type action.
 */
public class WorkflowMetaDataTypeAction extends WorkflowSignatureBase {
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * Zero parameters list the types and one loads the type with that ID.
     */
    @Override
    protected void handleRequest(final RequestContext context, Connection con)
            throws SQLException, ServiceException, RestException {
        if (getParamCount() == 0) {
            // list all metadata types
            result = loadAllMetaDataTypes(context, con);
        }
        else if (getParamCount() == 1) {
            // get metadata type by id
            result = loadMetaDataType(getLongParam(0), context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    /**
     * Zero parameters create a type and one updates the type with that ID.
     */
    @Override
    protected void handleUpdate(final RequestContext context, final Connection con) throws SQLException,
            ServiceException, RestException {
        if (getParamCount() == 0) {
            // add new metadata type
            result = createMetaDataType(context, con);
        }
        else if (getParamCount() == 1) {
            // update metadata type
            result = updateMetaDataType(getLongParam(0), context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(final RequestContext context, Connection con)
            throws SQLException, ServiceException, RestException {
        // Delete takes a single parameter that holds an array of IDs.
        if (getParamCount() == 1) {
            // remove metadata types
            deleteMetaDataTypes(getLongArrayParam(0), context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    /**
     * Load metadata types list by location. The service selects all workflow metadata types by the metadata input
     * location type.
     * 
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The portal metadata types list.
     */
    private final Map<String, Object> loadAllMetaDataTypes(final RequestContext context, Connection con)
            throws RestException, SQLException, ServiceException {
        // The portfolio and workflow step IDs from the query are checked together with both
        // listing rights.
        requireRightsForPair(getLongFirst(new String[] {"portfolioid"}),
                getLongFirst(new String[] {"workflowstepid"}), "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType" + "."
                        + "getSignaturePortalWorkflowMetaDataTypeList",
                "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType" + "." + "getWorkflowMetaDataTypeListForWorkflows");

        // The location may be absent and is passed on unchanged.
        final String pLocation = getRequestParam("location");

        final MetaDataTypeService metaDataTypeService = ServiceLocator.getInstance().getService(MetaDataTypeService.class);

        return (metaDataTypeService.loadByLocation(pLocation));
    }

    /**
     * Load metadata type details.
     * 
     * @param metaDataTypeId
     *            The metadata type id.
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The metadata map.
     */
    private final Map<String, Object> loadMetaDataType(final Long metaDataTypeId, final RequestContext context,
            Connection con) throws RestException, SQLException, ServiceException {
        requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType" + "."
                + "getSignaturePortalWorkflowMetaDataTypeDetails");

        final MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);

        return (MetaDataTypeDao.toMap(dao.findById(metaDataTypeId, getOrgId3(), con)));
    }

    /**
     * Save changes on metadata type.
     * 
     * @param metaDataTypeId
     *            The id of the workflow metadata type.
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The updated entry.
     */
    private final Map<String, Object> updateMetaDataType(final Long metaDataTypeId, final RequestContext context,
            final Connection con) throws RestException, SQLException, ServiceException {

        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType".concat(".")
                .concat("updateSignaturePortalWorkflowMetaDataType"));

        WflMetaDataType pWorkflowMetaDataTypeRecord = null;

        try {
            // Input errors while building the record are answered with status 400, not as a server
            // error.
            pWorkflowMetaDataTypeRecord = buildMetaDataType(true);
        }
        catch (ServiceException | InvalidInputException | NumberFormatException e) {
            throw new RestException(e.getMessage(), 400, e);
        }

        // This record carries only the ID and the caller's organisation and serves as the key for
        // the update.
        final WflMetaDataType pRec = new WflMetaDataType();

        pRec.setId(metaDataTypeId);
        pRec.setOrgId(getOrgId3());

        try {
            final MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);

            long count = dao.updateMatching(pWorkflowMetaDataTypeRecord, pRec, con);

            // Zero rows means the type is not found in this organisation. More than one row is a
            // server error, because the ID must match exactly one entry.
            if (count == 0L) {
                throw itemNotFound("WflMetaDataType", (Object) metaDataTypeId);
            }

            if (count > 1L) {
                throw serverError("Updated " + count
                        + " workflow metadata entries with ID " + metaDataTypeId + ". Must be exactly 1!");
            }
        }
        catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot insert workflow metadata type", e);
        }

        // The type is read again after the update, so the response shows the stored state rather
        // than the request values.
        return (MetaDataTypeDao
                .toMap(DaoFactory.getDao(MetaDataTypeDao.class).findById(metaDataTypeId, getOrgId3(), con)));
    }

    /**
     * Create a new metadata type.
     * 
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     * 
     * @return The newly created metadata type map.
     */
    private final Map<String, Object> createMetaDataType(final RequestContext context, final Connection con)
            throws RestException, SQLException, ServiceException {

        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType".concat(".")
                .concat("createSignaturePortalWorkflowMetaDataType"));

        WflMetaDataType pWorkflowMetaDataTypeRecord = null;

        try {
            pWorkflowMetaDataTypeRecord = buildMetaDataType(false);
        }
        catch (ServiceException | InvalidInputException | NumberFormatException e) {
            throw new RestException(e.getMessage(), 400, e);
        }

        try {
            final MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);

            dao.insert(pWorkflowMetaDataTypeRecord, con);
        }
        catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot insert workflow metadata type", e);
        }

        // The response is built from the inserted record itself, without reading it back.
        return (MetaDataTypeDao.toMap(pWorkflowMetaDataTypeRecord));
    }

    /**
     * Remove metadata types.
     * 
     * @param metadataTypes
     *            The array of ids of the metadata type to remove.
     * @param context
     *            The request context.
     * @param con
     *            The database connection.
     */
    private final void deleteMetaDataTypes(final Long[] metadataTypes, final RequestContext context, Connection con)
            throws SQLException, ServiceException, RestException {

        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType" + "."
                + "deleteSignaturePortalWorkflowMetaDataType");

        // A null or empty array is logged and ignored, and the caller gets no error.
        if (ArrayUtils.isEmpty(metadataTypes)) {
            Logger.logSevere("Cannot delete signature portal metadata types. Array of metadata type ids is null or empty.");

            return;
        }
        else {
            Logger.logSevere("Delete signature portal metadata types with ID '"
                    + Arrays.toString(metadataTypes) + "'");
        }

        // Portal Record ID of current Organisation
        final Long lPortalRecID = getOrgId3();

        final MetaDataTypeDao dao = DaoFactory.getDao(MetaDataTypeDao.class);

        for (Long metaDataType : metadataTypes) {
            // Each ID is deleted on its own, scoped to the caller's organisation.
            dao.deleteByIdAndOrg(metaDataType, lPortalRecID, con);
        }

    }

    /**
     * Prepare type to update or create.
     * 
     * @param update
     *            The update flag.
     * 
     * @return The metadata type object.
     */
    private final WflMetaDataType buildMetaDataType(final boolean update)
            throws ServiceException, InvalidInputException {

        // On update a fresh record holds only the request values. On create a fresh record is
        // built for the caller's organisation.
        WflMetaDataType recToUpdate = null;

        // get request parameters
        final String shortName = getStringFirst(new String[] {"shortname"});

        if (update) {
            recToUpdate = new WflMetaDataType();
            recToUpdate.setShortName(shortName);
        }
        else {
            recToUpdate = new WflMetaDataType();
            recToUpdate.setShortName(shortName);
            recToUpdate.setOrgId(getOrgId3());
        }

        // These are names of attributes that came back empty. Value, name and note are collected
        // only on update, while InputLocationType is added in both modes.
        final List<String> requiredAttribs = new ArrayList<String>();

        recToUpdate.setValue(getStringFirst(new String[] {"value"}));
        if (update && StringUtil.isNullOrEmpty(recToUpdate.getValue())) {
            requiredAttribs.add("value");
        }

        recToUpdate.setName(getStringFirst(new String[] {"name"}));
        if (update && StringUtil.isNullOrEmpty(recToUpdate.getName())) {
            requiredAttribs.add("name");
        }

        recToUpdate.setNote(getStringFirst(new String[] {"note"}));
        if (update && StringUtil.isNullOrEmpty(recToUpdate.getNote())) {
            requiredAttribs.add("note");
        }

        // OPTIONAL PARAMETERS

        // workflow metadata type data type
        String pValue = getRequestParam("datatypeid");

        if (StringUtil.hasText(pValue)) {
            // The data type is set only when given, so on update an absent value leaves it unset.
            recToUpdate.setDataTypeId(Integer.valueOf(pValue));
        }

        // workflow metadata type location
        pValue = getRequestParam("inputlocationtype");

        if (StringUtil.hasText(pValue)) {
            recToUpdate.setWorkflowContextId(Long.valueOf(pValue));
        }
        else {
            requiredAttribs.add("InputLocationType");
        }

        // set active flag true
        recToUpdate.setActive(Boolean.TRUE);

        // set required (false by default)
        recToUpdate.setIsRequired(Boolean.valueOf(getRequestParam("isrequired")));
        // Boolean.valueOf gives true only for the text true in any case. An absent or other value
        // gives false.
        recToUpdate.setIsRequiredInAPI(Boolean.valueOf(getRequestParam("isrequiredinapi")));

        // set freeform (false by default)
        recToUpdate.setIsFreeForm(Boolean.valueOf(getRequestParam("isfreeform")));

        // set index if available
        pValue = getRequestParam("metadatatypeindex");

        if (StringUtil.hasText(pValue)) {
            recToUpdate.setMetaDataTypeIndex(Integer.valueOf(pValue));
        }

        // record the missing attributes
        if (update && CollectionUtils.isNotEmpty(requiredAttribs)) {
            // The missing attributes are stored only on update. On create the collected names are
            // dropped.
            recToUpdate.setNullAttributes(requiredAttribs.toArray(new String[0]));
        }

        return (recToUpdate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getEmptyHtml() {
        // The create/update dialog pattern is always included. One parameter adds the filled
        // details pattern, and any other count renders result as a map.
        StringBuilder html = new StringBuilder(
                getPattern("pattern/pattern_workflow_metadatatype_create_update_dialog.html"));

        if (getParamCount() == 1) {
            // details for metadata type
            html.append(getPattern("pattern/pattern_workflow_metadatatype_details.html"));

            StringUtil.replacePatterns(html, toStringMap(result));
        }
        else {
            html.append(renderMap(result, "workflow_metadatatype", true));
        }

        return html;
    }

}
