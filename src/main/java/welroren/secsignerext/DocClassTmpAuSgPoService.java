/*
 * Contract for DocClassTmpAuSgPo records, adding a lookup of the signers attached to one
 * classification template.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTmpAuSgPo;

public interface DocClassTmpAuSgPoService extends EntityDao<DocClassTmpAuSgPo> {

  @NotNull
  List<DocClassTmpAuSgPo> findSignersByTemplateId(@NotNull Long docClassTemplateId) throws DaoException;
}
