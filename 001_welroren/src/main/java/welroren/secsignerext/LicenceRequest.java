package welroren.secsignerext;

/**
 * A request for the licence report ({@link UserIdManager#getLicenceInformation}); it carries no
 * parameters.
 */
public class LicenceRequest extends Entity {
    private static final long serialVersionUID = 20261217302L;

    private static final String[] attributeNames = {
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
