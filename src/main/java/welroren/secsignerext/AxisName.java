package welroren.secsignerext;

/**
 * The axis name of a location step, e.g. "self" or "parent".
 */
public class AxisName extends CompositeExpr {

    public AxisName(String name) {
        addStep(new XPathToken(name));
    }
}
