package welroren.secsignerext;

/**
 * The default extension.
 */
@ServiceComponent(
        type = ApplicationType.IDSERVER,
        async = false,
        scope = ServiceScope.REQUEST)
public class DefaultExtension implements ExtensionMarker {
}
