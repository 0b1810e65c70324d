package welroren.secsignerext;

public class PrefixExpr extends CompositeExpr {
    /**
     * The first step must be an XPathToken, otherwise the cast throws ClassCastException.
     */
    public String getText() {
        return ((XPathToken)this.getStep(0)).getText();
      }
}
