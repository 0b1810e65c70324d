package welroren.secsignerext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * An authentication session: a login or transaction a user confirms on a mobile device. It holds
 * the user, the service asking, the device and browser addresses, the icon shown to the user, the
 * info lines and the state (see AuthStateNames), and is bound to a server session while that
 * waits for the confirmation.
 */
public class AuthSession {

    private Long id;
    private Long orgId;
    private String serverId;
    private String userName;
    private String serviceName;
    private String serviceAddress;
    private int authSessionType;
    private volatile int state;
    private Date creationDate = new Date();
    private Date authenticationDate;
    private Date expirationDate;
    private InetAddress mobileDeviceAddress;
    private InetAddress browserAddress;
    private String userAgent;
    private String loginOtp;
    private byte[] iconData;
    private byte[] challengeImage;
    private boolean iconShown;
    private boolean persistent;
    private List<String> infoTags;
    private AuthSessionRequest transactionRequest;
    private final List<TwoFactorAuthAction> actions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The organisation the session was requested in. */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The id of the server that holds the session. */
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public int getAuthSessionType() {
        return authSessionType;
    }

    public void setAuthSessionType(int authSessionType) {
        this.authSessionType = authSessionType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Moves the session to a new state if it is still in the expected one.
     *
     * @return whether the state changed
     */
    public synchronized boolean updateState(int expected, int newState) {
        if (state != expected) {
            return false;
        }
        state = newState;
        return true;
    }

    /** The actions confirmed with this session, in order; the list is live and may be added to. */
    public List<TwoFactorAuthAction> getActions() {
        return actions;
    }

    public List<TwoFactorAuthAction> getEntries() {
        return actions;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getAuthenticationDate() {
        return authenticationDate;
    }

    public void setAuthenticationDate(Date authenticationDate) {
        this.authenticationDate = authenticationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public InetAddress getMobileDeviceAddress() {
        return mobileDeviceAddress;
    }

    public void setMobileDeviceAddress(InetAddress mobileDeviceAddress) {
        this.mobileDeviceAddress = mobileDeviceAddress;
    }

    public InetAddress getBrowserAddress() {
        return browserAddress;
    }

    public void setBrowserAddress(InetAddress browserAddress) {
        this.browserAddress = browserAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The one-time password the user types at the login instead of confirming on the device. */
    public String getLoginOtp() {
        return loginOtp;
    }

    public void setLoginOtp(String loginOtp) {
        this.loginOtp = loginOtp;
    }

    /** The icon (access pass) the user picks on the device. */
    public byte[] getIconData() {
        return iconData;
    }

    public void setIconData(byte[] iconData) {
        this.iconData = iconData;
    }

    /** The icon, Base64 encoded; null without one. */
    public byte[] getPassIcon() {
        return iconData == null ? null : Base64.getEncoder().encode(iconData);
    }

    public byte[] getChallengeImage() {
        return challengeImage;
    }

    public void setChallengeImage(byte[] challengeImage) {
        this.challengeImage = challengeImage;
    }

    public boolean isIconShown() {
        return iconShown;
    }

    public void setIconShown(boolean iconShown) {
        this.iconShown = iconShown;
    }

    /** Whether the login is to be kept beyond the browser session. */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** The info lines shown on the device. */
    public List<String> getInfoTags() {
        return infoTags;
    }

    public void setInfoTags(List<String> infoTags) {
        this.infoTags = infoTags;
    }

    public AuthSessionRequest getTransactionRequest() {
        return transactionRequest;
    }

    public void setTransactionRequest(AuthSessionRequest transactionRequest) {
        this.transactionRequest = transactionRequest;
    }

    public boolean hasTransactionData() {
        return transactionRequest != null;
    }
}
