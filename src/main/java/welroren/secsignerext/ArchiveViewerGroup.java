/*
 * Defines the archive viewer group, which is granted only the view-portfolio-archive operation,
 * one the user and maintainer groups do not list.
 */
package welroren.secsignerext;

public class ArchiveViewerGroup extends AbstractAccountSignatureGroup {

    public ArchiveViewerGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_VIEWER, "50012614", "50012615",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive");
    }
}
