/*
 * Adds an org-wide delete to the archived mail repository, built on deleteMatching.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ArchivedMail;

public interface ArchivedMailRepository extends EntityDao<ArchivedMail> {

    default long deleteAllForOrg(@NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "ArchivedMailRepository.deleteAllForOrg: orgId must not be null");
        // Only orgId is set on the template, so every archived mail of that org matches; the
        // deleted count is returned.
        ArchivedMail identifier = new ArchivedMail();
        identifier.setOrgId(orgId);
        return deleteMatching(identifier);
    }

}
