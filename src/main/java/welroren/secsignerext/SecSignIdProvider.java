/*
 * Contract for resolving SecSign IDs by user id or by username within an org, with control over
 * the cache. Username lookups can demand a result, and the login variant chooses a separate query.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdProvider
{
    SecSignID getSecSignIdForUser(@NotNull Long userIdId, @NotNull Long orgId) throws SQLException, RestException;

    SecSignID getSecSignIdForUsername(@NotNull String username, @NotNull Long orgId, boolean required) throws RestException;

    SecSignID findSecSignIdForUsername(@NotNull String username, @NotNull Long orgId, boolean required, boolean forLogin) throws RestException;

    SecSignID fetchSecSignIdFromDatabase(@NotNull String username, @NotNull Long orgId, boolean required, boolean forLogin) throws RestException;

    void clearCache();
}
