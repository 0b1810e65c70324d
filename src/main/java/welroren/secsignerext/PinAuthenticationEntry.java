/*
 * Stores a reduced copy of a user id: its id and org id, plus the org id and external account name
 * of its PIN. Copies are made on the way in and on the way out, so callers cannot change the
 * stored entry.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/**
 * Value object holding a very basic subset of a {@link UserId} found in the cache.
 */
public class PinAuthenticationEntry {

    private UserId userId;

    /**
     * This is set when the entry is created and is never changed afterwards.
     */
    private Date createdAt = new Date();

    public PinAuthenticationEntry(UserId userId) {
        this.userId = copyUserId(userId);
    }

    private final UserId copyUserId(UserId id) {
        // A null id throws a NullPointerException.
        UserId userNew = new UserId();
        userNew.setId(id.getId());
        userNew.setOrgId(id.getOrgId());
        Pin pin = id.getPin();
        userNew.setPin(copyPin(pin));
        return userNew;
    }

    private final Pin copyPin(Pin pin) {
        if (pin == null)
            return null;
        Pin pinNew = new Pin();
        pinNew.setOrgId(pin.getOrgId());
        pinNew.setExtAccountName(pin.getExtAccountName());
        return pinNew;
    }

    public UserId getUserId() {
        return copyUserId(userId);
    }

    public Long getId() {
        return userId.getId();
    }
}
