package welroren.secsignerext;

/**
 * The addresses sign-me sends the signer's browser back to when a process ends: done, cancelled
 * or failed. A missing one falls back to the done address, or to the tenant's base URL.
 */
public class RedirectUrls {

    private final String redirectUrlOnOk;
    private final String redirectUrlOnCancel;
    private final String redirectUrlOnFail;

    public RedirectUrls(String redirectUrlOnOk, String redirectUrlOnCancel, String redirectUrlOnFail) {
        this.redirectUrlOnOk = redirectUrlOnOk;
        this.redirectUrlOnCancel = redirectUrlOnCancel;
        this.redirectUrlOnFail = redirectUrlOnFail;
    }

    public String getRedirectUrlOnOk() {
        return redirectUrlOnOk;
    }

    public String getRedirectUrlOnCancel() {
        return redirectUrlOnCancel;
    }

    public String getRedirectUrlOnFail() {
        return redirectUrlOnFail;
    }
}
