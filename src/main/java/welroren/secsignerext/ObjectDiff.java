package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Compares two business objects of one type attribute by attribute.
 */
public final class ObjectDiff {

    private ObjectDiff() {
    }

    /**
     * The attributes whose value in the changed object differs from the original, by lower-case
     * attribute name, with the changed value (dates as milliseconds).
     *
     * @param ignoreNull whether attributes the changed object leaves unset are not counted as changes
     */
    public static Map<String, Object> diffToMap(BusinessObject original, BusinessObject changed, boolean ignoreNull) {
        Map<String, Object> before = BaseDao.toMap(original, true, true);
        Map<String, Object> after = BaseDao.toMap(changed, true, true);
        Map<String, Object> diff = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            if (ignoreNull && entry.getValue() == null) {
                continue;
            }
            if (!Objects.deepEquals(before.get(entry.getKey()), entry.getValue())) {
                diff.put(entry.getKey(), entry.getValue());
            }
        }
        return diff;
    }
}
