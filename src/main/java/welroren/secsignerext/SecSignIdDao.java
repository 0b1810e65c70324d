/*
 * Typed EntityDao for SecSignID that adds a default lookup by user id, built on findMatching.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdDao extends EntityDao<SecSignID> {
    default SecSignID findByUserId(@NotNull Long userIdId) throws DaoException {
        Objects.requireNonNull(userIdId, "Cannot get SecSignID for userIdId. UserIdId is null.");
        SecSignID secSignID = new SecSignID();
        secSignID.setUserIdId(userIdId);
        // CollectionUtils.getSingleElement decides the result when zero or several rows match.
        return CollectionUtils.getSingleElement(findMatching(secSignID));
    }
}
