/*
 * Transfer object holding an organisation and user ID, with a static table that maps token-count
 * property names to their snake_case forms.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenUsage extends BaseTransferObject {
    private Long orgId;
    private Long userIdId;

    public Long getOrgId() {
        return orgId;
    }
    public Long getUserIdId() {
        return userIdId;
    }
    /**
     * Returns a new mutable map on each call, with an immutable one-element list per key. For
     * example, "totalTokens" maps to ["total_tokens"].
     */
    public static Map<String, List<String>> getFieldNameMapping() {
        Map<String, List<String>> nameMapping = new HashMap<>();

        nameMapping.put("promptTokens", Collections.singletonList("prompt_tokens"));
        nameMapping.put("completionTokens", Collections.singletonList("completion_tokens"));
        nameMapping.put("totalTokens", Collections.singletonList("total_tokens"));

        return nameMapping;
    }
}
