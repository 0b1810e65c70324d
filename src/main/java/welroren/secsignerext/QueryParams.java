/*
 * Immutable holder of search parameters: optional query terms, a date range, a sort field with its
 * direction, and a set of filters. The constructor rejects nulls, a start after the end and a
 * blank sort field. It maps the sort field through PortfolioSortField.fromDbField and widens the
 * range to whole days in the default time zone. toString renders the values as a multi-line block.
 */
package welroren.secsignerext;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Parameters for queries.
 */
public class QueryParams {
    private final Optional<String> queryTerms;
    private final Date startDate;
    private final Date endDate;
    private final PortfolioSortField sortField;
    private final boolean sortAsc;
    /**
     * Stored as passed rather than copied, so later changes to the caller's set show through
     * getFilters.
     */
    private final Set<FilterDto> filters;

    /**
     * All arguments, sortAsc included, are null-checked before use, which keeps the unboxing of
     * sortAsc further down from throwing.
     */
    public QueryParams(@NotNull Optional<String> maybeQueryTerms,
                       @NotNull Date startDateParam,
                       @NotNull Date endDate,
                       @NotNull String sortField,
                       @NotNull Boolean sortAsc,
                       @NotNull Set<FilterDto> filters) {
        Objects.requireNonNull(maybeQueryTerms, "maybeQueryTerms cannot be null.");
        Objects.requireNonNull(startDateParam, "startDateParam cannot be null.");
        Objects.requireNonNull(endDate, "endDate cannot be null.");
        Objects.requireNonNull(sortField, "sortField cannot be null.");
        Objects.requireNonNull(filters, "filters cannot be null.");
        Objects.requireNonNull(sortAsc, "sortAsc cannot be null.");
        // The check compares the raw values before they are normalized. A start at 15:00 and an
        // end at 09:00 of the same day throw, even though both would widen to that same whole day.
        // Equal instants pass.
        if (startDateParam.after(endDate)) {
            throw new IllegalArgumentException("startDateParam cannot be after endDate.");
        }
        // A sort field made only of spaces counts as empty.
        if (sortField.trim().isEmpty()) {
            throw new IllegalArgumentException("sortField cannot be empty.");
        }

        this.queryTerms = maybeQueryTerms;
        this.sortField = PortfolioSortField.fromDbField(sortField);
        this.filters = filters;
        this.sortAsc = sortAsc;

        // Normalize startDate to beginning of day
        Calendar startCal = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the day boundary follows the server
        // setting. For example, an input at 14:30 becomes 00:00:00.000 of the same day.
        startCal.setTime(startDateParam);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        this.startDate = startCal.getTime();

        // Normalize endDate to end of day
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        // Setting the time to 23:59:59 makes an end at 08:15 cover the rest of that day.
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        this.endDate = endCal.getTime();
    }

    public Optional<String> getQueryTerms() {
        return queryTerms;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public PortfolioSortField getSortField() {
        return sortField;
    }

    public boolean getSortAsc() {
        return sortAsc;
    }

    public Set<FilterDto> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("QueryParams {\n");
        // An absent query prints as the word null.
        sb.append("  queryTerms: ").append(queryTerms.orElse("null")).append("\n");
        sb.append("  startDate: ").append(startDate != null ? startDate.toString() : "null").append("\n");
        sb.append("  endDate: ").append(endDate != null ? endDate.toString() : "null").append("\n");
        sb.append("  sortField: ").append(sortField).append("\n");
        sb.append("  sortAsc: ").append(sortAsc).append("\n");
        sb.append("  filters:\n");

        // An empty filter set prints a (none) line. A filter without an operator prints null in
        // place of its symbol.
        if (filters.isEmpty()) {
            sb.append("    (none)\n");
        } else {
            for (FilterDto f : filters) {
                sb.append("    - type: ").append(f.getType())
                        .append(", operator: ").append(f.getOperator() != null ? f.getOperator().getSymbol() : "null")
                        .append(", value: ").append(f.getValue())
                        .append("\n");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
