package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Collects information which combines portfolio-related and document-related entities.
 *
 */
public class PortfolioDocumentContext {

    /**
     * Workflow portfolio entity or {@code null} in case affected document does not belong to a portfolio.
     *
     * @see #getPortfolio()
     */
    private final WorkflPortfolio portfolio;

    /**
     * ID of portfolio the affected document belongs to.
     *
     * @see #getPortfolioId()
     */
    private final Long portfolioId;

    /**
     * Workflow document entity to be focused on.
     *
     * @see #getDocument()
     */
    private final WorkflDocument document;

    /**
     * List of PDF annotation data items of the affected document.
     */
    private List<PDFAnnotationDataItem> pdfAnnotationDataItems;

    /**
     * Creates new context object.
     *
     * @param portfolio  Workflow portfolio to refer to.
     * @param portfolioId  ID of the portfolio to refer to.
     * @param document  Workflow document to refer to.
     */
    public PortfolioDocumentContext(@Nullable WorkflPortfolio portfolio, @Nullable Long portfolioId,
                                    WorkflDocument document) {
        // No consistency is checked between portfolio and portfolioId. Both may be null.
        this.portfolio = portfolio;
        this.portfolioId = portfolioId;
        this.document = document;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public WorkflDocument getDocument() {
        return document;
    }

    /**
     * Null until set. The list is stored and returned as given, not copied.
     */
    public List<PDFAnnotationDataItem> getPdfAnnotationDataItems() {
        return pdfAnnotationDataItems;
    }

    public void setPdfAnnotationDataItems(List<PDFAnnotationDataItem> pdfAnnotationDataItems) {
        this.pdfAnnotationDataItems = pdfAnnotationDataItems;
    }

}
