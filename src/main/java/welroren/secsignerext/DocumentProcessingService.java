/*
 * Declares the operations of a service over document class templates (storing and deleting them,
 * matching a signed document against them, and turning content or a template into text), with
 * non-null arguments and every failure reported as a RestException.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;

public interface DocumentProcessingService {

    void saveTemplate(@NotNull DocClassTemplate docClassTemplate, @NotNull Long orgId) throws RestException;

    void deleteTemplates(@NotNull Collection<Long> templateIds) throws RestException;

    List<ClassificationResponse> listTemplates(@NotNull SignDocument signDocument, @NotNull Long docClassTypeId) throws RestException;

    Long getTemplateId(@NotNull SignDocument signDoc, @NotNull Long orgId) throws RestException;

    /**
     * The annotation requires implementations to return a string, never null.
     */
    @NotNull
    String renderTemplate(@NotNull HttpContent iField) throws RestException;

    @NotNull
    String buildPrompt(@NotNull String docClassTemplateDoc2) throws RestException;

}
