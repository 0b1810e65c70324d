/*
 * Defines an add-on user group that is enabled when either ADFS feature flag is set, and gives it
 * one fixed PIN only when ADFS is used with a PIN.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class AdfsAddon extends AddonGroup {

    public AdfsAddon() {
        super(DefaultUserGroupName.ADDON_GROUP_ADFS,"90002067","90002067");
    }

    @Override
    protected List<Pin> createPins(RequestContext ctx) {
        // When ADFS-without-PIN is set, isEnabled still returns true, but the group gets no PINs.
        if(!ctx.getFeatures().isAdfsEnabled() || ctx.getFeatures().isAdfsWithoutPin()) {
            return Collections.emptyList();
        }
        Pin pin = new Pin();
        pin.setExtAccountName("ADFS_ADDON");
        pin.setPassword("<ADFS_ADDON_PASSWORD>");
        return CollectionUtils.asList(pin);
    }

    @Override
    protected boolean isEnabled(RequestContext ctx) {
        return ctx.getFeatures().isAdfsEnabled() || ctx.getFeatures().isAdfsWithoutPin();
    }

}
