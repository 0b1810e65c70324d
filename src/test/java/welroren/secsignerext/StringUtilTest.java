/*
 * Tests of StringUtil's string helpers, each assertion pairing an input with the exact output or
 * verdict expected: placeholder filling, splitting, cutting and masking, UTF-7 and key-value
 * decoding, number checks, and sniffing of PDF, XML, SVG and text bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void fillsTemplatePlaceholders() {
		// The map covers one case per entry: a value to escape, a non-string, a null, and a value
		// that contains its own key.
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("%name%", "<b>Tom & Jerry</b>");
		values.put("%count%", 3);
		values.put("%none%", null);
		values.put("%self%", "%self%%self%");

		StringBuilder page = new StringBuilder("Hi %name%, %count% of %count%;%none%;%self%;%unknown%");
		Set<String> found = new HashSet<>();
		// The expected page shows what the call does: the true flag HTML-escapes values, null
		// becomes empty, 3 becomes "3", inserted text is not scanned again, and a key missing from
		// the map stays as it is.
		StringUtil.replacePatternsTracked(page, values, found, true);
		assertEquals("Hi &lt;b&gt;Tom &amp; Jerry&lt;/b&gt;, 3 of 3;;%self%%self%;%unknown%", page.toString());
		// Only map keys found in the page are recorded, including the one with a null value;
		// %unknown% is not added.
		assertEquals(Set.of("%name%", "%count%", "%none%", "%self%"), found);

		StringBuilder raw = new StringBuilder("%a% %a%");
		// Only the first occurrence of each key is replaced, and the value is inserted unescaped.
		StringUtil.replaceFirstEachKey(raw, Map.of("%a%", "<x>"));
		assertEquals("<x> %a%", raw.toString());

		StringBuilder sections = new StringBuilder("head %opt%hidden %v%%opt% tail %opt%rest");
		// Each pair of markers is cut together with the text between them, and a trailing unpaired
		// marker is cut alone: "head " + " tail " + "rest".
		StringUtil.removeBracketedSegment(sections, "%opt%");
		assertEquals("head  tail rest", sections.toString());
	}

	@Test
	void splitsTrimsAndCuts() {
		// Pieces are trimmed and empty ones dropped, so the doubled and trailing commas add
		// nothing.
		assertArrayEquals(new String[] { "1", "2", "3" }, StringUtil.split(" 1, 2,,3 ,", ','));
		assertArrayEquals(new String[0], StringUtil.split(null, ','));
		assertEquals(List.of("pdf", "docx"), StringUtil.split("pdf, docx,", ","));
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.splitAny("a+b c", new char[] { '+', ' ' }));
		// The ellipsis counts toward the limit of 10: seven characters plus "...".
		assertEquals("abcdefg...", StringUtil.truncateWithEllipsis("abcdefghijklmn", 10));
		assertEquals("abc", StringUtil.truncateWithEllipsis("abc", 10));
		assertEquals("path", StringUtil.trimChar("//path/", '/'));
		// The first prefix does not match, so the second one is removed.
		assertEquals("a.b", StringUtil.removeAnyPrefix("welroren.rest.v1.a.b", "welroren.v1.", "welroren.rest.v1."));
		assertEquals("Hi Mom -\u263A-! A\u2262\u0391.", StringUtil.decodeUtf7("Hi Mom -+Jjo--! A+ImIDkQ."));
		// "+-" decodes to a literal plus sign.
		assertEquals("1 + 2", StringUtil.decodeUtf7("1 +- 2"));
		// A repeated key joins its values with a comma, values are percent-decoded, and a key
		// without '=' maps to "".
		assertEquals(Map.of("a", "1,2", "b", "x y", "c", ""), StringUtil.parseKeyValuePairs("a=1&b=x%20y&a=2&c", '&', '='));
		assertEquals("sk_******", StringUtil.abbreviate("sk_abcdefghijkl", 3, false, '*', 6));
		// With the tail flag, as many characters as the head count are kept at the end: 19
		// characters become 7, six '*' and the last 7.
		assertEquals("Vertrag******urf.pdf", StringUtil.abbreviate("Vertragsentwurf.pdf", 7, true, '*', 6));
	}

	@Test
	void testsNumbersAndContent() {
		assertTrue(StringUtil.isInteger("-12"));
		// 2147483648 is one more than the largest int, so it fails here but passes as a long.
		assertFalse(StringUtil.isInteger("2147483648"));
		assertTrue(StringUtil.isParsableLong("2147483648"));
		assertFalse(StringUtil.isNumeric("-1"));
		assertFalse(StringUtil.hasText(" \t"));
		// Leading CR LF before the %PDF marker is skipped.
		assertTrue(StringUtil.isPdf("\r\n%PDF-1.7".getBytes()));
		assertFalse(StringUtil.isPdf("PDF".getBytes()));
		// A byte-order mark and a space before the XML declaration are allowed.
		assertTrue(StringUtil.isXml("\uFEFF <?xml version=\"1.0\"?><a/>".getBytes(java.nio.charset.StandardCharsets.UTF_8), null));
		assertTrue(StringUtil.isSvg("<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(), null));
		assertTrue(StringUtil.isTextContent("Gr\u00fc\u00dfe\n".getBytes(java.nio.charset.StandardCharsets.UTF_8), "UTF-8", 2000));
		assertFalse(StringUtil.isTextContent(new byte[] { 'a', 0, 'b' }, "UTF-8", 2000));
		// 0xC3 starts a two-byte UTF-8 sequence, and 'x' cannot continue it.
		assertFalse(StringUtil.isTextContent(new byte[] { (byte) 0xC3, 'x' }, "UTF-8", 2000));
	}

	@Test
	void textCutInsideACharacterAtTheLimitIsText() {
		// Each euro sign takes 3 bytes in UTF-8, so a limit of 4 cuts the second one after its
		// first byte, and that cut sequence still counts as text.
		assertTrue(StringUtil.isTextContent("\u20ac\u20ac".getBytes(java.nio.charset.StandardCharsets.UTF_8), "UTF-8", 4));
	}
}
