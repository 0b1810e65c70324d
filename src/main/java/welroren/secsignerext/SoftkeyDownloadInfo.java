/*
 * Holds the data for one soft key download: owner username, soft key id, ticket and organization
 * id. There are no setters, so values stay as checked at construction, and SoftkeyDownloadSession
 * reads them through the getters.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SoftkeyDownloadInfo {

    @NotNull private String ownerUsername;
    @NotNull private Long softkeyId;
    @NotNull private String ticket;
    @NotNull private Long orgId;

    /**
     * Epoch milliseconds taken when the object is built.
     */
    private long createdAt = System.currentTimeMillis();

    public SoftkeyDownloadInfo(
        @NotNull String ownerUsername,
        @NotNull Long softkeyId,
        @NotNull String ticket,
        @NotNull  Long orgId
    ) {
        // Objects.requireNonNull makes a null argument throw NullPointerException with this
        // message, because the NotNull annotations enforce nothing at run time.
        this.ownerUsername = Objects.requireNonNull(
            ownerUsername, "ownerUsername to construct a SoftkeyDownloadSession is null."
        );
        this.softkeyId = Objects.requireNonNull(
                softkeyId, "softkeyId to construct a SoftkeyDownloadSession is null."
        );
        this.ticket = Objects.requireNonNull(
                ticket, "ticket to construct a SoftkeyDownloadSession is null."
        );
        this.orgId = Objects.requireNonNull(
                orgId, "orgId to construct a SoftkeyDownloadSession is null."
        );
    }

    public @NotNull String getOwnerUsername() {
        return ownerUsername;
    }

    public @NotNull Long getSoftkeyId() {
        return softkeyId;
    }

    public @NotNull String getTicket() {
        return ticket;
    }

    public @NotNull Long getOrgId() {
        return orgId;
    }
}
