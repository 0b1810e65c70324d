package welroren.secsignerext;

/**
 * Services used by SignaturePortal permalink starters.
 */
@TypeMarker
public class PermalinkStarterGroup extends SignaturePortalGroup {

    public PermalinkStarterGroup () {
        // Unlike the other groups, this one passes null for both the pin id and the date id.
        super(DefaultUserGroupName.SIGNATURE_GROUP_PERMALINK_STARTER, // id + name
              null, // pin id
              null, // date id
              "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
              "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus");
    }
}
