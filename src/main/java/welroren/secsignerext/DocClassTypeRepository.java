package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

/**
 * Classification types are always looked up within one organisation. In the implementation, every
 * finder throws NullPointerException for a null argument before any query runs. findTypeByName
 * returns whatever findFirstMatching yields for several rows or none, so callers should not assume
 * names are unique per organisation.
 */
public interface DocClassTypeRepository extends EntityDao<DocClassType> {
  /**
   * Retrieves all document classification types associated with the specified organization ID.
   *
   * <p>This method fetches all {@link DocClassType} objects that are linked to the given organization
   * identified by the provided {@code orgId}.
   *
   * @param orgId The ID of the organization for which classification types are to be retrieved.
   *
   * @return A list of {@link DocClassType} objects associated with the specified organization ID.
   *
   * @throws DaoException If an error occurs while querying the database.
   */
  List<DocClassType> findTypesByOrgId(@NotNull Long orgId) throws DaoException;

  /**
   * Retrieves a single document classification type by its name and organization ID.
   *
   * <p>This method queries the database for a {@link DocClassType} that matches both the provided type
   * name and the organization ID.
   *
   * @param typeName The name of the classification type to be retrieved.
   * @param orgId The ID of the organization for which the classification type is being searched.
   *
   * @return A single {@link DocClassType} object matching the given type name and organization ID.
   *
   * @throws DaoException If an error occurs while querying the database.
   */
  DocClassType findTypeByName(@NotNull String typeName, @NotNull Long orgId) throws DaoException;
}
