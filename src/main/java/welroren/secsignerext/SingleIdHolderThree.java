package welroren.secsignerext;

/**
 * Holds a single identifier.
 */
public class SingleIdHolderThree extends StepHolder {
    /**
     * Set only by the constructor. The class has no setter.
     */
    private Long id;

    public SingleIdHolderThree(Long id) {
        this.id = id;
    }
}
