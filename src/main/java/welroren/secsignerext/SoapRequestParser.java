/*
 * Maps between SOAP messages and PKI API request and response objects by reflection. parse builds
 * a request from the first element of the SOAP body: it resolves the element's local name to a
 * class in this package that must also be listed in SOAP_REQUESTS, and sets each child element
 * through the setter of that name. toSoap writes the simple-typed getter values of a response as
 * elements, and generateWsdl describes the same listed requests with their response types.
 * propertyOf and XSD_TYPES decide, for all three, which properties count and how they are typed.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Reads a PKI API request sent as SOAP. The first element in the SOAP body names the request
 * class (its simple name, e.g. PingServerRequest); each child element sets the request property
 * of its name (text for strings and numbers, Base64 for byte arrays).
 */
public final class SoapRequestParser {

    /**
     * Target namespace of the WSDL, and default namespace of the response element, so its
     * unprefixed child elements belong to it too.
     */
    private static final String NS = "urn:SecPKI";
    /** The requests the server answers over SOAP (each one with a no-argument constructor). */
    private static final Class<?>[] SOAP_REQUESTS = { PingServerRequest.class, LoginRequest.class, UserRoleRequest.class,
            InsertUserGroupRequest.class, InsertRootAdminRequest.class, InsertUserRequest.class, UpdateUserCertRequest.class };
    /**
     * Simple types a property may have, with their XML Schema names; propertyOf ignores every
     * other type, so appendElement never looks up a missing key.
     */
    private static final Map<Class<?>, String> XSD_TYPES = Map.of(String.class, "string", int.class, "int", Integer.class, "int",
            long.class, "long", Long.class, "long", boolean.class, "boolean", Boolean.class, "boolean", byte[].class, "base64Binary");

    private SoapRequestParser() {
    }

    public static SecPKIRequest parse(byte[] body, int length, String soapAction, InetAddress remoteAddress,
                                      String charset, byte[] httpHeaders) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName, which would otherwise return null.
        dbf.setNamespaceAware(true);
        // A DOCTYPE makes parsing fail, so no DTD or entity declarations are processed; secure
        // processing adds the parser's processing limits.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body, 0, length));
        Element envelope = doc.getDocumentElement();
        // Body is found by local name only, so neither the envelope namespace nor the request
        // element's namespace is checked.
        Element soapBody = firstChild(envelope, "Body");
        Element requestElement = soapBody == null ? null : firstChild(soapBody, null);
        if (requestElement == null) {
            throw new ServiceException("The SOAP message from " + remoteAddress + " has no request in its body.");
        }
        String name = requestElement.getLocalName();
        Class<?> type;
        try {
            // Example: a body element PingServerRequest loads
            // welroren.secsignerext.PingServerRequest.
            type = Class.forName(SoapRequestParser.class.getPackageName() + "." + name);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("Unknown SOAP request '" + name + "' (SOAP action " + soapAction + ").");
        }
        // Only classes listed in SOAP_REQUESTS get past here; any other class found in the package
        // is rejected before an instance is made.
        if (!SecPKIRequest.class.isAssignableFrom(type) || !Arrays.asList(SOAP_REQUESTS).contains(type)) {
            throw new ServiceException("'" + name + "' is not a PKI API request answered over SOAP.");
        }
        SecPKIRequest request = (SecPKIRequest) type.getDeclaredConstructor().newInstance();
        for (Node n = requestElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Text is trimmed, so string values lose leading and trailing whitespace;
                // non-element children such as text and comments are skipped.
                setProperty(request, n.getLocalName(), n.getTextContent().trim());
            }
        }
        return request;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null localName matches the first element child, whatever its name.
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void setProperty(SecPKIRequest request, String property, String text) throws Exception {
        // Element "userId" gives "setUserId"; names are compared ignoring case, any single
        // parameter type qualifies, and the first match in getMethods order wins.
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : request.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(setter)) {
                m.invoke(request, convert(m.getParameterTypes()[0], text));
                return;
            }
        }
        // An element with no setter fails the whole request instead of being ignored.
        throw new ServiceException("The SOAP request " + request.getClass().getSimpleName() + " has no property '" + property + "'.");
    }

    private static Object convert(Class<?> type, String text) throws ServiceException {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            // Malformed numbers throw NumberFormatException from valueOf.
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any text other than "true", in any case, becomes false.
            return Boolean.valueOf(text);
        } else if (type == byte[].class) {
            // The MIME decoder ignores line breaks and other non-Base64 characters, so wrapped
            // Base64 text is accepted.
            return Base64.getMimeDecoder().decode(text);
        }
        throw new ServiceException("A SOAP request property of type " + type.getSimpleName() + " cannot be set from text.");
    }

    /**
     * The WSDL of the SOAP endpoint at the given URL, for the requests of the given SecAppServers
     * (the part before the operation in the request name), or of all if null.
     */
    public static String generateWsdl(String url, String[] allowedSecAppServerIds) throws IOException {
        StringBuilder types = new StringBuilder(), messages = new StringBuilder(), ports = new StringBuilder(), bindings = new StringBuilder();
        for (Class<?> type : SOAP_REQUESTS) {
            SecPKIRequest request;
            try {
                // An instance is needed only to learn the request name and the response type.
                request = (SecPKIRequest) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot describe the SOAP request " + type.getSimpleName(), e);
            }
            String[] parts = request.getRequestName().split("\\.");
            // The SecAppServer id is the second-to-last dot-separated part, e.g. "a.b.c" gives
            // "b"; with a null filter the name is not indexed, and every request is described.
            if (allowedSecAppServerIds != null && !Arrays.asList(allowedSecAppServerIds).contains(parts[parts.length - 2])) {
                continue;
            }
            // The error response built for code 0 serves only to find the response class for the
            // output element.
            Class<?> responseType = request.getErrorResponse(0, null).getClass();
            String in = type.getSimpleName(), out = responseType.getSimpleName();
            // Input elements list the settable properties, output elements the readable ones.
            appendElement(types, in, type, true);
            appendElement(types, out, responseType, false);
            for (String m : new String[] { in, out }) {
                messages.append("<wsdl:message name=\"").append(m).append("\"><wsdl:part name=\"body\" element=\"tns:").append(m).append("\"/></wsdl:message>\n");
            }
            ports.append("<wsdl:operation name=\"").append(in).append("\"><wsdl:input message=\"tns:").append(in)
                    .append("\"/><wsdl:output message=\"tns:").append(out).append("\"/></wsdl:operation>\n");
            // The SOAP action of each operation is the request name, and both messages use literal
            // bodies.
            bindings.append("<wsdl:operation name=\"").append(in).append("\"><soap:operation soapAction=\"").append(request.getRequestName())
                    .append("\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n");
        }
        // The binding uses the SOAP 1.2 WSDL namespace, and the URL is XML-escaped before it goes
        // into the address.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap12/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\">\n"
                + "<wsdl:types><xsd:schema targetNamespace=\"" + NS + "\" elementFormDefault=\"qualified\">\n" + types + "</xsd:schema></wsdl:types>\n"
                + messages + "<wsdl:portType name=\"SecPKI\">\n" + ports + "</wsdl:portType>\n"
                + "<wsdl:binding name=\"SecPKISoap\" type=\"tns:SecPKI\"><soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n" + bindings + "</wsdl:binding>\n"
                + "<wsdl:service name=\"SecPKIService\"><wsdl:port name=\"SecPKIPort\" binding=\"tns:SecPKISoap\"><soap:address location=\""
                + StringUtil.escapeXml(url) + "\"/></wsdl:port></wsdl:service>\n</wsdl:definitions>\n";
    }

    /** The response as a SOAP 1.2 message; each readable property of a simple type becomes an element. */
    public static String toSoap(SecPKIResponse response) throws IOException {
        String name = response.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><")
                .append(name).append(" xmlns=\"").append(NS).append("\">");
        // getClass is left out because Class is not in XSD_TYPES; element order follows
        // getMethods, which has no fixed order.
        for (Method m : response.getClass().getMethods()) {
            String property = propertyOf(m, false);
            if (property == null) {
                continue;
            }
            Object value;
            try {
                value = m.invoke(response);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot read " + property + " of " + name, e);
            }
            // Null values produce no element, which minOccurs="0" in the WSDL allows.
            if (value != null) {
                // Byte arrays become Base64 text; all other values are written as escaped toString
                // output.
                String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : StringUtil.escapeXml(value.toString());
                sb.append('<').append(property).append('>').append(text).append("</").append(property).append('>');
            }
        }
        return sb.append("</").append(name).append("></soap:Body></soap:Envelope>").toString();
    }

    private static void appendElement(StringBuilder sb, String name, Class<?> type, boolean setters) {
        sb.append("<xsd:element name=\"").append(name).append("\"><xsd:complexType><xsd:sequence>");
        for (Method m : type.getMethods()) {
            String property = propertyOf(m, setters);
            if (property != null) {
                // The XSD type comes from the setter's parameter for inputs and from the getter's
                // return type for outputs.
                Class<?> t = setters ? m.getParameterTypes()[0] : m.getReturnType();
                sb.append("<xsd:element name=\"").append(property).append("\" type=\"xsd:").append(XSD_TYPES.get(t)).append("\" minOccurs=\"0\"/>");
            }
        }
        sb.append("</xsd:sequence></xsd:complexType></xsd:element>\n");
    }

    /** The property a setter (or getter) of a simple type stands for, else null. */
    private static String propertyOf(Method m, boolean setter) {
        String n = m.getName();
        // Setters need "set", one parameter and a simple parameter type; getters need no
        // parameters, a simple return type and "get" or "is". A prefix of 0 marks a non-match.
        int prefix = setter ? (n.startsWith("set") && m.getParameterCount() == 1 && XSD_TYPES.containsKey(m.getParameterTypes()[0]) ? 3 : 0)
                : (m.getParameterCount() != 0 || !XSD_TYPES.containsKey(m.getReturnType()) ? 0 : n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0);
        // A bare "get", "set" or "is" yields null; otherwise the first letter is lowered, e.g.
        // "getUserId" gives "userId" and "isActive" gives "active".
        return prefix == 0 || n.length() == prefix ? null : Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
    }
}
