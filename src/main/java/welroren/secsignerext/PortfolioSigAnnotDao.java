package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WflPfDocSigAnnot;

/**
 * Dao Implementation for the WflPfDocSigAnnot Entity.
 */
public class PortfolioSigAnnotDao extends BaseDao<WflPfDocSigAnnot> {

    /**
     * Constructor of the PortfolioSigAnnotDao DAO.
     * 
     * @param requestContext the request Context needed for the base Dao
     * @param daoConfig the daoConfig needed for the base Dao
     */
    public PortfolioSigAnnotDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPfDocSigAnnot newEntity() {
        return new WflPfDocSigAnnot();
    }

  /**
     * Lists all annotations set on documents of a certain portfolio step.
     *
     * @param portfolioId        The id of the portfolio to get the annotations for.
     * @param portfolioStepId    The id of the portfolio step to get the annotations for.
     * @param connection         The Connection to use for the Operation
     * @return a list of all annotations and stack identifiers, set on documents of the given portfolio.
     * @throws SQLException      if the database access failed somehow.
     */
    public List<WflPfDocSigAnnot> listAnnotsByPortfolioStep(final Long portfolioId, final Long portfolioStepId, final Connection connection)
            throws SQLException {
        // Both ids are required and both go into the example, so only annotations matching the
        // portfolio and the step together are listed. A null id fails at once with
        // NullPointerException.
        Objects.requireNonNull(portfolioId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioId is null.");
        Objects.requireNonNull(portfolioStepId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioStepId is null.");
        final WflPfDocSigAnnot template = new WflPfDocSigAnnot();
        template.setWorkflPortfolioId(portfolioId);
        template.setWorkflPfStepId(portfolioStepId);

        return findMatching(template, connection);
    }


    /**
     * Lists all annotations set on a certain document.
     *
     * @param documentId        The id of the document to get the annotations for.
     * @param connection        The Connection to use for the Operation
     * @return a list of annotations and stack identifiers, set on the given document.
     * @throws SQLException if the database access failed somehow.
     */
    public List<WflPfDocSigAnnot> listAnnotsByDocument(@NotNull final Long documentId, final Connection connection)
            throws SQLException {
        Objects.requireNonNull(documentId, "Cannot return list of all signature annotations for document ID: null.");
        final WflPfDocSigAnnot template = new WflPfDocSigAnnot();
        template.setWorkflDocumentId(documentId);

        return findMatching(template, connection);
    }

    /**
     * Gets data map for client for the given signature position string.
     *
     * @param encodedPosition The signature position string to use.
     * @return The map describing the given signature position.
     * @throws ServiceException Thrown, if the signature position string is invalid.
     */
    public static Map<String, Object> getSignaturePlacement(final String encodedPosition) throws ServiceException {
        // Null or empty input yields null rather than a map.
        if (StringUtil.isNullOrEmpty(encodedPosition)) {
            return null;
        }
        // The branches below are checked in order: a form field name wins over the invisible flag,
        // which wins over a predefined position, then keyword alignment, and everything else is
        // manual. Exactly one sigtype is set.
        final PDFAnnotationDataItem item = AnnotationEncoder.decode(encodedPosition);
        final Map<String, Object> placement = AnnotationEncoder.toMap(item);
        placement.put("encoded", encodedPosition);
        placement.put("width", item.getPdfSigWidth());
        placement.put("height", item.getPdfSigHeight());

        if (!StringUtil.isNullOrEmpty(item.getPdfSigPositionInFormField())) {
            placement.put("formfieldname", item.getPdfSigPositionInFormField());
            placement.put("sigtype", "formfield");
        }
        else if (!item.getPdfDisplayAnnotation()) {
            placement.put("invisible", Boolean.TRUE);
            placement.put("sigtype", "invisible");
        }
        else if (item.hasDefaultPosition()) {
            placement.put("sigtype", "predefined");
            // Predefined positions 1 to 18 form three page groups of six slots: 1 to 6 first page,
            // 7 to 12 last page, 13 to 18 new page. In each group the first three slots are top
            // and the last three bottom, and the slot modulo 3 picks left, center or right.
            // Example: 8 is last page, top, center; 17 is new page, bottom, center.
            final int pdfSigPos = item.getPdfSigPosition();

            // get page position:
            if (pdfSigPos >= 1 && pdfSigPos <= 6) {
                placement.put("predefinedpage", "firstpage");
            }
            else if (pdfSigPos >= 7 && pdfSigPos <= 12) {
                placement.put("predefinedpage", "lastpage");
            }
            else if (pdfSigPos >= 13 && pdfSigPos <= 18) {
                placement.put("predefinedpage", "newpage");
            }

            // get horizontal position:
            if ((pdfSigPos - 1) % 3 == 0) {
                placement.put("predefinedhorizontal", "left");
            }
            else if ((pdfSigPos - 2) % 3 == 0) {
                placement.put("predefinedhorizontal", "center");
            }
            else if ((pdfSigPos - 3) % 3 == 0) {
                placement.put("predefinedhorizontal", "right");
            }

            // get vertical position:
            if ((pdfSigPos >= 1 && pdfSigPos <= 3) || (pdfSigPos >= 7 && pdfSigPos <= 9) || (pdfSigPos >= 13 && pdfSigPos <= 15)) {
                placement.put("predefinedvertical", "top");
            }
            else {
                // Every position outside the three top ranges lands here. That includes values
                // outside 1 to 18, which also get no predefinedpage entry.
                placement.put("predefinedvertical", "bottom");
            }
        }
        else if ((item.getSigPosAlignment() != 0)
                && ((item.getSigPosTemplateId() != null) || (item.getSigPosKeyword() != null))) {
            // Reached only with a non-zero alignment and at least one of template id or keyword.
            // When both are set, the template id wins and the keyword is not put into the map.
            final Long sigPosTemplateId = item.getSigPosTemplateId();
            final String sigPosKeyword = item.getSigPosKeyword();

            HorizontalAlignment horizontalAlignment = HorizontalAlignment.fromFlags(item.getSigPosAlignment());
            // Flags that name no horizontal alignment fall back to CENTER, and the vertical
            // alignment below does the same.
            if (horizontalAlignment == null) {
                horizontalAlignment = HorizontalAlignment.CENTER;
            }

            VerticalAlignment verticalAlignment = VerticalAlignment.fromFlags(item.getSigPosAlignment());
            if (verticalAlignment == null) {
                verticalAlignment = VerticalAlignment.CENTER;
            }

            placement.put("sigPosHorizontalAlignment", horizontalAlignment.getLabel());
            placement.put("sigPosVerticalAlignment", verticalAlignment.getLabel());

            if (sigPosTemplateId != null) {
                placement.put("sigPosTemplateId", sigPosTemplateId);
                placement.put("sigtype", "predefinedAdvancedKeyword");
            }
            else {
                placement.put("sigPosKeyword", sigPosKeyword);
                placement.put("sigtype", "predefinedKeyword");
            }
            // Keyword-based placement has no fixed coordinates, so page, top and left are sent as
            // zero.
            placement.put("page", 0);
            placement.put("top", 0);
            placement.put("left", 0);
        }
        else {
            placement.put("sigtype", "manual");
            final int[] position;
            final boolean usePercent;
            // A stored position array is used with its own percent flag. Otherwise the array is
            // derived from the single position value and is always treated as percent.
            if (item.getPdfSigPositionArray() != null) {
                position = item.getPdfSigPositionArray();
                usePercent = item.isPdfSignaturePositionUsesPercent();
            }
            else {
                position = item.calcPdfSigPositionArrayFromSigPosition();
                usePercent = true;
            }
            // The array holds page, left and top at indexes 0, 1 and 2.
            placement.put("page", position[0]);
            placement.put("left", position[1]);
            placement.put("top", position[2]);
            placement.put("usepercent", usePercent);
        }
        return placement;
    }

    /**
     * Deletes a signature annot from the database.
     * 
     * @param id The id of the signature annotation to delete.
     * @param connection The Connection to use for the Operation
     * @throws ServiceException
     *             Thrown, if something goes wrong.
     */
    public void deleteAnnot(@NotNull final Long id, final Connection connection)
            throws ServiceException {
        Objects.requireNonNull(id, "Cannot delete signature annotation. Signature annotation ID is null.");
        final WflPfDocSigAnnot template = new WflPfDocSigAnnot();
        template.setId(id);
        try {
            deleteMatching(template, connection);
        }
        catch (final SQLException | ServiceException e) {
            // Both checked exceptions are wrapped with the id, so callers see only
            // ServiceException.
            throw new ServiceException("Error deleting signature annotation with ID: " + id, e);
        }
    }

    /**
     * Generates a map with all signature data on how a signer has placed his or her signature on a document.
     * 
     * @param signatureAnnot the document signature annotation
     * @return signature placement data object.
     * @throws ServiceException if {@link PDFAnnotationDataItem} fails to convert the encoded signature position string.
     * @throws RestException declared for REST related errors.
     */
    public static Map<String, Object> toDocumentAnnotMap(final WflPfDocSigAnnot signatureAnnot) throws ServiceException, RestException {
        final Map<String, Object> placement = getSignaturePlacement(signatureAnnot.getSigAnnotation());
        final Map<String, Object> m = placement != null ? placement : new HashMap<>();
        m.put("wrkfldocid", signatureAnnot.getWorkflDocumentId());
        // signstack starts false and becomes true only when the annotation has no document id.
        m.put("signstack", Boolean.FALSE);
        m.put("signpagestack", signatureAnnot.getSignpagestack());
        // The annotation id is added only once the entity has one.
        if (signatureAnnot.getId() != null) {
            m.put("wflpfdocsigannotid", signatureAnnot.getId());
        }
        if (signatureAnnot.getWorkflDocumentId() != null) {
            m.put("docid", signatureAnnot.getWorkflDocumentId());
        }
        else {
            m.put("docid", null);
            m.put("signstack", Boolean.TRUE);
        }
        return m;
    }
}
