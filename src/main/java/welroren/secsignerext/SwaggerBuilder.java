package welroren.secsignerext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds swagger JSON description from REST Java implementations.
 *
 */
public final class SwaggerBuilder
{
    private static List<String> allowedTypes = new ArrayList<String>();
    static
    {
        allowedTypes.add("boolean");
        allowedTypes.add("integer");
        allowedTypes.add("number");
        allowedTypes.add("string");
        allowedTypes.add("object");
    }

    /**
     * Builds swagger JSON description of all REST interfaces that are implemented by listed classes.
     *
     * When implementing a REST interface class it should provide a public method <i>getSwaggerDescription</i> that
     * returns a map that defines swagger path description of this REST interface.
     *
     * @param swagger Swagger REST request instance.
     * @param ctx Request context.
     * @param name Name of the REST interface. If a swagger client supports more than one REST interface this name can be
     *        used to distinguish several interfaces. Must not be null or empty.
     * @param description Human readable description of REST interface that is implemented by class of request.
     * @param version Version of REST interface. Use some number to distinguish different REST interfaces implemented.
     * @param pathPrefix Path prefix. For each request class that implements <i>getSwaggerDescription</i>
     *        the path of the request must start with path prefix. Otherwise an error operation is added to the
     *        swagger description instead.
     * @param requests Array of full qualified class names of implementing swagger REST interfaces. Classes are
     *        tested if really implementing swagger REST interfaces.
     *
     * @return Swagger JSON description map.
     */
    public static Map<String, Object> buildSwagger(RestRequest swagger, RequestContext ctx, String name, String description, String version, String pathPrefix, String[] requests)
    {
        Map<String, Object> swagger_paths = new LinkedHashMap<String, Object>();
        Map<String, Object> swagger_definitions = new LinkedHashMap<String, Object>();

        for (String req : requests)
        {
            try
            {
                RestRequest request = RestRequest.createRequest(Class.forName(req).asSubclass(RestRequest.class), swagger);

                if (!request.getPackagePath().startsWith(pathPrefix))
                    throw new RestException("Request URL '"+request.getPackagePath()+"' does not start with specified base path '"+pathPrefix+"'.");

                Method m = null;
                try
                {
                    m = request.getClass().getMethod("getSwaggerDescription");
                }
                catch (NoSuchMethodException | SecurityException f)
                {
                    // try next
                }

                if (m != null)
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> desc = (Map<String, Object>)m.invoke(request);

                    swagger_paths.putAll(desc);
                }

                m = null;
                try
                {
                    m = request.getClass().getMethod("getSwaggerTypeDefinitions");
                }
                catch (NoSuchMethodException | SecurityException f)
                {
                    // no type definitions
                }

                if (m != null)
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> type_definitions = (Map<String, Object>)m.invoke(request);
                    swagger_definitions.putAll(type_definitions);
                }
            }
            catch (ClassNotFoundException e)
            {
                Logger.logError("Cannot get instance of REST request '"+req+"': " + e.getMessage());

                swagger_paths.putAll(createErrorOperation(req, "Cannot get instance of REST request '"+req+"'", e));
            }
            catch (InvocationTargetException e)
            {
                Logger.logStackTraceWithMessage(e.getCause(), "Cannot get instance of REST request '"+req+"': " + e.getMessage());

                swagger_paths.putAll(createErrorOperation(req, "Cannot invoke method for swagger description  of REST request '"+req+"'", e.getCause() == null ? e : e.getCause()));
            }
            catch (Exception e)
            {
                Logger.logStackTraceWithMessage(e, "Cannot get instance of REST request '"+req+"'");

                swagger_paths.putAll(createErrorOperation(req, "Exception when generating swagger description of REST request '"+req+"'", e));
            }
        }

        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("title", name);
        info.put("version", version);

        if (description == null || description.isEmpty())
            description = "Swagger description of SecSign ID Server REST Api (Server: "+SessionServer.getVersion()+") for REST URLs " + pathPrefix;

        info.put("description", description);

        Map<String, Object> swagger_root = new LinkedHashMap<String, Object>();
        swagger_root.put("swagger", "2.0");
        swagger_root.put("basePath", pathPrefix);
        swagger_root.put("schemes", new String[] { "https" });
        swagger_root.put("host", getHost(swagger.getOrgId3()));
        swagger_root.put("info", info);
        swagger_root.put("paths", swagger_paths);
        swagger_root.put("definitions", swagger_definitions);

        return swagger_root;
    }

    /**
     * Builds host from the SecSign ID Server base URL of the given organization.
     *
     * Cuts out protocol, a leading 'www.' and the port.
     *
     * @return Host of the base URL, otherwise null.
     */
    private static String getHost(Long orgId)
    {
        String base_url = AppUrls.getBaseUrlByOrgId(orgId);
        String host = null;

        if (base_url == null || base_url.isEmpty())
        {
            Logger.logWarning("Did not find a value of property 'secsignidserver.baseurl' for SecSign ID Server Base URL.");

            return null;
        }

        try
        {
            host = new URI(base_url).getHost();
        }
        catch (Exception e)
        {
            Logger.logWarning("Could not get host from '"+base_url+"': "+e.getMessage());
        }

        if (host == null)
        {
            host = base_url;
            int protIndex = host.indexOf("://");

            if (protIndex > -1)
                host = host.substring(protIndex + 3);
        }

        if (host.startsWith("www."))
            host = host.substring(4);

        // remove port
        if (host.lastIndexOf(':') > 0)
            host = host.substring(0, host.lastIndexOf(':'));

        return host;
    }

    /**
     * Creates parameter definition for swagger.
     *
     * @param description Description of parameter.
     * @param type Type of parameter. Must either be a simple data type or a JSON ref string of swagger type definitions.
     *
     * @return Map that describes parameter JSON in swagger REST description.
     */
    public static Map<String, Object> createParameter(String description, String type)
    {
        return createParameter(description, type, null);
    }

    /**
     * Creates parameter definition for swagger.
     *
     * @param description Description of parameter.
     * @param type Type of parameter. Must either be a simple data type or a JSON ref string of swagger type definitions.
     * @param schematype Only must be set if type is an array so that this is "array".
     *
     * @return Map that describes parameter JSON in swagger REST description.
     */
    public static Map<String, Object> createParameter(String description, String type, String schematype)
    {
        Map<String, Object> parameter = new LinkedHashMap<>();

        if ("array".equals(schematype))
        {
            Map<String, Object> sch = new LinkedHashMap<>();
            sch.put("type", schematype);

            Map<String, Object> items = new LinkedHashMap<>();
            sch.put("items", items);

            if (type == null)
                type = "string"; // just out of swagger spec
            else if (!allowedTypes.contains(type) && !type.startsWith("#/"))
                type = "#/definitions/"+type;

            items.put("$ref", type);

            parameter.put("schema", sch);
        }
        else
        {
            if (type != null)
            {
                Map<String, Object> schema = new LinkedHashMap<>();
                schema.put("$ref", type);
                parameter.put("schema", schema);
            }
        }

        parameter.put("description", description);

        return parameter;
    }

    /**
     * Creates operation definition for swagger.
     *
     * @param operation_ids Tags of the operation.
     * @param name Id of the operation.
     * @param produces Types of data this operation produces.
     * @param summary Summary description of swagger operation.
     * @param description Full description of swagger operation.
     *
     * @return Map that describes operation JSON in swagger REST description.
     */
    public static Map<String, Object> createOperation(String[] operation_ids, String name, String[] produces, String summary, String description)
    {
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("tags", operation_ids);
        if (summary != null)
            operation.put("summary", summary);

        if (description == null)
            description = summary;

        if (description != null)
            operation.put("description", description);

        operation.put("operationId", name);
        operation.put("produces", produces);

        return operation;
    }

    /**
     * Creates request path definition object in swagger JSON definition when an error occurs.
     *
     * @param request_path Path of REST request.
     * @param description Short description of error situation.
     * @param e Exception that occurred.
     *
     * @return Request path definition in swagger JSON.
     */
    private static Map<String, Object> createErrorOperation(String request_path, String description, Throwable e)
    {
        Map<String, Object> error_path = new LinkedHashMap<String, Object>();
        Map<String, Object> get = new LinkedHashMap<String, Object>();
        error_path.put(e.getClass().getName(), get);

        String m = null;

        // For instances like NullPointerException where no message is provided, e.getMessage()
        // returns null. So we put in a non null message
        if (e instanceof NullPointerException)
        {
            m = "NullPointerException";
        }
        else
        {
            if (e.getMessage() != null)
                m = e.getMessage();
            else if (e.getCause() != null)
                m = e.getCause().getMessage();
            else
                m = e.getClass().getName();
        }

        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));

        Map<String, Object> error = createOperation(new String[] { request_path }, "error", new String[] { "text/plain; charset=utf-8" }, description, description+ ": "+m+"\n<p>&nbsp;</p><pre>"+stack+"</pre>");
        get.put("get", error);

        Map<String, Object> responses = new LinkedHashMap<>();
        error.put("responses", responses);
        responses.put("500", createParameter(stack.toString(), null));

        return error_path;
    }
}
