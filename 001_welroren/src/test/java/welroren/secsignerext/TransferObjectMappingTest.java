package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.ai.bo.LlmTool;

class TransferObjectMappingTest {

    @Test
    void copiesBetweenBusinessObjectMapAndTransferObject() {
        LlmTool bo = new LlmTool();
        bo.setOrgId(5L);
        bo.setName("processInvoice");

        LlmToolTransferObject to = BaseTransferObject.copyFromBusinessObject(bo, new LlmToolTransferObject());
        assertEquals(5L, to.getOrgId());
        assertEquals("processInvoice", to.getName());

        LlmTool back = BaseTransferObject.toBusinessObject(to, new LlmTool());
        assertEquals(5L, back.getOrgId());
        assertEquals("processInvoice", back.getName());
    }

    @Test
    void fillsNestedObjectsFromMapAndMergesThemBack() {
        Map<String, Object> json = Map.of("id", "call_1",
                "function", Map.of("name", "processInvoice", "arguments", "{\"x\":1}"));
        ToolCall call = BaseTransferObject.fillFromMap(json, new ToolCall());
        assertEquals("processInvoice", call.getName());
        assertEquals("{\"x\":1}", call.getArguments());

        Map<String, Object> nested = BaseTransferObject.toMap(call, true);
        assertEquals("processInvoice", ((Map<?, ?>) nested.get("function")).get("name"));

        TypedClassHolderTO holder = new TypedClassHolderTO();
        holder.add("function", "fn");
        Map<String, Object> moved = BaseTransferObject.toMap(call, true, holder);
        assertEquals("{\"x\":1}", ((Map<?, ?>) moved.get("fn")).get("arguments"));
    }
}
