/*
 * Fills a ToolCall from a nested map in which name and arguments sit under the "function" key. It
 * then writes the call back to a map twice: once nested under "function" again, and once with a
 * TypedClassHolderTO that renames that key to "fn".
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TransferObjectMappingTest {

    @Test
    void fillsNestedObjectsFromMapAndMergesThemBack() {
        Map<String, Object> json = Map.of("id", "call_1",
                "function", Map.of("name", "processInvoice", "arguments", "{\"x\":1}"));
        // The name and arguments come out of the inner "function" map, not from top-level keys.
        ToolCall call = BaseTransferObject.fillFromMap(json, new ToolCall());
        assertEquals("processInvoice", call.getName());
        assertEquals("{\"x\":1}", call.getArguments());

        Map<String, Object> nested = BaseTransferObject.toMap(call, true);
        assertEquals("processInvoice", ((Map<?, ?>) nested.get("function")).get("name"));

        TypedClassHolderTO holder = new TypedClassHolderTO();
        // Maps the key "function" to "fn"; the map written with this holder uses "fn" for the
        // nested object.
        holder.add("function", "fn");
        Map<String, Object> moved = BaseTransferObject.toMap(call, true, holder);
        assertEquals("{\"x\":1}", ((Map<?, ?>) moved.get("fn")).get("arguments"));
    }
}
