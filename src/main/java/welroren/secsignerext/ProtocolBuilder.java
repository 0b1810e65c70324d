/*
 * Builds a workflow protocol as a PDF in two stages. First, build collects plain text lines: a
 * header, the portfolio's document names and its history entries, read through the mappers on the
 * caller's connection. Then toPdf lays those lines out on A4 pages in Helvetica. The static
 * factories create one builder per call and pass build either no signer, for the whole portfolio,
 * or the step signer whose entries alone are kept.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * The workflow protocol of a portfolio as a PDF: the portfolio, its documents and its history (when
 * which signer did which action), with the e-mail addresses if the org's protocol config adds
 * them. A signer protocol holds only the history entries of one step signer.
 */
public class ProtocolBuilder {

    private static final int LINE_LENGTH = 100;

    private final WorkflPortfolio portfolio;
    private final WorkflowConf config;
    private final WorkflProtConf protConf;
    private final RequestContext requestContext;
    private final Connection connection;

    public ProtocolBuilder(WorkflPortfolio portfolio, @NotNull WorkflowConf config, WorkflProtConf protConf,
            RequestContext requestContext, Connection connection) {
        this.portfolio = portfolio;
        this.config = config;
        this.protConf = protConf;
        this.requestContext = requestContext;
        this.connection = connection;
    }

    /**
     * The protocol of the whole portfolio. Every caller passes false for both flags; they are not
     * evaluated.
     */
    public static ProtocolDocument buildPortfolioProtocol(WorkflPortfolio portfolio, WorkflowConf config,
            WorkflProtConf protConf, boolean flag1, boolean flag2, RequestContext requestContext, Connection connection)
            throws ServiceException {
        // A null signer means no history entry is filtered out and the file name gets no signer
        // suffix.
        return new ProtocolBuilder(portfolio, config, protConf, requestContext, connection).build(null);
    }

    /**
     * The protocol of one signer of the portfolio. Every caller passes false for the flag; it is not
     * evaluated.
     */
    public static ProtocolDocument buildSignerProtocol(WorkflPortfolio portfolio, WflPfStepSigner signer,
            WorkflowConf config, WorkflProtConf protConf, boolean flag, RequestContext requestContext,
            Connection connection) throws ServiceException {
        return new ProtocolBuilder(portfolio, config, protConf, requestContext, connection).build(signer);
    }

    /**
     * Builds the protocol, of the whole portfolio without a signer.
     */
    public ProtocolDocument build(WflPfStepSigner signer) throws ServiceException {
        List<String> lines = new ArrayList<>();
        lines.add("Workflow protocol" + (signer != null ? " of signer " + signer.getSignerName() : ""));
        lines.add("");
        lines.add("Portfolio: " + portfolio.getName() + " (ID " + portfolio.getId() + ")");
        lines.add("Status: " + PortfolioState.fromValue(portfolio.getStatus()).name());
        lines.add("Started: " + DateUtils.formatDate(portfolio.getStartDate()));
        // With no stored protocol date the current time is printed, so two builds of the same
        // portfolio can differ.
        Date protocolDate = portfolio.getProtocolDate() != null ? portfolio.getProtocolDate() : new Date();
        lines.add("Protocol date: " + DateUtils.formatDate(protocolDate));
        // Addresses are added only when a protocol config exists and its flag is exactly TRUE; a
        // null flag counts as false.
        boolean addEmail = protConf != null && Boolean.TRUE.equals(protConf.getAddEmailAddress());
        try {
            lines.add("");
            lines.add("Documents:");
            for (WorkflDocument document : new WorkflDocumentMapper(requestContext, null)
                    .findByPortfolioId(portfolio.getId(), false, connection)) {
                lines.add("  " + document.getDocumentName());
            }
            lines.add("");
            lines.add("History:");
            for (WorkflowHistory entry : new WorkflowHistoryMapper(requestContext, null)
                    .findByPortfolioId(portfolio.getId(), connection)) {
                // Entries whose step signer id differs, including entries with no step signer id,
                // are left out of a signer protocol; the signer must have an id.
                if (signer != null && !signer.getId().equals(entry.getStepSignerId())) {
                    continue;
                }
                // Each optional part (address, action name, status) is left out when its value is
                // null, giving for example "  date  name  action" with no status.
                lines.add("  " + DateUtils.formatDate(entry.getCreatedDate()) + "  " + entry.getSignerName()
                        + (addEmail && entry.getEmailAddress() != null ? " <" + entry.getEmailAddress() + ">" : "")
                        + (entry.getActionTypeId() != null
                                ? "  " + WorkflActionTypeDao.getActionTypeName(entry.getActionTypeId().intValue()) : "")
                        + (entry.getStatusName() != null ? "  " + entry.getStatusName() : ""));
            }
        } catch (SQLException e) {
            // A failure of either mapper ends the build, so no partial protocol is returned.
            throw new ServiceException("Cannot read the protocol data of portfolio " + portfolio.getId(), e);
        }
        // Portfolio 42 gives protocol_42.pdf, and its step signer 7 gives protocol_42_7.pdf.
        String fileName = "protocol_" + portfolio.getId() + (signer != null ? "_" + signer.getId() : "") + ".pdf";
        return new ProtocolDocument(fileName, toPdf(lines));
    }

    private static byte[] toPdf(List<String> lines) throws ServiceException {
        try (PDDocument pdf = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // Stays null until the first line, so the loop opens the first page itself.
            PDPageContentStream stream = null;
            float y = 0;
            for (String line : lines) {
                // Helvetica shows only WinAnsi characters; long lines are cut into several.
                String text = line.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
                // A do-while, so an empty line still prints once and gives a blank row; a
                // 230-character line prints as 100, 100 and 30 characters.
                do {
                    // Starting at 790 and dropping 14 per row, a page takes 53 rows before y falls
                    // to 48 and a new page is started.
                    if (stream == null || y < 50) {
                        if (stream != null) {
                            stream.endText();
                            stream.close();
                        }
                        PDPage page = new PDPage(PDRectangle.A4);
                        pdf.addPage(page);
                        stream = new PDPageContentStream(pdf, page);
                        stream.beginText();
                        stream.setFont(font, 10);
                        stream.setLeading(14);
                        // The text starts 50 points from the left and 790 points from the bottom
                        // of the 842-point-high A4 page.
                        stream.newLineAtOffset(50, 790);
                        y = 790;
                    }
                    stream.showText(text.substring(0, Math.min(LINE_LENGTH, text.length())));
                    stream.newLine();
                    y -= 14;
                    text = text.length() > LINE_LENGTH ? text.substring(LINE_LENGTH) : "";
                } while (!text.isEmpty());
            }
            // Earlier pages are closed when the next one starts; only the last page's text and
            // stream are still open here and must be closed before saving.
            stream.endText();
            stream.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The document is written to memory before try-with-resources closes it.
            pdf.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Font and page errors from PDFBox surface as a ServiceException, like the data errors
            // of build.
            throw new ServiceException("Cannot write the workflow protocol PDF", e);
        }
    }
}
