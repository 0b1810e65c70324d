/*
 * Enumerates the comparison operators "=" and "!=", each paired with an integer pattern code, and
 * resolves an operator from its symbol text.
 */
package welroren.secsignerext;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public enum  ComparisonOperator {
    EQUALS("=", 0),
    NOT_EQUALS("!=", 11);

    private final String symbol;
    private final Integer qbePattern;

    /**
     * Package-private set holding both constants.
     */
    static final Set<ComparisonOperator> SUPPORTED = EnumSet.of(EQUALS, NOT_EQUALS);

    /**
     * Rejects null for both values, so getQbePattern can always unbox qbePattern.
     */
    ComparisonOperator(@NotNull final String symbol, @NotNull final Integer qbePattern) {
        Objects.requireNonNull(symbol, "Operator symbol cannot be null.");
        Objects.requireNonNull(qbePattern, "QBEPattern symbol cannot be null.");
        this.symbol = symbol;
        this.qbePattern = qbePattern;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Compares case-sensitively against each constant's symbol in declaration order. "!=" yields
     * NOT_EQUALS, a null argument throws NullPointerException, and any unmatched string such as
     * "<>" throws IllegalArgumentException.
     */
    public static ComparisonOperator fromSymbol(@NotNull final String symbol) {
        Objects.requireNonNull(symbol, "Operator symbol cannot be null.");

        for (ComparisonOperator op : values()) {
            if (op.symbol.equals(symbol)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unsupported operator: " + symbol);
    }

    public int getQbePattern() {
        return this.qbePattern;
    }
}
