package welroren.secsignerext;

import welroren.mobile.bo.SignUpInvite;

/**
 * Data access for the sign-up invitations and requests (SignUpInvite rows).
 */
public class SignUpInviteDao extends BaseDao<SignUpInvite> {

    public SignUpInviteDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpInvite newEntity() {
        return new SignUpInvite();
    }
}
