package welroren.secsignerext;

/**
 * The default extension.
 */
@ExternalService(
        applicationType = ApplicationType.IDSERVER,
        forseInterface = false,
        scope = ServiceScope.REQUEST)
public class DefaultExtension implements ExtensionMarker {
}
