/*
 * Contract for reading and saving the automatic signature positions of a classification template,
 * reporting failures as RestException.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTmpAuSgPo;

public interface AutoSigPositionStore {

    @NotNull List<DocClassTmpAuSgPo> getAutoSigPositions(@NotNull Long docClassTemplateId) throws RestException;

    void saveAutoSigPositions( @NotNull List<DocClassTmpAuSgPo> autoSigPositions) throws RestException;
}
