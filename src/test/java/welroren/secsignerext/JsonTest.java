package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	private static final String TEXT = "{\"id\":42,\"name\":\"Jos\\u00e9 \\\"J\\\" <a&b>\\n\",\"ok\":true,\"none\":null,"
			+ "\"ratio\":-1.5e2,\"big\":123456789012345678901,\"tags\":[\"a\",{\"b\":[]},{}],\"nested\":{\"x\":\"/\"}}";

	@Test
	void parsesAndWritesBackTheSameText() throws Exception {
		JsonObject json = JsonParser.parse(TEXT);
		assertEquals(TEXT.replace("\\u00e9", "\u00e9").replace("-1.5e2", "-150.0"), JsonWriter.toJson(json.getRootMap()));
		assertEquals(json.getRootMap(), JsonParser.parse(JsonWriter.toJson(json.getRootMap(), true)).getRootMap());

		assertEquals(Long.valueOf(42), json.<Long>get("id"));
		assertEquals("42", json.getString("id"));
		assertEquals("Jos\u00e9 \"J\" <a&b>\n", json.getString("name"));
		assertTrue(json.getBoolean("ok").getValue());
		assertNull(json.getString("none"));
		assertEquals(-150.0, json.getNumber("ratio").getValue());
		assertEquals(new BigInteger("123456789012345678901"), json.getNumber("big").getValue());
		assertEquals(3, json.getArray("tags").size());
		assertEquals(List.of(), json.getArray("tags").getObject(1).getArray("b").toList());
		assertEquals("/", json.getObject("nested").getString("x"));
		assertNull(json.getObject("missing"));
	}

	@Test
	void wrapsARootArrayAndARootScalar() throws Exception {
		JsonObject array = JsonParser.parse("[{\"a\":1},{\"a\":2}]".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		assertEquals(2, array.getArray().size());
		assertEquals(List.of(Map.of("a", 1L), Map.of("a", 2L)), array.getItems());
		assertEquals("text", JsonParser.parse(" \"text\" ").getValue());
		assertInstanceOf(JsonArray.class, array.get("array"));
	}

	@Test
	void reportsMalformedTextWithItsPosition() {
		String[][] bad = { { "{\"a\":}", "position 5" }, { "[1,2", "position 4" }, { "{'a':1}", "position 1" },
				{ "01", "position 1" }, { "\"tab\there\"", "position 4" }, { "{\"a\":1} x", "position 8" },
				{ "[1.]", "position 1" }, { "\"\\x\"", "position 1" }, { "", "position 0" }, { "tru", "position 0" } };
		for (String[] b : bad) {
			JsonParseException e = assertThrows(JsonParseException.class, () -> JsonParser.parse(b[0]), b[0]);
			assertTrue(e.getMessage().contains(b[1]), b[0] + ": " + e.getMessage());
		}
		assertThrows(JsonParseException.class, () -> JsonParser.parseObject("[1]"));
		assertThrows(JsonParseException.class, () -> JsonParser.parse("[".repeat(2000)));
	}

	@Test
	void refusesAMemberOfAnotherType() throws Exception {
		JsonObject json = JsonParser.parse("{\"a\":1,\"b\":[2]}");
		assertThrows(JsonException.class, () -> json.getObject("a"));
		assertThrows(JsonException.class, () -> json.getArray("a"));
		assertThrows(JsonException.class, () -> json.getArray("b").getObject(0));
		assertThrows(JsonException.class, () -> json.getArray("b").getValue(0).asString());
		assertEquals("s", JsonParser.parse("[\"s\"]").getArray().getValue(0).asString());
	}

	@Test
	void writesJavaValuesAsJson() {
		Map<String, Object> m = new java.util.LinkedHashMap<>();
		m.put("z", new byte[] { 1, 2, 3 });
		m.put("a", new int[] { 1, 2 });
		m.put("n", Double.NaN);
		m.put("c", "\u2028\u0001");
		assertEquals("{\"z\":\"AQID\",\"a\":[1,2],\"n\":null,\"c\":\"\\u2028\\u0001\"}", JsonWriter.toJson(m));
		assertEquals("{\"a\":[1,2],\"c\":\"\\u2028\\u0001\",\"n\":null,\"z\":\"AQID\"}", JsonWriter.toJson(m, true, true));
		assertEquals("{\n  \"k\": [\n    1\n  ]\n}", JsonWriter.writeRelaxed(Map.of("k", List.of(1))));
	}
}
