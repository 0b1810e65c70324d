/*
 * Defines a tool with no parameters whose function answers a query from the portal manual. The
 * returned function validates the context, looks up the user's ID record and registers four
 * services in the ServiceLocator instance. It then asks DocumentProcessingService to build a
 * prompt from the query and returns that prompt when it is non-empty. Otherwise it returns a fixed
 * NO_MATCH text. Each call registers new instances into the same locator that the other services
 * are fetched from.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public class SignaturePortalManualTool implements ToolDefinition
{
    public SignaturePortalManualTool()
    {
    }

    @Override
    public String getName()
    {
        return "querySignaturePortalManualTool";
    }

    @Override
    public String getDescription()
    {
        // The description is written for a language model that decides whether to call the tool.
        // It spells out when to use the tool and when not to, with sample queries.
        return """
               Use this tool to look up authoritative information in the Signature Portal Manual.

               WHEN TO USE:
               - Use this tool whenever the user asks about specific features, configuration options, workflows, error messages, permissions, or administrative tasks of the Signature Portal.
               - Use it when the user needs factual, detailed, or technical information that is documented in the Signature Portal Manual.

               WHEN NOT TO USE:
               - Do NOT use this tool for general conversational questions or content unrelated to the Signature Portal.
               - Do NOT use it for questions requiring opinions, summaries, or instructions beyond what is documented.

               TYPICAL QUERIES:
               - "How do I configure X in the Signature Portal?"
               - "What does error Y mean?"
               - "Where can I manage users or organisations?"
               - "How does feature Z work?"

               The manual contains precise instructions for usage, configuration, troubleshooting, and administrative management of the Signature Portal.""";
    }

    @Override
    public List<SessionInfo> getParameters()
    {
        // No parameters are declared, because the question arrives through ToolContext.getQuery
        // instead.
        return Collections.emptyList();
    }

    @Override
    public Function<ToolContext, String> getFunction()
    {
        return context -> {
            validateContext( context );

            // Create a headless session with a user context
            try
            {
                // Finds the user's ID record by the context's user ID, using the Connection
                // fetched from the locator. This record later supplies both the login identifier
                // and the user name of the session.
                SecSignID secSignId = DaoFactory.getDao( PasswordService.class ).findByUserId( context.getUserId(),
                                                                                               ServiceLocator.getInstance().getService(
                                                                                                                                 java.sql.Connection.class ) );
                // An anonymous class with an empty body compiles only if the interface has no
                // abstract methods. These three registrations therefore rely only on default
                // methods.
                ServiceLocator.getInstance().register( SecSignIdUseProvider.class, new SecSignIdUseProvider()
                {
                } );
                ServiceLocator.getInstance().register( ClientInfo.class, new ClientInfo()
                {
                } );
                ServiceLocator.getInstance().register( ExtLdapDirProvider.class, new ExtLdapDirProvider()
                {
                } );
                // Registers a headless session with an empty session ID and session type 0. Its
                // org and user IDs come from the tool context, and its login identifier and user
                // name both come from the looked-up record.
                ServiceLocator.getInstance().register( SessionContext.class, new SessionContext()
                {
                    @Override
                    @NotNull
                    public String getSessionId()
                    {
                        return "";
                    }


                    @Override
                    @NotNull
                    public Long getOrgId()
                    {
                        return context.getOrgId();
                    }


                    @Override
                    public Long getUserId()
                    {
                        return context.getUserId();
                    }


                    @Override
                    @Nullable
                    public String getLoginIdentifier()
                    {
                        return secSignId.getUserName();
                    }


                    @Override
                    public String getUserName()
                    {
                        return secSignId.getUserName();
                    }


                    @Override
                    public int getSessionType()
                    {
                        return 0;
                    }
                } );
                // Runs only after all four registrations. A null or empty result falls through to
                // the no-match text below.
                String result = ServiceLocator.getInstance().getService( DocumentProcessingService.class ).buildPrompt( context.getQuery() );
                if( !StringUtil.isNullOrEmpty( result ) )
                    return result;
            }
            catch( RestException | SQLException e )
            {
                // Checked REST and SQL failures are wrapped in LlmRuntimeException because
                // Function.apply cannot throw checked exceptions. Other runtime exceptions pass
                // through unwrapped.
                throw new LlmRuntimeException( e );
            }

            // Returned instead of an empty answer, so the model is told outright not to invent
            // content.
            return "NO_MATCH_IN_MANUAL: The Signature Portal Manual contains no information relevant to this question. "
                   + "Do not infer or create content. Tell the user that the requested information is not documented "
                   + "and recommend contacting Examplesoft Support for further assistance.";
        };
    }
}
