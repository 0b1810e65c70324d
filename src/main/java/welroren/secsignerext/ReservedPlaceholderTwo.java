package welroren.secsignerext;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class ReservedPlaceholderTwo {

    // Empty class

}
