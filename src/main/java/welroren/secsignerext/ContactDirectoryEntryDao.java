/*
 * Reads contact directory entries. Besides the inherited base operations, it finds a contact
 * group's members through the ContactDirGrpEnt link rows: first the links of the group are read,
 * then each linked entry is looked up by id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Data access for the entries of contact directories (ContactDirEntry rows).
 */
public class ContactDirectoryEntryDao extends BaseDao<ContactDirEntry> {

    public ContactDirectoryEntryDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirEntry newEntity() {
        return new ContactDirEntry();
    }

    /**
     * Returns the entries that are members of the contact group.
     */
    public List<ContactDirEntry> listByDirectoryId(Long contactDirGroupId, Connection connection) throws SQLException {
        final ContactDirGrpEnt filter = new ContactDirGrpEnt();
        filter.setContactDirGroupId(contactDirGroupId);
        // Entries keep the order in which the link rows came back.
        final List<ContactDirEntry> entries = new ArrayList<>();
        for (final ContactDirGrpEnt membership : new ContactDirGrpEntDao(requestContext, daoConfig).findMatching(filter, connection)) {
            // There is one lookup per link row, and a link whose entry is not found is dropped
            // instead of failing the call.
            final ContactDirEntry entry = findById(membership.getContactDirEntryId(), connection);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
