/*
 * Records one table affected by a configuration import or export, linking the export's id to the
 * table name. Only setters are provided for the two values, and the row reports itself as neither
 * simple-identifiable nor identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * List of exported tables of a configuration export
 */
public class CnfgImpExpTables extends BusinessObject {

    private static final long serialVersionUID = 20210712001L;

    //@formatter:off
    private static final String[] attributeNames = {
        "configImpExportId",
        "affectedTable"
    };
    //@formatter:on

    private Long configImpExportId;
    /**
     * No length check applies, because validate is not overridden.
     */
    private String affectedTable;


    /** {@inheritDoc} */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return false;
    }


    @Override
    public boolean isIdentifiable() {
        return false;
    }

    public void setConfigImpExportId(Long configImpExportId) {
        this.configImpExportId = configImpExportId;
    }

    public void setAffectedTable(String affectedTable) {
        this.affectedTable = affectedTable;
    }

}
