package welroren.secsignerext;

/**
 * What an eID identification asks the eID service for: the requested attributes of the eID
 * AuthnRequestExtension (see {@link AuthnRequestExtensions}). The names (FamilyNames, GivenNames,
 * DateOfBirth) and the address (PlaceOfResidence) are required when set, the others optional.
 * Without eID nothing but the pseudonym is requested.
 */
public class AuthnRequest {

    private boolean eidEnabled;
    private boolean redirectEnabled;
    private boolean nameRequired;
    private boolean addressRequired;
    private boolean mobileRequired;

    public AuthnRequest setEidEnabled(boolean eidEnabled) {
        this.eidEnabled = eidEnabled;
        return this;
    }

    /** Whether the eID service sends the browser back to this server once the identification ends. */
    public AuthnRequest setRedirectEnabled(boolean redirectEnabled) {
        this.redirectEnabled = redirectEnabled;
        return this;
    }

    public boolean isRedirectEnabled() {
        return redirectEnabled;
    }

    public void setNameRequired(boolean nameRequired) {
        this.nameRequired = nameRequired;
    }

    public void setAddressRequired(boolean addressRequired) {
        this.addressRequired = addressRequired;
    }

    /** Whether the person's mobile phone number is required. */
    public void setMobileRequired(boolean mobileRequired) {
        this.mobileRequired = mobileRequired;
    }

    /**
     * The eid:RequestedAttributes element: each attribute as eid:RequestedAttribute with its Name
     * and whether it is required.
     */
    public XmlElement toXmlElement() {
        XmlElement requested = new XmlElement("eid", "RequestedAttributes");
        add(requested, "RestrictedID", true);
        if (eidEnabled) {
            add(requested, "FamilyNames", nameRequired);
            add(requested, "GivenNames", nameRequired);
            add(requested, "DateOfBirth", nameRequired);
            add(requested, "AcademicTitle", false);
            add(requested, "PlaceOfBirth", false);
            add(requested, "PlaceOfResidence", addressRequired);
            add(requested, "DocumentType", false);
            if (mobileRequired) {
                add(requested, "MobileNumber", true);
            }
        }
        return requested;
    }

    private static void add(XmlElement parent, String name, boolean required) {
        XmlElement attribute = new XmlElement("eid", "RequestedAttribute");
        attribute.setAttribute("Name", name);
        attribute.setAttribute("RequiredAttribute", String.valueOf(required));
        parent.addChild(attribute);
    }
}
