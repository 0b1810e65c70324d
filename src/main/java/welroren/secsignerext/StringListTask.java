package welroren.secsignerext;

import java.util.List;

/**
 * The names of the users a step change set as the portfolio's managers or observers.
 */
public class StringListTask extends StepHolder {

    private final List<Object> names;

    public StringListTask(List<Object> names) {
        this.names = names;
    }

    public List<Object> getNames() {
        return names;
    }
}
