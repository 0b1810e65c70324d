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
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Tool that starts a signature workflow with the documents the user uploaded to the chat: a new portfolio of the
 * user holds them, and the answer is the URL of the workflow editor, where the user adds the signers and starts it.
 */
public class DigitalSignatureTool implements ToolDefinition {

    @Override
    public String getName() {
        return "startSignatureWorkflow";
    }

    @Override
    public String getDescription() {
        return "Use this tool when the user uploads one or more documents and asks to sign them digitally or to have "
                + "them signed by others. It creates a signature workflow in the signature portal that holds the uploaded "
                + "documents and returns the URL of the workflow editor, where the user chooses the signers and starts the "
                + "workflow. Always return this URL exactly as provided. Do not use this tool without uploaded documents "
                + "or for general questions about signatures.";
    }

    @Override
    public List<SessionInfo> getParameters() {
        return Collections.emptyList();
    }

    @Override
    public Function<ToolContext, String> getFunction() {
        return context -> startWorkflow(context, "Signature");
    }

    /**
     * Creates a portfolio of the context's user named by the title and the time, with the uploaded files as its
     * documents, and returns the URL of its workflow editor, or an error text for the LLM.
     */
    protected String startWorkflow(ToolContext context, String title) {
        validateContext(context);
        if (CollectionUtils.isEmpty(context.getUploadedFiles())) {
            return "Error: No document was uploaded - Instruct the user to please upload the documents.";
        }
        try {
            registerSession(context);
            String name = title + " " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH).format(new Date());
            WorkflPortfolio portfolio = ServiceLocator.getInstance().getService(PortfolioService.class)
                    .createPortfolio(name, context.getUserId(), context.getOrgId());
            WorkflowDocumentService documents = ServiceLocator.getInstance().getService(WorkflowDocumentService.class);
            for (Attachment file : context.getUploadedFiles()) {
                documents.createPortfolioWorkflowDocument(file, context.getOrgId(), portfolio.getId());
            }
            return UrlBuilder.forOrg(context.getOrgId()).appendPath("rest").appendPath("signatureportal").appendPath("v1")
                    .appendPath("ui").appendPath("WorkflowEditor").setQuery("pid=" + portfolio.getId()).build();
        } catch (RestException | SQLException e) {
            Logger.logStackTrace(e);
            return "Error: The workflow could not be created (" + e.getMessage() + "). Please inform the administrator.";
        }
    }

    /**
     * Registers a session of the context's user without a browser, as the portal services expect one.
     */
    private static void registerSession(ToolContext context) throws RestException, SQLException {
        SecSignID user = DaoFactory.getDao(PasswordService.class).findByUserId(context.getUserId(),
                ServiceLocator.getInstance().getService(Connection.class));
        ServiceLocator.getInstance().register(SecSignIdUseProvider.class, new SecSignIdUseProvider() {});
        ServiceLocator.getInstance().register(ClientInfo.class, new ClientInfo() {});
        ServiceLocator.getInstance().register(ExtLdapDirProvider.class, new ExtLdapDirProvider() {});
        ServiceLocator.getInstance().register(SignFeatureFlags.class, new SignFeatureFlags() {});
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
            public String getLoginIdentifier() {
                return user.getUserName();
            }

            @Override
            public String getUserName() {
                return user.getUserName();
            }

            @Override
            public int getSessionType() {
                return 0;
            }
        });
    }
}
