package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of {@link UserIdManager#insertRootAdmin}: its status code and message.
 */
public class InsertRootAdminResult extends SecPKIResponse {
    private static final long serialVersionUID = 1L;
}
