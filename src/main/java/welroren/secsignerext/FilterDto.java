package welroren.secsignerext;

import java.util.Objects;

/**
 * Structure used as a way to map to-be-compared values with the relevant filter type
 * and comparison operator.
 * <p>
 * The value is stored as a string, but can be parsed to a typed value using the associated filter type.
 * The filter type determines the type of the value and how it should be compared.
 * The comparison operator specifies how the value should be compared with other values.
 * <p>
 * The {@link #setOperator(ComparisonOperator)} method checks whether the provided
 * operator is allowed for the set filter type.
 * If the operator is not allowed, an IllegalArgumentException is thrown.
 *
 * @see FilterType
 * @see ComparisonOperator
 */
public class FilterDto {
    private String value;
    private FilterType type;
    private ComparisonOperator operator;

    public String getValue() {
        return value;
    }

    /**
     * Parses on every call, and fails with a NullPointerException while no type is set.
     */
    public Object getTypedValue() {
        return type.convert(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FilterType getType() {
        return type;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public void setType(final FilterType type) {
        this.type = type;
    }

    public void setOperator(final ComparisonOperator operator) {
        // The check runs only if a type is already set, and setType does not recheck an existing
        // operator. Set the type first for the check to apply.
        if (this.type != null && this.type.isNotSupported(operator)) {
            throw new IllegalArgumentException("Operator " + operator + " not allowed for type " + this.type);
        }
        this.operator = operator;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilterDto{");
        // A null value prints as 'null' in quotes, just like the string "null".
        sb.append("value='").append(value).append('\'');
        sb.append(", type=").append(type);
        sb.append(", operator=").append(operator);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterDto filterDto = (FilterDto) o;
        // Type and operator are compared by identity, as enums. Value uses null-safe equals.
        return Objects.equals(value, filterDto.value) && type == filterDto.type && operator == filterDto.operator;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, type, operator);
    }
}
