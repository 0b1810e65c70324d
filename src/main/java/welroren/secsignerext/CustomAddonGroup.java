/*
 * Declares another addon group whose enablement and pin follow its own addon flag together with
 * the all-addons flag.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class CustomAddonGroup extends AddonGroup {

    public CustomAddonGroup() {
        // The same string is passed for both identifier arguments.
        super(DefaultUserGroupName.ADDON_GROUP_CUSTOM, "52000087", "52000087");
    }

    @Override
    protected List<Pin> createPins(RequestContext context) {
        // A pin is returned only for this flag on and all-addons off; this flag off gives an empty
        // list whatever the all-addons flag is.
        if (context.getFeatures().isCustomAddonsEnabled() && !context.getFeatures().isAllAddonsEnabled()) {
            Pin pin = new Pin();
            pin.setExtAccountName("CUSTOM_ADDONS");
            pin.setPassword("CUSTOM_ADDONS_PASSWORD_PLACEHOLDER");
            return CollectionUtils.asList(pin);
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean isEnabled(RequestContext context) {
        // Either flag enables the group, so a group can be enabled without any pin of its own.
        return context.getFeatures().isCustomAddonsEnabled() || context.getFeatures().isAllAddonsEnabled();
    }
}
