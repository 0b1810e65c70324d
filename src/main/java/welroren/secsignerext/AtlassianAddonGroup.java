/*
 * Declares one addon group whose enablement and pin both come from two feature flags read from the
 * request context.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class AtlassianAddonGroup extends AddonGroup {

    public AtlassianAddonGroup() {
        super(DefaultUserGroupName.ADDON_GROUP_ATLASSIAN, "50012601", "50012602");
    }

    @Override
    protected List<Pin> createPins(RequestContext context) {
        // A single pin with a fixed external account name and password is built only when this
        // addon flag is on and the all-addons flag is off, so both flags on gives an empty list.
        if (context.getFeatures().isAtlassianAddonsEnabled() && !context.getFeatures().isAllAddonsEnabled()) {
            Pin pin = new Pin();
            pin.setExtAccountName("ATLASSIAN_ADDONS");
            pin.setPassword("ATLASSIAN_ADDONS_PASSWORD_PLACEHOLDER");
            return CollectionUtils.asList(pin);
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean isEnabled(RequestContext context) {
        // The group is enabled if either flag is set, so with only all-addons on, the group is
        // enabled but createPins returns nothing.
        return context.getFeatures().isAtlassianAddonsEnabled() || context.getFeatures().isAllAddonsEnabled();
    }
}
