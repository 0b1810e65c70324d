/*
 * Declares archive metadata data access: the inherited entity operations plus a lookup by document
 * id and a set of metadata ids, returning lists keyed by Long.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;

public interface ArchMetadataService extends EntityDao<ArchMetadata> {

    Map<Long, List<ArchMetadata>> findByIdsGroupedByOrg(@NotNull Long docId,
                                                        @NotNull Set<Long> docMetaDataIds) throws DatabaseException, DaoException;

}
