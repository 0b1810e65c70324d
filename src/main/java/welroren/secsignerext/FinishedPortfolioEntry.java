/*
 * Record of a finished portfolio: the portfolio, an optional step, the documents involved and
 * optional signature and file types. Static factories build it. The single-document form wraps
 * both the document and the entry in singleton lists. The type getters substitute an automatic
 * default when nothing was given at creation.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class FinishedPortfolioEntry {
    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final List<WorkflDocument> documents;
    private final SignatureType signatureType;
    private final SignatureFileType fileExtension;

    public static FinishedPortfolioEntry create(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents) {
        return create(portfolio, step, documents, null, null);
    }

    public static FinishedPortfolioEntry create(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents, SignatureType signatureType, SignatureFileType fileExtension) {
        return new FinishedPortfolioEntry(portfolio, step, documents, signatureType, fileExtension);
    }

    /**
     * Both lists are immutable singletons, so neither the returned list nor its entry's
     * getDocuments() can be modified.
     */
    public static List<FinishedPortfolioEntry> createList(WorkflPortfolio portfolio, WorkflPfStep step, WorkflDocument document) {
        return Collections.singletonList(create(portfolio, step, Collections.singletonList(document)));
    }

    protected FinishedPortfolioEntry(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents, SignatureType signatureType, SignatureFileType fileExtension) {
        // Only the portfolio is mandatory; a null one fails here with NullPointerException, while
        // step, documents and both types may stay null.
        this.portfolio = Objects.requireNonNull(portfolio, "Cannot create finished portfolio. Workflow portfolio is null.");
        this.step = step;
        // The caller's list reference is stored as passed, so later changes to that list show
        // through getDocuments().
        this.documents = documents;
        this.signatureType = signatureType;
        this.fileExtension = fileExtension;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public Long getPortfolioId() {
        return BaseDao.idOf(this.portfolio);
    }

    public WorkflPfStep getStep() {
        return step;
    }

    public Long getStepId() {
        return BaseDao.idOf(this.step);
    }

    public List<WorkflDocument> getDocuments() {
        return this.documents;
    }

    @NotNull
    public SignatureType getSignatureType() {
        // A null type given at creation is mapped by orAuto, which keeps this getter non-null as
        // annotated.
        return SignatureType.orAuto(this.signatureType);
    }

    @NotNull
    public SignatureFileType getFileExtension() {
        return SignatureFileType.valueOrAuto(this.fileExtension);
    }
}
