/*
 * Defines the archive user group, which is granted only the create-portfolio-archive operation.
 */
package welroren.secsignerext;

public class ArchiveUserGroup extends AbstractAccountSignatureGroup {

    public ArchiveUserGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_USER, "50012610", "50012611",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive");
    }
}
