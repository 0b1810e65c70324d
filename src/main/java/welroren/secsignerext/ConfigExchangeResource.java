package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

/**
 * Exports the org's configuration to a password-protected interchange file
 * (POST ConfigExchange/Export with "checks" and "password") and imports one
 * (POST ConfigExchange/Import, also with "file" and "merge"): the file is checked first and
 * imported when it has no problems, else the problems are answered. The answer holds the log.
 */
public class ConfigExchangeResource extends RestRequest {

    private static final Set<Integer> exchangeMethods = UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return exchangeMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, RestException {
        if (getParamCount() != 1) {
            throw wrongParameterCount();
        }
        final boolean isImport = "Import".equalsIgnoreCase(getParamAt(0));
        if (!isImport && !"Export".equalsIgnoreCase(getParamAt(0))) {
            throw unknownParameter();
        }
        assertDataRight("welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations");
        final ConfigExchangeRequestHandler exchange;
        try {
            exchange = new ConfigExchangeRequestHandler(getParameters(), isImport, getLanguageCode(), getOrgId(),
                    getSessionUserId());
        } catch (ServiceException e) {
            throw new RestException(e.getMessage(), 400, e);
        }
        final ConfigExchangeProcessor processor = ServiceLocator.getInstance().getService(ConfigExchangeProcessor.class);
        if (isImport) {
            final Map<String, Object> problems = processor.processConfig(exchange);
            result.put("imported", problems != null && problems.isEmpty());
            if (problems != null && !problems.isEmpty()) {
                result.put("problems", problems);
            }
        } else {
            result.put("file", Base64.getEncoder().encodeToString(processor.exportConfig(exchange)));
        }
        result.put("log", exchange.getLog());
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
