package welroren.secsignersigg;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

/**
 * A push notification that only informs the owner of a SecSign ID on one of its mobile devices;
 * it asks for no confirmation and is void after its expiry.
 */
public class InfoPushNotification {

    private final SecSignID secSignId;
    private final long mobileDeviceIndex;
    private final Date expiry;
    private final String text;

    public InfoPushNotification(SecSignID secSignId, long mobileDeviceIndex, Date expiry, String text) {
        this.secSignId = secSignId;
        this.mobileDeviceIndex = mobileDeviceIndex;
        this.expiry = expiry;
        this.text = text;
    }

    @Override
    public String toString() {
        return "info push for " + secSignId + " (mobDeviceIndex=" + mobileDeviceIndex + ", expires " + expiry + "): " + text;
    }
}
