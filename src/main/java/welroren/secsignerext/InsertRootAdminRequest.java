package welroren.secsignerext;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * Request to set up the first organisation of the server: its anonymous group and, when a user ID
 * is given, the root administrator ({@link UserIdManager#insertRootAdmin}).
 */
public class InsertRootAdminRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20261217402L;

    /**
     * The organisation; required.
     */
    private Org org;

    /**
     * The root administrator with its person; may be null.
     */
    private UserId userId;

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqInsertRootAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int code, String text) {
        InsertRootAdminResult result = new InsertRootAdminResult();
        result.setStatusCode(code);
        result.setStatusMsg(text);
        return result;
    }
}
