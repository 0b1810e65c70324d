package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * The assertion of a SAML response that an external identity provider sent to this server acting as
 * identity broker: the claims of its attribute statement, by attribute name (e.g.
 * "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress").
 */
public class SamlAssertion {

    private final Map<String, String> claims = new HashMap<>();

    /**
     * Reads the claims of the assertion element (as {@link XmlParser} returns it). An attribute with
     * several values keeps its first one.
     */
    public SamlAssertion(XmlElement assertion) {
        for (XmlElement attribute : assertion.getElements("Attribute")) {
            String name = attribute.getAttribute("Name");
            XmlElement value = attribute.getChild("AttributeValue");
            if (null != name && null != value && !claims.containsKey(name)) {
                claims.put(name, value.getText());
            }
        }
    }

    /** The value of the claim, or null if the assertion does not carry it. */
    public String getClaim(String name) {
        return claims.get(name);
    }
}
