package welroren.secsignerext;

/**
 * A change of a property of a portfolio step (history task 35).
 */
public class StepPropertyHolder extends StepHolder {
}
