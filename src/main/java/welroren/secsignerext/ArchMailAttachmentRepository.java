/*
 * Repository contract for ArchMailAttment rows with a default deleteAllForOrg. The orgId is placed
 * on an ArchivedMail pattern, and the attachment pattern joins it on archivedMailId on both sides.
 * deleteMatching then runs with that join, so the organization scope comes through the parent
 * mail.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ArchMailAttment;
import welroren.bo.ArchivedMail;

public interface ArchMailAttachmentRepository extends EntityDao<ArchMailAttment> {
    default long deleteAllForOrg(@NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "ArchMailAttmentRepository.deleteAllForOrg: orgId must not be null");

        final ArchivedMail pattern = new ArchivedMail();
        pattern.setOrgId(orgId);
        final ArchMailAttment attmentPattern = new ArchMailAttment();
        try {
            attmentPattern.addJoin(pattern, new String[]{"archivedMailId"}, new String[]{"archivedMailId"});
        } catch (ContactDirectoryEntryException cdee) {
            // A failure while adding the join surfaces as DaoException carrying the orgId.
            throw new DaoException(
                "Error while trying to delete all ArchMailAttment for orgId " + orgId, cdee);
        }
        return this.deleteMatching(attmentPattern);
    }
}
