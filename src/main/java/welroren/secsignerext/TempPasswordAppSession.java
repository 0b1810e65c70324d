package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Server session (type 12) of an app onboarding with a temporary password: the SecSign ID app
 * scans the QR code of an app link holding the login, the temporary password and the ID server
 * URL. The external GUID and the callback URL of the onboarding are kept with the session.
 */
public class TempPasswordAppSession extends ServerSession {

    /** Letters and digits that cannot be mistaken for each other when typed. */
    private static final String PASS_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final int PASS_LENGTH = 8;

    private final String tempOnboardingPass;

    private String callbackUrl;

    private String extGuid;

    public TempPasswordAppSession(String serverId, String loginIdentifier, InetAddress clientAddress, String clientUserAgent, Long orgId) {
        super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
        this.tempOnboardingPass = AuthService.randomToken(PASS_ALPHABET, PASS_LENGTH);
    }

    @Override
    public int getSessionType() {
        return 12;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getExtGuid() {
        return extGuid;
    }

    public void setExtGuid(String extGuid) {
        this.extGuid = extGuid;
    }

    /** The temporary password the app logs in with. */
    public String getTempOnboardingPass() {
        return tempOnboardingPass;
    }

    /** The code shown to the user to type into the app: the temporary password. */
    public String getSafeAppCode() {
        return tempOnboardingPass;
    }

    /**
     * The app link: &lt;scheme&gt;://create?secsignid=&lt;login&gt;&amp;temppass=&lt;password&gt;&amp;idserverurl=&lt;url&gt;.
     *
     * @throws RestException (500) if no ID server URL is configured for the organisation
     */
    public String getUrl() throws RestException {
        final UrlFactory urls = RequestContext.current().getUrlBuilder();
        final String idserverurl;
        try {
            idserverurl = urls.getServerUrl(getOrgId()).toString();
        } catch (MalformedURLException e) {
            throw new RestException("Cannot get the ID server URL for the app link: " + e.getMessage(), 500, e);
        }
        final StringBuilder buffer = new StringBuilder(urls.getScheme());
        buffer.append("://create?");
        buffer.append("secsignid=").append(URLEncoder.encode(getLoginIdentifier(), StandardCharsets.UTF_8));
        buffer.append("&temppass=").append(tempOnboardingPass);
        buffer.append("&idserverurl=").append(idserverurl);
        return buffer.toString();
    }

    /**
     * The QR code of the app link as base64 of a PNG image.
     *
     * @throws RestException (500) if the link or its QR code cannot be made
     */
    public String getQrCode() throws RestException {
        final BufferedImage image = QrCodeGenerator.generate(getUrl());
        if (image == null) {
            throw new RestException("Could not generate the QR code of the app link.", 500);
        }
        try {
            return Base64Codec.encode(image);
        } catch (IOException e) {
            throw new RestException("Could not convert the QR code of the app link to base64.", 500, e);
        }
    }

    public String getQrCodeBase64() throws RestException {
        return getQrCode();
    }
}
