/*
 * Contract for finding, updating and deleting classification templates, with one lookup built in
 * the interface itself from a pattern.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;

public interface DocClassTemplateRepository extends EntityDao<DocClassTemplate> {

  public List<DocClassTemplate> findTemplatesByOrgId(@NotNull Long orgId) throws DaoException;

  @NotNull
  public default List<DocClassTemplate> findActiveTemplatesByOrgId(@NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(orgId, "Cannot get classification template list: OrgId is null.");
    DocClassTemplate searchTemplate = new DocClassTemplate();
    searchTemplate.setOrganisationId(orgId);
    // The pattern carries both the organisation and the invoice-tool flag set to TRUE, which is
    // what this method treats as active.
    searchTemplate.setUseForInvoiceTool(Boolean.TRUE);

    return findMatching(searchTemplate);
  }

  public Long updateTemplate(@NotNull Long docClassId, DocClassTemplate docClassTemplate) throws DaoException;

  public void deleteTemplates(Set<Long> docClassIds) throws RestException, DaoException;


}
