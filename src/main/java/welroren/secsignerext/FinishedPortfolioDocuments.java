/*
 * Holds a finished portfolio together with the documents that were finished along with it. Callers
 * build it through create, which forwards to the protected constructor. FinishedPortfolio receives
 * null as its third argument, and the document list is kept in this class's own field.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A finished portfolio with the documents that are finished with it (signed, protocol added).
 */
public class FinishedPortfolioDocuments extends FinishedPortfolio {

	private final List<WorkflDocument> documents;

	@NotNull
	public static FinishedPortfolioDocuments create(@NotNull WorkflPortfolio p, @NotNull WorkflPfStep step,
			List<WorkflDocument> documents, SignatureType signingOptions, SignatureFileType options) {
		return new FinishedPortfolioDocuments(p, step, documents, signingOptions, options);
	}

	protected FinishedPortfolioDocuments(WorkflPortfolio p, WorkflPfStep step, List<WorkflDocument> documents,
			SignatureType signingOptions, SignatureFileType options) {
		super(p, step, null, signingOptions, options);
		// The list is stored as given and not copied, so getDocuments returns the caller's own
		// list.
		this.documents = documents;
	}

	public List<WorkflDocument> getDocuments() {
		return this.documents;
	}
}
