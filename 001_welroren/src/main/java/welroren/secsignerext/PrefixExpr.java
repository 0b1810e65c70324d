package welroren.secsignerext;

public class PrefixExpr extends CompositeExpr {
    /**
     * The first step must be a Token, otherwise the cast throws ClassCastException.
     */
    public String getText() {
        return ((Token)this.getStep(0)).getText();
      }
}
