package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * Class to save the metadata of an archPortfolio
 */
public class ArchMetadata extends BusinessObject {
    /**
     * Changing this value stops earlier serialized instances from deserializing. There is no
     * validate override here, so this class itself requires none of its fields.
     */
    private static final long serialVersionUID = 20251029001L;

    //@formatter:off
    private static final String[] attributeNames = {
        "archPortfolioId",
        "orgid",
        "metadataTypeId",
        "metadataValue",
        "metaDataIndex",
        "dateCreated"
    };
    //@formatter:on

    private Long   archPortfolioId;
    private Long   orgId;
    private Long   metadataTypeId;
    private String metadataValue;
    private Long   metaDataIndex;
    private Date   dateCreated;

    public Long getOrgId() {
        return orgId;
    }

    public Long getMetaDataIndex() {
        return metaDataIndex;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }


    /**
     * @return the archPortfolioId
     */
    public Long getArchPortfolioId() {
        return archPortfolioId;
    }


    /**
     * @param archPortfolioId the archPortfolioId to set
     */
    public void setArchPortfolioId(Long archPortfolioId) {
        this.archPortfolioId = archPortfolioId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * @return the metadataValue
     */
    public String getMetadataValue() {
        return metadataValue;
    }

    /**
     * @param metadataValue the metadataValue to set
     */
    public void setMetadataValue(String metadataValue) {
        this.metadataValue = metadataValue;
    }


    /**
     * @return the metadataTypeId
     */
    public Long getMetadataTypeId() {
        return metadataTypeId;
    }


    /**
     * @param metadataTypeId the metadataTypeId to set
     */
    public void setMetadataTypeId(Long metadataTypeId) {
        this.metadataTypeId = metadataTypeId;
    }

    /**
     * @param metaDataIndex the metaDataIndex to set
     */
    public void setMetaDataIndex(Long metaDataIndex) {
        this.metaDataIndex = metaDataIndex;
    }


    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable() {
        // Marked simple-identifiable, like ArchFilter.
        return true;
    }



    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        // Returns the shared static array, not a copy, so callers must not modify it.
        return attributeNames;
    }

}
