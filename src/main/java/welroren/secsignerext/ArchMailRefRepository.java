/*
 * Repository contract for ArchMailRef rows whose default deleteAllForOrg removes references by
 * organization. An ArchivedMail pattern holds the orgId, the reference pattern is joined to it on
 * archivedMailId, and deleteMatching runs on the joined pattern and returns its count. A join
 * error becomes DaoException.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ArchMailRef;
import welroren.bo.ArchivedMail;

public interface ArchMailRefRepository extends EntityDao<ArchMailRef> {
    default long deleteAllForOrg(@NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "ArchMailRefRepository.deleteAllForOrg: orgId must not be null");

        final ArchivedMail pattern = new ArchivedMail();
        pattern.setOrgId(orgId);
        final ArchMailRef refPattern = new ArchMailRef();
        try {
            refPattern.addJoin(pattern, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ContactDirectoryEntryException cdee) {
            throw new DaoException(
                "Error while trying to delete all ArchMailRef for orgId " + orgId, cdee);
        }
        return this.deleteMatching(refPattern);
    }
}
