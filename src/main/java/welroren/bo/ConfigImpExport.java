package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A class to import and export a configuration
 * Mapping between configuration input parameter and database
 * <pre>
 *    DateCreated   
 *    Imported      
 *    Export        
 *    Json     
 *    OrgId      
 * </pre>
 *
 */
public class ConfigImpExport extends BusinessObject {

    private static final long serialVersionUID = 20210712002L;

    //@formatter:off
    private static final String[] attributeNames = {
        "dateCreated",
        "imported",
        "export",
        "json",
        "orgId",
    };
    //@formatter:on

    private Boolean imported=Boolean.FALSE;
    /**
     * A new entry starts as an export that is not imported.
     */
    private Boolean export=Boolean.TRUE;
    private byte[] json;
    private Long orgId;

    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Marks the entry as imported by setting export to the opposite value.
     * @param imported
     */
    public void setImported(Boolean imported) {
        // Both imported and export change. A null argument throws
        // NullPointerException when it is unboxed for the negation.
        this.imported = imported;
        this.setExport(!imported);
    }

    public void setExport(Boolean export) {
        this.export = export;
    }

    public byte[] getJson() {
        return json;
    }

    public void setJson(byte[] json) {
        this.json = json;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
