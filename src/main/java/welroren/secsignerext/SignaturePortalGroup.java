/*
 * Serves as the base for signature portal groups, which are enabled by the signature portal
 * feature flag unless a subclass overrides it. It also finds, from a fixed list of signature
 * groups, the first one holding a given process right.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;

public abstract class SignaturePortalGroup extends DefaultUserGroup {

    /**
     * Each call builds new group instances, so no state is shared between lookups. List order sets
     * priority when several groups hold the same right.
     */
    private static Collection<SignaturePortalGroup> createGroups() {
        return Arrays.asList(
                new RemoteAdvancedSignatureGroup(),
                new RemoteQualifiedSignatureGroup(),
                new RemoteDigitalSealSignatureGroup(),
                new LocalSimpleSignatureGroup(),
                new LocalAdvancedSignatureGroup(),
                new LocalQualifiedSignatureGroup(),
                new LocalDigitalSealSignatureGroup(),
                new BulkSignatureGroup(),
                new TimestampSignatureGroup(),
                new SignatureVerificationGroup(),
                new GeneralSignatureGroup(),
                new SecSignerUsageGroup());
    }

    // returns the first signature group granting the given process right, or null if none does
    public static SignaturePortalGroup findGroupFor(String processRight) {
        for (SignaturePortalGroup group : createGroups()) {
            // Matching is exact string containment on the inherited dataProcessRights. For
            // example, the bulk signature right returns a new BulkSignatureGroup unless a group
            // listed earlier also holds it.
            if (group.dataProcessRights.contains(processRight)) {
                return group;
            }
        }
        // Null is returned for any right none of the twelve listed groups holds, including rights
        // held only by groups outside this list.
        return null;
    }

    /**
     * The constructor is package-private, so subclasses must live in this package. Arguments pass
     * straight through to DefaultUserGroup.
     */
    SignaturePortalGroup(DefaultUserGroupName groupName, String internalGroupID,
                         String internalRootGroupID, String... processRights) {
        super(groupName, internalGroupID, internalRootGroupID, processRights);
    }

    /**
     * Subclasses inherit this check unless they override it, as the automatic signature position
     * group does.
     */
    @Override
    protected boolean isEnabled(RequestContext context) {
        return context.getFeatures().isSignaturePortalEnabled();
    }

}
