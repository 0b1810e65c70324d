package welroren.secsignerext;

import java.text.ParseException;

/**
 * Paths, steps and abbreviated steps.<br>
 * The notation of a XPath is based on node paths. Paths consist of nodetests in parent/child
 * relations.
 * A path is a sequence of selections from an initial sequence according to a criterion.
 * Paths can be abbreviated by leaving out the default axis and replacing some constructs by
 * shortcuts. A step that is created from the shortcut "." or ".."
 * is called abbreviated step.
 */
public class AbbreviatedStep  extends Step {
    /**
     * Creates a new abbreviated step.
     *
     * @param t the token defining the path leading to the abbreviated step (. or ..)
     * @throws ParseException if this step could not be created
     */
    public AbbreviatedStep(XPathToken t) throws ParseException {
        // "." becomes self::node(). Any other token text becomes parent::node(), so the caller
        // must pass only "." or "..".
        super(new NodeTest(new AxisName((t.getText().equals("."))?"self":"parent")),new LocationStep(new NodeTypeTest("node"),null),null);
    }

    /**
     * Returns the arity of this expression, an abbreviated step has arity 1.
     *
     * @return 1 (has exactly one argument)
     */
    @Override
    public int arity() {
        return 1;
    }
}
