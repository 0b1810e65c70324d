/*
 * Names a document class type of an organisation, holding only the organisation id and the type
 * name, and returns true from isSimpleIdentifiable.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;

public class DocClassType extends BusinessObject {

    private static final long serialVersionUID = 20250828001L;

    /**
     * Both fields are listed, in the order they are declared.
     */
    private static final String[] attributeNames = { "organisationId", "typeName" };

    private Long organisationId;
    private String typeName;

    public DocClassType() {
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSimpleIdentifiable() {
        return true;
    }

    public Long getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(Long organisationId) {
        this.organisationId = organisationId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
