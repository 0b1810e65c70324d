package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.forms.bo.FormInstance;

/**
 * Rest endpoint for form instances.
 * <p>
 * Reading returns the details of a form instance. If parameter "includeformfieldvalues" is set to true, the whole form
 * instance with the values of all form fields is returned, else only the summary.<br>
 * An update with the url parameter "FormFieldValues" hands all submitted field values to the form field value service.
 * <p>
 * Reading the summary requires right: {@code welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails}
 * <p>
 * Required parameters:<br>
 * - Long: form instance id
 * OPTIONAL: "includeformfieldvalues"
 */
public class FormInstanceDetailsHandler extends FormFieldValuesHandler {

    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            boolean includeFormfieldvalues = Boolean.TRUE.equals(getBooleanFirst("includeformfieldvalues"));
            if (includeFormfieldvalues) {
                this.result = getFormInstanceDetailsWithFieldValues(getLongParam(0), context, connection);
            }
            if (!includeFormfieldvalues) {
                this.result = getFormInstanceDetails(getLongParam(0), context, connection);
            }
        } else throw wrongParameterCount();
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws ServiceException, RestException {
        if (hasUrlParams()) {
            if (hasParams("FormFieldValues")) {
                // --> handle all field values
                ServiceLocator.getInstance().getService(FormWorkflowService.class).updateFormInstanceValues(getLongParam(0),
                        getParameters(), getLanguageCode(), null, null);
            } else {
                throw serverError("Only POST with url parameter FormFieldValues is supported");
            }
        } else throw wrongParameterCount();
    }

    /**
     * Gets the details for a given form instance id
     * @param formInstanceId form instance id
     * @param context request context
     * @param connection connection
     * @return details for the form instance id
     * @throws RestException
     * @throws SQLException
     * @throws ServiceException
     */
    private final Map<String, Object> getFormInstanceDetails(final Long formInstanceId, final RequestContext context, final Connection connection)
            throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a form instance.", 403);
        }
        final FormService formService = ServiceLocator.getInstance().getService(FormService.class);
        final FormInstance formInstance = new FormInstanceService(
                context, getRequestContext())
                .findById(formInstanceId, connection);
        if (!new FormMapper(context, getRequestContext()).findById(formInstance.getFormId(), connection).getOrgId().equals(getOrgId())) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a form instance of another org.", 403);
        }
        try {
            return formService.getDetails(formInstance);
        } catch (DaoException e) {
            throw new ServiceException("Error while fetching form instance details for form instance id " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Gets the details for a given form instance id with all redundant information from the form fields.
     *
     * @param formInstanceId form instance id
     * @param context request context
     * @param connection connection
     * @return details for the form instance id and its form fields
     * @throws RestException
     * @throws ServiceException
     */
    private final Map<String, Object> getFormInstanceDetailsWithFieldValues(final Long formInstanceId, final RequestContext context, final Connection connection)
            throws RestException, ServiceException {
        if (!hasAllRights(ApiMethodNames.formInstanceDetailMethods)) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a form instance with field values included.", 403);
        }

        final FormService formService = ServiceLocator.getInstance().getService(FormService.class);
        try{
            final FormInstance formInstance = new FormInstanceService(
                    context, getRequestContext())
                    .findById(formInstanceId, connection);
            if (!new FormMapper(context, getRequestContext()).findById(formInstance.getFormId(), connection).getOrgId().equals(getOrgId())) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a form instance of another org.", 403);
            }
            return formService.getDetailsWithFieldValues(formInstance);
        } catch (DaoException | SQLException e) {
            throw new ServiceException("Error while fetching form instance with field values for form instance id " + formInstanceId + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    private static final Set<Integer> readUpdateDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateDeleteMethods;
    }

}
