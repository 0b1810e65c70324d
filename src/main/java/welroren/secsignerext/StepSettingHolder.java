package welroren.secsignerext;

/**
 * A change of a setting of a portfolio step (history task 36).
 */
public class StepSettingHolder extends StepHolder {
}
