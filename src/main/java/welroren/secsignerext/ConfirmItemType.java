package welroren.secsignerext;

/**
 * The rights of the portal pages: the method name groups of ApiMethodNames under the name the
 * portal page handlers use.
 */
public interface ConfirmItemType {

    /** The rights of the portal configuration page. */
    String[] portalConfigMethods = ApiMethodNames.portalConfigMethods;
}
