/*
 * Holds a single named entry whose only listed column is Name, read through the inherited getName.
 * validate passes that name to checkRequiredLength with a limit of 255.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class ReceiverType extends BusinessObject {
    private static final long serialVersionUID = 20250708001L;

    private static final String[] attributeNames = {
        "Name"
    };

    @Override
    public void validate() throws MaxLengthException {
        checkRequiredLength("Name", getName(), 255);
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
