/*
 * Contract for loading a classification template's signers by template ID and saving signer lists,
 * failing with RestException.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTmpSgn;

public interface SignerStore {

    @NotNull List<DocClassTmpSgn> getSigners(@NotNull Long docClassTemplateId) throws RestException;

    void saveSigners(@NotNull List<DocClassTmpSgn> docClassTmpSgns) throws RestException;
}
