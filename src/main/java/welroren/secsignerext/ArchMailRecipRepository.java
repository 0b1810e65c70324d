/*
 * Repository contract for ArchMailRecip rows with a default deleteAllForOrg that deletes
 * recipients by organization. The orgId is set on an ArchivedMail pattern and the recipient
 * pattern is joined to it on archivedMailId. deleteMatching receives the joined pattern, and its
 * count is returned.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ArchMailRecip;
import welroren.bo.ArchivedMail;

public interface ArchMailRecipRepository extends EntityDao<ArchMailRecip> {
    default long deleteAllForOrg(@NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "ArchMailRecipRepository.deleteAllForOrg: orgId must not be null");

        final ArchivedMail pattern = new ArchivedMail();
        pattern.setOrgId(orgId);
        final ArchMailRecip recipPattern = new ArchMailRecip();
        try {
            recipPattern.addJoin(pattern, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ContactDirectoryEntryException cdee) {
            throw new DaoException(
                "Error while trying to delete all ArchMailRecip for orgId " + orgId, cdee);
        }
        return this.deleteMatching(recipPattern);
    }
}
