package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ContentStreamParserTest {

    private static ContentStreamParser parser(String content) {
        return new ContentStreamParser(content.getBytes(StandardCharsets.ISO_8859_1), new HashMap<>());
    }

    private static String names(List<Operator> operators) {
        return operators.stream().map(op -> op.getOperator().toString()).collect(Collectors.joining(" "));
    }

    @Test
    void readsOperatorsWithTheirOperands() throws Exception {
        List<Operator> ops = parser("q 1 0 0 1 10 20 cm % comment\nBT /F1 12 Tf [(A) -120 <0042>] TJ ET Q").parseOperators();
        assertEquals("q cm BT Tf TJ ET Q", names(ops));
        assertEquals(6, ops.get(1).operands.size());
        assertEquals(3, ((PdfArray) ops.get(4).operands.get(0)).size());
    }

    @Test
    void readsInlineImagesWithExpandedKeys() throws Exception {
        List<Operator> ops = parser("BI /W 2 /H 1 /BPC 8 /CS /G ID \u00ff\u0000 EI Q").parseOperators();
        assertEquals("BI ID EI Q", names(ops));
        PdfDictionary dict = (PdfDictionary) ops.get(1).operands.get(0);
        assertEquals(2, ((AbstractPdfNumber) dict.getObject("Width")).intValue());
        assertEquals(8, ((AbstractPdfNumber) dict.getObject("BitsPerComponent")).intValue());
    }

    @Test
    void strictParsingRejectsUnknownOperatorsLenientSkipsThem() {
        ContentStreamParser p = parser("q 1 2 xyz 0 0 m Q");
        assertThrows(PdfFormException.class, p::parseOperators);
        assertEquals("q m Q", names(p.parseLenient()));
    }
}
