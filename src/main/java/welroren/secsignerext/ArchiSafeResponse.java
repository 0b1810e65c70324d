package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Base of the ArchiSafe (TR-ESOR) responses: the request's RequestID and Profile plus the
 * dss:Result with major code, minor code and optional message. Subclasses build their own root
 * element and call {@link #appendCommonElements(XmlElement, XmlElement)}.
 */
public abstract class ArchiSafeResponse extends SecPKIResponse
{
    private static final long serialVersionUID = 1L;

    private static final String DSS_NS = "urn:oasis:names:tc:dss:1.0:core:schema";
    private static final String TRESOR_NS_V12 = "http://www.bsi.bund.de/tr-esor/api/1.2";
    private static final String TRESOR_NS_V11 = "http://www.bsi.bund.de/tr-esor/api/1.1";
    private static final String TRESORPLUS_NS = "http://www.bsi.bund.de/tr-esor/api/1.2/plus";

    private final boolean v12;
    private final String requestId;
    private final String profile;
    private final int majorCode;
    private final Integer minorCode;
    private final String minorText;

    /**
     * @param v12 true for ArchiSafe version 1.2, false for 1.1
     * @param requestId the request's RequestID or null
     * @param profile the profile URLs, space separated, or null
     * @param majorCode 0 success, 1 requester error, 2 responder error, 3 warning
     * @param minorCode the minor code or null
     * @param minorText the minor text or null
     */
    protected ArchiSafeResponse(boolean v12, String requestId, String profile, int majorCode, Integer minorCode, String minorText)
    {
        super(majorCode, minorText);
        this.v12 = v12;
        this.requestId = requestId;
        this.profile = profile;
        this.majorCode = majorCode;
        this.minorCode = minorCode;
        this.minorText = minorText;
    }

    /**
     * The complete response element.
     */
    public abstract XmlElement buildResponse();

    /**
     * Declares the namespaces on the root, sets RequestID and Profile and appends the
     * OptionalOutputs (when given) and the dss:Result.
     */
    protected void appendCommonElements(XmlElement response, XmlElement optionalOutputs)
    {
        response.declareNamespace("dss", DSS_NS);
        response.declareNamespace("tresor", v12 ? TRESOR_NS_V12 : TRESOR_NS_V11);
        response.declareNamespace("tresorplus", TRESORPLUS_NS);
        if (null != requestId)
        {
            response.setAttribute("RequestID", requestId);
        }
        if (null != profile)
        {
            response.setAttribute("Profile", profile);
        }
        if (null != optionalOutputs)
        {
            response.addChild(optionalOutputs);
        }
        XmlElement result = new XmlElement("dss", "Result");
        response.addChild(result);
        XmlElement major = new XmlElement("dss", "ResultMajor");
        result.addChild(major);
        major.addChild(new TextNode(getMajorUri()));
        if (null != minorCode)
        {
            XmlElement minor = new XmlElement("dss", "ResultMinor");
            result.addChild(minor);
            minor.addChild(new TextNode(minorCode.toString()));
        }
        if (null != minorText)
        {
            XmlElement message = new XmlElement("dss", "ResultMessage");
            result.addChild(message);
            message.setAttribute("xml:lang", "en");
            message.addChild(new TextNode(minorText));
        }
    }

    private String getMajorUri()
    {
        switch (majorCode)
        {
        case 0:
            return "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
        case 1:
            return "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError";
        case 2:
            return "urn:oasis:names:tc:dss:1.0:resultmajor:ResponderError";
        default:
            return (v12 ? TRESOR_NS_V12 : TRESOR_NS_V11) + "/resultmajor#warning";
        }
    }
}
