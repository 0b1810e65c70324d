package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Base64;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secpki.api.SecPKIRequest;

/**
 * Reads a PKI API request sent as SOAP. The first element in the SOAP body names the request
 * class (its simple name, e.g. PingServerRequest); each child element sets the request property
 * of its name (text for strings and numbers, Base64 for byte arrays).
 */
public final class SoapRequestParser {

    private SoapRequestParser() {
    }

    public static SecPKIRequest parse(byte[] body, int length, String soapAction, InetAddress remoteAddress,
                                      String charset, byte[] httpHeaders) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body, 0, length));
        Element envelope = doc.getDocumentElement();
        Element soapBody = firstChild(envelope, "Body");
        Element requestElement = soapBody == null ? null : firstChild(soapBody, null);
        if (requestElement == null) {
            throw new ServiceException("The SOAP message from " + remoteAddress + " has no request in its body.");
        }
        String name = requestElement.getLocalName();
        Class<?> type;
        try {
            type = Class.forName(SoapRequestParser.class.getPackageName() + "." + name);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("Unknown SOAP request '" + name + "' (SOAP action " + soapAction + ").");
        }
        if (!SecPKIRequest.class.isAssignableFrom(type)) {
            throw new ServiceException("'" + name + "' is not a PKI API request.");
        }
        SecPKIRequest request = (SecPKIRequest) type.getDeclaredConstructor().newInstance();
        for (Node n = requestElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                setProperty(request, n.getLocalName(), n.getTextContent().trim());
            }
        }
        return request;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static void setProperty(SecPKIRequest request, String property, String text) throws Exception {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : request.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(setter)) {
                m.invoke(request, convert(m.getParameterTypes()[0], text));
                return;
            }
        }
        throw new ServiceException("The SOAP request " + request.getClass().getSimpleName() + " has no property '" + property + "'.");
    }

    private static Object convert(Class<?> type, String text) throws ServiceException {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (type == byte[].class) {
            return Base64.getMimeDecoder().decode(text);
        }
        throw new ServiceException("A SOAP request property of type " + type.getSimpleName() + " cannot be set from text.");
    }
}
