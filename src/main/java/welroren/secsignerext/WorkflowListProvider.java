/*
 * Defines a parameterless tool named getWorkflows whose function returns the current user's
 * workflow portfolios as a JSON list. When run, it loads the user's ID record and registers
 * placeholder providers plus a session context built from the tool context into the global
 * ServiceLocator. It then asks the portfolio service for a summary. Each summary entry becomes a
 * WorkflowItem holding the starter, portfolio name, translated state and step, start date and an
 * editor URL. Checked REST, SQL and service failures are rethrown as LlmRuntimeException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

public class WorkflowListProvider implements ToolDefinition
    {
    @Override
    public String getName()
        {
        return "getWorkflows"; //Function name
        }

    @Override
    public String getDescription()
        {
        return "Get all workflows that are currently active for the current user";
        }

    @Override
    public List<SessionInfo> getParameters()
        {
        return Collections.emptyList(); //List of parameters
        }

    @Override
    public Function<ToolContext, String> getFunction()
        {
        return context -> {
            // Runs before any lookup or registration below.
            validateContext(context);
            try
                {
                // The ID record is loaded on the connection held by ServiceLocator; the session
                // context below reads its user name.
                SecSignID secSignID = DaoFactory.getDao(PasswordService.class).findById(context.getUserId(), ServiceLocator.getInstance().getService(Connection.class));

                // Registered again on every call, each time with a new instance; these anonymous
                // bodies override nothing.
                ServiceLocator.getInstance().register(SecSignIdUseProvider.class, new SecSignIdUseProvider()
                    {
                    });

                ServiceLocator.getInstance().register(ClientInfo.class, new ClientInfo()
                    {
                    });
                ServiceLocator.getInstance().register(ExtLdapDirProvider.class, new ExtLdapDirProvider()
                    {
                    });
                // Exposes the tool context's org and user, the loaded record's user name as both
                // login identifier and user name, an empty session ID and session type 0.
                ServiceLocator.getInstance().register(SessionContext.class, new SessionContext()
                    {
                    @NotNull
                    @Override
                    public String getSessionId()
                        {
                        return "";
                        }

                    @NotNull
                    @Override
                    public Long getOrgId()
                        {
                        return context.getOrgId();
                        }

                    @Override
                    public Long getUserId()
                        {
                        return context.getUserId();
                        }

                    @Nullable
                    @Override
                    public String getLoginIdentifier()
                        {
                        return secSignID.getUserName();
                        }

                    @Override
                    public String getUserName()
                        {
                        return secSignID.getUserName();
                        }

                    @Override
                    public int getSessionType()
                        {
                        return 0;
                        }
                    });

                // Only the values of this map are used, each cast to a string-keyed map.
                Map<?, ?> longMapMap = ServiceLocator.getInstance().getService(PortfolioService.class).findPortfolioSummary(context.getUserId(), true, Collections.emptySet());
                // Each value becomes a WorkflowItem for the context's org. The items are turned
                // back into a list of maps, and that list is written as JSON.
                return JsonWriter.toJson(BaseTransferObject.toMapList(longMapMap.values().stream().map(o -> (Map<String, Object>)o).map(item -> new WorkflowItem(context.getOrgId(), item)).collect(Collectors.toList())));
                }
            catch (RestException | SQLException | ServiceException exc)
                {
                throw new LlmRuntimeException(exc);
                }
        };
        }

    /**
     * Read-only view of one portfolio summary entry; every field is filled once from the map in
     * the constructor.
     */
    private final static class WorkflowItem extends BaseTransferObject
        {
        private final String state;
        private final String portfolioName;
        private final String dateStarted;
        private final String stepName;
        private final String editorUrl;
        private final String startedBy;

        WorkflowItem(final Long orgid, final Map<String, Object> map)
            {
            // The starter name follows a precedence. startedbyname wins when present, else
            // startedbyusername if a startedby map exists, else createdbyusername if a createdby
            // map exists, else null. For example, an entry with a createdby map, createdbyusername
            // "u1" and no startedby gives "u1".
            String userName = null;
            final String createdbyusername = MapUtils.getValue(map, new String[]{"createdbyusername"});
            final String startedbyusername = MapUtils.getValue(map, new String[]{"startedbyusername"});
            final Map startedby = MapUtils.getValue(map, new String[]{"startedby"});
            final Map createdby = MapUtils.getValue(map, new String[]{"createdby"});
            if (startedby != null)
                {
                userName = startedbyusername;
                }
            else if (createdby != null)
                {
                userName = createdbyusername;
                }
            final String customname = MapUtils.getValue(map, new String[]{"startedbyname"});
            if (customname != null)
                {
                userName = customname;
                }
            this.startedBy = userName;
            this.portfolioName = MapUtils.getValue(map, new String[]{"portfolioname"});
            // The state text comes from the numeric portfoliostate and is always produced in
            // German ("de") for the org.
            this.state = WorkflowMessages.getSignatureTypeMessage(MapUtils.getInt(map, new String[]{"portfoliostate"}), "de", orgid);
            this.dateStarted = MapUtils.getValue(map, new String[]{"datestarted"});
            // The action type ID is read from the nested workflowstep map and mapped to its code.
            // The org theme then translates that code, again into German.
            final Long typeId = MapUtils.getLong(MapUtils.getValue(map, new String[]{"workflowstep"}), new String[]{"wflactiontypeid"});
            final String stepCode = WorkflActionTypeDao.getActionTypeCodeMap().get(typeId);
            this.stepName = OrgThemeService.getOrgTheme(orgid).translate(stepCode, "de");
            final Long portfolioId = MapUtils.getLong(map, new String[]{"portfolioid"});
            final Long wfId = MapUtils.getLong(map, new String[]{"workflpfstepid"});
            // The editor link is the org's rest path plus the signature editor route, with the
            // portfolio ID as pid and the workflow step ID as sid.
            this.editorUrl = UrlBuilder.forOrg(orgid).path("rest").path("signatureportal/v1/ui/SignatureEditor").param("pid", portfolioId).param("sid", wfId).build();
            }
        }
    }
