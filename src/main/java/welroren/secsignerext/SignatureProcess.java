/*
 * Extends the base signature process with the state of one remote signing session: the
 * registration token, the annotation and its settings, the remote session and sign request, the
 * provider, the status and the result. The status decides hasError and isCancelled. release closes
 * the session and drops the settings copy. Because the base class's markDone and setError call
 * release, finishing a process this way also closes its session.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

public class SignatureProcess extends BaseSignatureProcess {
    private String registrationToken;
    private Long sigAnnotationId;
    private SwisscomSession signingSession;
    private SignRequest signRequest;
    private RemoteSignatureState status;
    private Map<String, Object> sigAnnotationSettings;
    private boolean userCanceled;
    private Long remoteSigProvId;
    private Map<String, Object> result;
    private boolean skipPreview;

    public SignatureProcess(Long orgId) {
        super(orgId);
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public Long getSigAnnotationId() {
        return sigAnnotationId;
    }

    public void setSigAnnotationId(Long sigAnnotationId) {
        this.sigAnnotationId = sigAnnotationId;
    }

    public void setStatus(RemoteSignatureState status) {
        this.status = status;
    }

    public RemoteSignatureState getStatus() {
        return status;
    }

    public Map<String, Object> getSigAnnotationSettings() {
        return sigAnnotationSettings;
    }

    public void setSigAnnotationSettings(Map<String, Object> sigAnnotationSettings) {
        // Stores a copy so that release() can clear it without emptying the caller's map; a null
        // argument makes the HashMap constructor throw NullPointerException.
        this.sigAnnotationSettings = new HashMap<>(sigAnnotationSettings);
    }

    public SwisscomSession getSigningSession() {
        return signingSession;
    }

    public void setSigningSession(SwisscomSession signingSession) {
        this.signingSession = signingSession;
    }

    public SignRequest getSignRequest() {
        return signRequest;
    }

    public void setSignRequest(SignRequest signRequest) {
        this.signRequest = signRequest;
    }

    @Override
    public synchronized void release() {
        // The base cleanup of documents, PDF bytes and file name runs first, still under this
        // object's lock because the override is synchronized too.
        super.release();
        if (sigAnnotationSettings != null) {
            sigAnnotationSettings.clear();
            sigAnnotationSettings = null;
        }
        if (signingSession != null) {
            signingSession.close();
            // Nulling the field after close means a second release() (for example markDone after
            // setError) skips the close call.
            signingSession = null;
        }
    }

    @Override
    public boolean hasError() {
        // A process has an error either through a non-empty setError message or through the status
        // NOK_ERROR; a null status with no message counts as no error.
        return StringUtil.isNotEmpty(getError()) || RemoteSignatureState.NOK_ERROR == getStatus();
    }

    @Override
    public boolean isCancelled() {
        // Only the remote status decides this; the separate userCanceled flag is not consulted
        // here.
        return RemoteSignatureState.CANCELLED == getStatus();
    }

    public boolean isUserCanceled() {
        return userCanceled;
    }

    public void setUserCanceled(boolean userCanceled) {
        this.userCanceled = userCanceled;
    }

    /** The remote signature provider the process runs at. */
    public Long getRemoteSigProvId() {
        return remoteSigProvId;
    }

    public void setRemoteSigProvId(Long remoteSigProvId) {
        this.remoteSigProvId = remoteSigProvId;
    }

    /** The result of the finished process, or null while it runs. */
    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    /**
     * Whether another process of the same portfolio was registered after this one and still runs
     * (see {@link SignatureProcessRegistry#hasNextProcess}), so this one's failure is not final.
     */
    public boolean hasNextProcess() {
        return SignatureProcessRegistry.hasNextProcess(this);
    }

    public boolean isSkipPreview() {
        return skipPreview;
    }

    public void setSkipPreview(boolean skipPreview) {
        this.skipPreview = skipPreview;
    }
}
