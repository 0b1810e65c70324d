package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed CSV file: the header line and the data rows, each row as header to value.
 */
public class CsvData {

    private final String[] headers;

    private final List<Map<String, String[]>> records = new ArrayList<>();

    /** Values beyond the headers are dropped; missing trailing values stay absent. */
    public CsvData(String[] headers, List<String[]> rows) {
        this.headers = headers;
        for (String[] row : rows) {
            Map<String, String[]> record = new LinkedHashMap<>();
            for (int i = 0; i < headers.length && i < row.length; i++) {
                record.put(headers[i], new String[] { row[i] });
            }
            records.add(record);
        }
    }

    public String[] getHeaders() {
        return headers;
    }

    public String[] getFieldNames() {
        return headers;
    }

    public int getFieldCount() {
        return headers.length;
    }

    public int getRowCount() {
        return records.size();
    }

    public List<Map<String, String[]>> getRecords() {
        return records;
    }

    public List<Map<String, String[]>> getRows() {
        return records;
    }

    /** The values of the first row by header, as a sample for the mapping page. */
    public Map<String, String> getFieldToValues() {
        Map<String, String> ret = new LinkedHashMap<>();
        if (!records.isEmpty()) {
            records.get(0).forEach((field, values) -> ret.put(field, values[0]));
        }
        return ret;
    }
}
