/*
 * Contract for reading document classification types by ID, by organisation, by a set of IDs or by
 * name within an organisation, and for saving one. Every method declares RestException as its
 * failure.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

public interface DocClassTypeService {
    DocClassType getDocClassType(@NotNull Long docClassTypeId) throws RestException;

    @NotNull
    List<DocClassType> getDocClassTypesByOrg(@NotNull Long orgId) throws RestException;

    @NotNull
    List<DocClassType> getDocClassTypesByIds(Set<Long> docClassTypeIds) throws RestException;

    DocClassType saveDocClassType(@NotNull DocClassType docClassType) throws RestException;

    @NotNull DocClassType getDocClassTypeByName(@NotNull String typeName, @NotNull Long orgId) throws RestException;
}
