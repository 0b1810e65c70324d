package welroren.secsignerext;

/**
 * Holds a single identifier.
 */
public class SingleIdHolderTwo extends StepHolder {
    /**
     * Set only by the constructor. The class has no setter.
     */
    private Long id;

    public SingleIdHolderTwo(Long id) {
        this.id = id;
    }
}
