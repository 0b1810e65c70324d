/*
 * Builds the common part of an ArchiSafe request from its XML node. The constructor reads the
 * optional RequestID and Profile children and at most one OptionalInputs child. Subclasses supply
 * createResponse, and getErrorResponse reuses it to turn any error into a response with result
 * code 4. The enabled flag is stored as given and only reported back.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public abstract class ArchiSafeRequest extends SecPKIRequest
{
    private String requestId;
    private String profile;
    private XmlElement optionalInputs;
    private boolean enabled;

    protected ArchiSafeRequest(boolean enabled, XmlElement requestNode, boolean hasOptionalInputs) throws RequestException
    {
        this.enabled = enabled;
        // A missing RequestID or Profile child leaves the field null rather than failing.
        XmlElement reqidNode = requestNode.getChild("RequestID");
        if (null != reqidNode)
        {
            this.requestId = reqidNode.getText();
        }
        XmlElement profNode = requestNode.getChild("Profile");
        if (null != profNode)
        {
            this.profile = profNode.getText();
        }

        XmlElement[] optInputElements = requestNode.getChildren("OptionalInputs");
        // getChildren may return null, which counts the same as zero nodes.
        int optSize = null == optInputElements ? 0 : optInputElements.length;

        // Two or more OptionalInputs nodes fail with category 1, code 5 before anything is stored.
        if (optSize > 1)
        {
            throw new RequestException(1, 5,
                    "ArchiSafe request contains " + optSize + " OptionalInputs nodes. It must contain at most one.");
        }
        else if (optSize > 0)
        {
            this.optionalInputs = optInputElements[0];
            // The single node is kept before this check, but the throw aborts construction, so a
            // rejected request is never usable; subclasses that accept inputs read the node
            // through getOptionalInputs.
            if (!hasOptionalInputs)
            {
                throw new RequestException(1, 10,
                        "OptionalInputs are not supported in this ArchiSafe request.");
            }
        }
    }

    public String getRequestId()
    {
        return this.requestId;
    }

    public String getProfile()
    {
        return this.profile;
    }

    protected XmlElement getOptionalInputs()
    {
        return this.optionalInputs;
    }

    /**
     * Creates a response for this request.
     *
     * @param minorCode the message of the response
     * @param failureCode the result code, 4 for an error
     * @return the response
     */
    public abstract ArchiSafeResponse createResponse(String minorCode, int failureCode);

    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String error) {
        // The code argument is dropped: the error text becomes the minor code and the result code
        // is fixed at 4.
        return this.createResponse(error, 4);
    }
}
