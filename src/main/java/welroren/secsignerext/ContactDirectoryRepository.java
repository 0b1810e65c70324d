package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirectory;

public interface ContactDirectoryRepository extends EntityDao<ContactDirectory>
{
    /**
     * Reads all contact directories of the given organization.
     *
     * @param orgId of the organization whose contact directories are to be listed.
     * @return A list of ContactDirectories that belong to the given org.
     * @throws DaoException if the contact directories cannot be read from the database.
     */
    @NotNull
    default List<ContactDirectory> readAllOfOrg(@NotNull Long orgId) throws DaoException
    {
        // A null orgId throws here, before any query runs.
        Objects.requireNonNull(orgId, "ContactDirectoryRepository.readAllOfOrg: orgId must not be null");
        // Only orgId is set on the pattern given to findMatching.
        ContactDirectory bo = new ContactDirectory();
        bo.setOrgId(orgId);
        return findMatching(bo);
    }
}
