package welroren.secsignerext;

/**
 * Represents a function that accepts two String arguments and produces a String result.
 */
@FunctionalInterface
public interface StringBiFunction {

    /**
     * Applies this function to the given arguments.
     *
     * @return String the function result
     */
    String apply(String input1, String input2);
    
}
