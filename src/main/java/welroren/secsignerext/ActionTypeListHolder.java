package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * A cached list of the action type IDs of a portfolio step.
 */
public class ActionTypeListHolder extends ArrayList<Long> {

    private static final long serialVersionUID = 1L;

    private ActionTypeListHolder(List<Long> typeIds) {
        super(typeIds);
    }

    public static ActionTypeListHolder wrap(List<Long> typeIds) {
        return new ActionTypeListHolder(typeIds);
    }
}
