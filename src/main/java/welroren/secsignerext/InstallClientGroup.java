/*
 * Declares the install-client group, granted the server connection operation, whose enablement and
 * single pin both depend on one install-client feature flag.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class InstallClientGroup extends DefaultUserGroup {

    public InstallClientGroup() {
        super(DefaultUserGroupName.GROUP_INSTALL_CLIENT, "50012706", "50012707",
                "welroren.secsignid.rest.v1.ServerConnection");
    }

    @Override
    protected List<Pin> createPins(RequestContext context) {
        // When the flag is on, exactly one pin with a fixed external account name and password is
        // returned; otherwise an empty list.
        if (context.getFeatures().isInstallClientEnabled()) {
            Pin pin = new Pin();
            pin.setExtAccountName("INSTALL_CLIENT");
            pin.setPassword("INSTALL_CLIENT_PASSWORD_PLACEHOLDER");
            return CollectionUtils.asList(pin);
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean isEnabled(RequestContext context) {
        // This is the same flag as in createPins, so an enabled group always has its pin and a
        // disabled one never does.
        return context.getFeatures().isInstallClientEnabled();
    }
}
