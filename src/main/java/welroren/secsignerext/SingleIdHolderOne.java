package welroren.secsignerext;

/**
 * Holds a single identifier.
 */
public class SingleIdHolderOne extends StepHolder {
    /**
     * Set only by the constructor. The class has no setter.
     */
    private Long id;

    public SingleIdHolderOne(Long id) {
        this.id = id;
    }
}
