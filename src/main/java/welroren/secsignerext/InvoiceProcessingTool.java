/*
 * Defines a tool named processInvoice that turns the first uploaded file into an expense workflow
 * and answers with a link to it or with an error text. The handler looks up the signing user and
 * registers stub services and a session context in ServiceLocator. It then picks a default
 * document-class template for the organisation and creates a portfolio. Into that portfolio it
 * adds a workflow document built from the template and a copy of the invoice, links the two and
 * returns the workflow editor URL. Every outcome is a plain string, and errors are worded as
 * instructions for whoever passes them on to the user.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Tool to start own-receipt workflow.
 */
public class InvoiceProcessingTool implements ToolDefinition {

    @Override
    public String getName() {
        return "processInvoice";
    }

    /**
     * The text states when the tool applies and when it does not, and says that the returned URL
     * must be passed on unchanged.
     */
    @Override
    public String getDescription() {
        return "Use this tool only when the user explicitly requests to submit an invoice or receipt "
                + "as an own expense for reimbursement within the company. This includes situations where "
                + "the user purchased something privately on behalf of the company (e.g., tea, office supplies, "
                + "small equipment) and now wants to hand in the invoice for refund.\n\n"

                + "The tool should be used when the user uploads an invoice or receipt and indicates they want to "
                + "start an own-receipt workflow or expense reimbursement process. If the user provides an invoice file "
                + "without context, only use this tool if the user also states an intention to submit it for reimbursement.\n\n"

                + "When successful, this tool returns a URL pointing to the workflow for submitting the expense "
                + "within the signature portal. Always return this URL exactly as provided. "

                + "If an error occurs, clearly inform the user about the problem and suggest alternative next steps, "
                + "such as contacting the accounting department.\n\n"

                + "Examples of appropriate user requests:\n\n"

                + "\"Please create an own receipt workflow with this invoice.\"\n"
                + "\"I want to hand in this invoice for reimbursement.\"\n"
                + "\"I bought tea for the office and want to get the money back.\"\n"
                + "\"Can you process this receipt as an own expense?\"\n"
                + "\"Please submit this receipt for me.\" "
                + "(if a file is attached)\n\n"

                + "Examples where this tool should NOT be used:\n\n"
                + "• The user asks general questions about expenses or accounting.\n"
                + "• The user uploads an invoice but does not request reimbursement.\n"
                + "• The user asks about unrelated topics (IT, HR, general support, etc.).";
    }

    /**
     * No parameters are declared; the handler takes the user, the organisation and the uploaded
     * files from the ToolContext.
     */
    @Override
    public List<SessionInfo> getParameters() {
        return Collections.emptyList();
    }

    /**
     * Creates the handler for this tool.
     * @return Function converting ToolContext to String response
     */
    @Override
    public Function<ToolContext, String> getFunction() {
        // Each call of the returned function runs the whole flow. Only RestException and
        // SQLException are caught, so any other exception leaves the function.
        return context -> {
            validateContext(context);
            /* First check if user actually uploaded anything which could be a viable invoice. */
            if (CollectionUtils.isEmpty(context.getUploadedFiles())) {
                return "Error: No viable invoice was uploaded - Instruct the user to please upload a valid document.";
            }
            // Only the first upload is used and any further files are ignored. The cast sits
            // before the try, so an element that is not HttpContent throws instead of producing an
            // error string.
            final HttpContent invoice = (HttpContent) context.getUploadedFiles().get(0);
            try {
                // Resolves the context's user id to a SecSignID, using a Connection taken from
                // ServiceLocator. Its user name feeds the session context registered below.
                final SecSignID signingUser = DaoFactory.getDao(PasswordService.class)
                        .findByUserId(context.getUserId(), ServiceLocator.getInstance().getService(Connection.class));

                // These registrations run on every handler call and before any template, portfolio
                // or document service is fetched. Each one puts an empty anonymous implementation
                // into the shared ServiceLocator instance.
                ServiceLocator.getInstance().register(SecSignIdUseProvider.class, new SecSignIdUseProvider() {});
                ServiceLocator.getInstance().register(ClientInfo.class, new ClientInfo() {});
                ServiceLocator.getInstance().register(ExtLdapDirProvider.class, new ExtLdapDirProvider() {});
                // The session context reports the tool call's organisation and user. It gives the
                // signing user's name as both user name and login identifier, with an empty
                // session id and session type 0.
                ServiceLocator.getInstance().register(SessionContext.class, new SessionContext() {
                    @NotNull
                    @Override
                    public String getSessionId() {
                        return "";
                    }

                    @NotNull
                    @Override
                    public Long getOrgId() {
                        return context.getOrgId();
                    }

                    @Override
                    public Long getUserId() {
                        return context.getUserId();
                    }

                    @Nullable
                    @Override
                    public String getUserName() {
                        return signingUser.getUserName();
                    }

                    @Override
                    public String getLoginIdentifier() {
                        return signingUser.getUserName();
                    }

                    @Override
                    public int getSessionType() {
                        return 0;
                    }
                });
                final List<DocClassTemplate> docClassTemplates = ServiceLocator.getInstance().getService(DocClassTemplateService.class).listDefaultTemplates(context.getOrgId());
                // An empty template list ends the call with a setup message rather than an
                // exception.
                if (CollectionUtils.isEmpty(docClassTemplates)) {
                    return "Error: No viable template exists for automatic processing of invoices and bills. Instruct the user to please set up a template or inform an administrator.";
                }
                final DocClassTemplate docClassTemplate = selectTemplate(docClassTemplates);
                // The portfolio is created first because both document calls need its id. The link
                // step needs the results of both document calls.
                final WorkflPortfolio workflPortfolio = createPortfolio(context);
                final WorkflDocument workflDocument = createWorkflowDocument(context, docClassTemplate, workflPortfolio);
                final HttpContent portfolioInvoice = copyInvoiceToPortfolio(context, invoice, workflPortfolio);
                ServiceLocator.getInstance().getService(DocumentLinker.class).attach(portfolioInvoice, workflDocument);
                // The URL opens the workflow editor, with the new portfolio id as the pid query
                // value.
                return buildWorkflowUrl(context, workflPortfolio);
            } catch (final RestException | SQLException e) {
                // The stack trace is logged and control falls through to the generic error string
                // below.
                Logger.logStackTrace(e);
            }
            return "Error: An unknown error occurred. Please inform the administrator.";
        };
    }

    /* Build the workflow editor URL for the given portfolio. */
    private static String buildWorkflowUrl(final ToolContext context, final WorkflPortfolio workflPortfolio) {
        // Segments are appended in order under the organisation's base URL, so portfolio 42 gives
        // rest/signatureportal/v1/ui/WorkflowEditor with query pid=42.
        return UrlBuilder.forOrg(context.getOrgId()).appendPath("rest").appendPath("signatureportal").appendPath("v1").appendPath("ui").appendPath("WorkflowEditor")
                .setQuery("pid=" + workflPortfolio.getId()).build();
    }

    /**
     * Returns the first template. A one-element list takes the early branch, and longer lists take
     * the stream's first element. An empty list raises RestException.
     */
    @NotNull
    private static DocClassTemplate selectTemplate(@NotNull final List<DocClassTemplate> docClassTemplates) throws RestException {
        if (CollectionUtils.isEmpty(docClassTemplates)) {
            throw new RestException("Error during fetching of template information to fill invoice: No usable template has been found");
        }
        if (docClassTemplates.size() == 1) {
            return docClassTemplates.get(0);
        }

        return docClassTemplates.stream().findFirst().get();
    }

    /**
     * Wraps the uploaded bytes and file name in a new HttpContent and stores it as a portfolio
     * document. It returns that wrapper, not the service result, and the caller attaches it to the
     * template document.
     */
    @NotNull
    private static HttpContent copyInvoiceToPortfolio(final ToolContext context, final HttpContent invoice, final WorkflPortfolio workflPortfolio) throws RestException {
        final HttpContent portfolioInvoice = new HttpContent(invoice.getData(), invoice.getName());
        ServiceLocator.getInstance().getService(WorkflowDocumentService.class).createPortfolioWorkflowDocument(portfolioInvoice, context.getOrgId(), workflPortfolio.getId());
        return portfolioInvoice;
    }

    /**
     * Builds a portfolio workflow document from the template's stored bytes and document name. The
     * returned WorkflDocument is the one the invoice copy is attached to.
     */
    private static WorkflDocument createWorkflowDocument(final ToolContext context, final DocClassTemplate docClassTemplate, final WorkflPortfolio workflPortfolio) throws RestException {
        final HttpContent portfolioDocument = new HttpContent(docClassTemplate.getDocument(), docClassTemplate.getDocumentName());
        return ServiceLocator.getInstance().getService(WorkflowDocumentService.class).createPortfolioWorkflowDocument(portfolioDocument, context.getOrgId(), workflPortfolio.getId());
    }

    /**
     * Names the portfolio after the current date and time in English long style, formatted in the
     * JVM default time zone. The portfolio belongs to the context's user and organisation.
     */
    private static WorkflPortfolio createPortfolio(final ToolContext context) throws RestException {
        final Date now = new Date();
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale("en"));
        return ServiceLocator.getInstance().getService(PortfolioService.class).createPortfolio(df.format(now), context.getUserId(), context.getOrgId());
    }

}
