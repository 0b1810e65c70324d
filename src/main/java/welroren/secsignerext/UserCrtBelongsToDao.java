package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;

/**
 * Data access for the links of certificates (by their hash) to user ids of an org
 * (UserCrtBelongsTo rows: hashCertificate, orgId, userIdId, informCount).
 */
public class UserCrtBelongsToDao extends BaseDao<UserCrtBelongsTo> {

    public UserCrtBelongsToDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserCrtBelongsTo newEntity() {
        return new UserCrtBelongsTo();
    }

    /**
     * The user ids the certificate with the hash belongs to, in all orgs.
     */
    public List<UserId> findUserIdsByHash(Long hashCertificate, Connection connection) throws SQLException {
        final UserCrtBelongsTo filter = new UserCrtBelongsTo();
        filter.setHashCertificate(hashCertificate);
        final List<UserId> userIds = new ArrayList<>();
        for (final UserCrtBelongsTo link : findMatching(filter, connection)) {
            final UserId userIdFilter = new UserId();
            userIdFilter.setId(link.getUserIdId());
            userIds.addAll(getDatabaseOperations().select(userIdFilter, "UserId", keyColumnsOf(userIdFilter),
                    columnsOf(userIdFilter), connection));
        }
        return userIds;
    }
}
