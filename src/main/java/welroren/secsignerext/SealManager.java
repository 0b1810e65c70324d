package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The local soft-token seals of an organisation.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SealManager {

    @Injected
    private Connection connection;

    @Injected
    private RequestContext requestContext;

    /** The sign units of the org usable only as seals. */
    public List<SoftSignUnit> listSeals(@NotNull Long orgId) throws SQLException, ServiceException, RestException {
        SoftSignUnit example = new SoftSignUnit();
        example.setOrgId(orgId);
        example.setSealOnly(Boolean.TRUE);
        return new SoftSignUnitDao(requestContext, null).findMatching(example, connection);
    }
}
