/*
 * Adds to EntityDao a lookup of archive filters by organization id and by filter type.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchFilter;

public interface ArchFilterRepository extends EntityDao<ArchFilter> {
    List<ArchFilter> findFiltersByOrganization(@NotNull Long organizationId, @NotNull ArchFilterType filterType) throws DaoException;
}
