/*
 * Defines the archive maintainer group from its enum name, two fixed identifier strings and the
 * portfolio archive operations it is granted.
 */
package welroren.secsignerext;

public class ArchiveMaintainerGroup extends AbstractAccountSignatureGroup {

    public ArchiveMaintainerGroup() {
        // Maintainers can create archives like archive users, and can also read them, update their
        // processed status and make them available; viewing is not included.
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_MAINTAINER, "50012612", "50012613",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable");
    }


}
