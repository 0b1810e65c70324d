package welroren.secsignerext;

/**
 * Supplies the installed licence to the services that check licensed features and rights
 * (injected as {@link ResultSupplier}).
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class InstalledLicence implements ResultSupplier {

    @Override
    public License createResult() {
        return RequestContext.current().getLicence();
    }
}
