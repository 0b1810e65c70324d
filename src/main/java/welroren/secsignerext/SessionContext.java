package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user session a request-scoped service works for: its organisation, user and session type.
 * Registered in the ServiceLocator per request (the server session, or a stand-in for schedules
 * and tools).
 */
public interface SessionContext {

    @NotNull
    String getSessionId();

    @NotNull
    Long getOrgId();

    Long getUserId();

    @Nullable
    String getLoginIdentifier();

    String getUserName();

    int getSessionType();

    default boolean isActive() {
        return true;
    }

    default int getSessionHash() {
        return Objects.hash(getOrgId(), getSessionId());
    }

    @Nullable
    default InetAddress getClientAddress() {
        return null;
    }

    @Nullable
    default String getLanguage() {
        return null;
    }

    default boolean isCacheEnabled() {
        return true;
    }

    /**
     * Whether mail can reach the user's organisation through its SMTP inbox, i.e. its inbox
     * configuration names the host of the inbox mail server (the settings as last saved, else as
     * stored). Workflow templates can then be started by mail sent to an inbox address.
     */
    default boolean isMailboxEnabled() {
        SmtpInboxTO config = RequestContext.current().getOrgContext(getOrgId()).getInboxConfig();
        if (config == null) {
            try {
                config = ServiceLocator.getInstance().getService(SmtpInboxConfigService.class).getInboxConfig(getOrgId());
            } catch (ServiceException | DaoException | RestException e) {
                Logger.logWarning("Cannot read the SMTP inbox configuration of org " + getOrgId() + ": " + e.getMessage());
                return false;
            }
        }
        return config.getHost() != null;
    }
}
