/*
 * A status catalog entry for forms that carries only a description attribute and returns false
 * from isSimpleIdentifiable.
 */
package welroren.workflow.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.StatusCatalog;

public class FormStatus extends BusinessObject implements StatusCatalog.StatusType {

    private static final long serialVersionUID = 20221230001L;


    /**
     * description has no field declared in this class.
     */
    private static final String[] attributeNames = 
        { "description" };


    @Override
    public String[] defAttributes() {
        return attributeNames;
    }



    @Override
    public boolean isSimpleIdentifiable() {
            return false;
    }
}
