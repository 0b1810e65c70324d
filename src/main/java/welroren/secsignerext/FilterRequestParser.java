/*
 * Turns a map of URL-encoded request parameters into query parameters: indexed filter entries are
 * gathered into one filter object per index, and the sort, date-range and free-text entries are
 * read by name. After the loop each filter is checked for a type and a supported operator, and the
 * four required values are checked before the result is built.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class FilterRequestParser {

    /**
     * SimpleDateFormat keeps parse state in the instance, so each use of this shared formatter is
     * synchronized.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static QueryParams parseRequest(Map<String, Object> params)
            throws UnsupportedEncodingException, ParseException {
        Map<Integer, FilterDto> filterMap = new HashMap<>();
        Optional<String> freeText = Optional.empty();
        String sortField = null;
        Date startDate = null;
        Date endDate = null;
        Boolean sortAsc = null;

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String parameterName = URLDecoder.decode(entry.getKey(), "UTF-8");
            // A null value becomes the text "null" before decoding.
            String parameterValue = URLDecoder.decode(String.valueOf(entry.getValue()), "UTF-8");
            if (parameterName.startsWith("filters[")) {
                // The index is the number between the first brackets, e.g. filters[2].operator
                // gives 2; a non-numeric index throws NumberFormatException.
                int filterIndex = Integer
                        .parseInt(parameterName.substring(parameterName.indexOf('[') + 1, parameterName.indexOf(']')));
                // The object is put back below, so a new one is kept and later parts of the same
                // index land on it; a repeated part overwrites the earlier one.
                FilterDto filterDto = filterMap.getOrDefault(filterIndex, new FilterDto());

                if (parameterName.contains(".value")) {
                    filterDto.setValue(parameterValue);
                } else if (parameterName.contains(".type")) {
                    // After decoding, a '+' can only come from an encoded plus, and it is turned
                    // into a space as well.
                    filterDto.setType(FilterType.fromKey(parameterValue.replace("+", " ")));
                } else if (parameterName.contains(".operator")) {
                    filterDto.setOperator(ComparisonOperator.fromSymbol(parameterValue));
                }

                filterMap.put(filterIndex, filterDto);
            } else {
                // Names not listed here are ignored.
                switch (parameterName) {
                case "sortField":
                    sortField = parameterValue.replace("+", " ");
                    break;
                case "startDate":
                    synchronized (dateFormat) {
                        startDate = dateFormat.parse(parameterValue);
                    }
                    break;
                case "endDate":
                    synchronized (dateFormat) {
                        endDate = dateFormat.parse(parameterValue);
                    }
                    break;
                case "freetext":
                    freeText = Optional.ofNullable(parameterValue).map(String::toLowerCase);
                    break;
                case "sortAsc":
                    // Any text other than true, in any case, gives false.
                    sortAsc = Boolean.parseBoolean(parameterValue);
                    break;
                }
            }
        }

        for (FilterDto filterDto : filterMap.values()) {
            if (filterDto.getType() == null || filterDto.getOperator() == null) {
                throw new IllegalArgumentException("Filter missing type or operator: " + filterDto);
            }
            if (filterDto.getType().isNotSupported(filterDto.getOperator()))
                throw new IllegalArgumentException("Invalid operator for filter type: " + filterDto);
        }

        // A missing start date, end date, sort field or sort direction throws
        // NullPointerException; free text and filters may be absent.
        Objects.requireNonNull(startDate, "startDateParam cannot be null.");
        Objects.requireNonNull(endDate, "endDate cannot be null.");
        Objects.requireNonNull(sortField, "sortField cannot be null.");
        Objects.requireNonNull(sortAsc, "sortAsc cannot be null.");

        return new QueryParams(freeText, startDate, endDate, sortField, sortAsc, new HashSet<>(filterMap.values()));
    }
}
