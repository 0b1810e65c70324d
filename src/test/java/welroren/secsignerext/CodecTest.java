/*
 * Checks static helpers on fixed inputs: Base64 in standard, URL and line-broken forms, hex for
 * device hashes, byte padding and replacement, URL parsing and parameter adding, and date parsing
 * and formatting.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class CodecTest {

	@Test
	void codesBase64AndHex() {
		byte[] data = { (byte) 0xFB, (byte) 0xFF, 0x00, 0x41 };
		// Four bytes give one full three-byte group and one byte left over, so the standard form
		// ends in two '=' while the URL form drops them and uses '-' and '_'.
		assertEquals("+/8AQQ==", Base64Util.encode(data));
		assertEquals("-_8AQQ", Base64Util.encodeUrl(data));
		assertArrayEquals(data, Base64Util.decode("-_8AQQ"));
		// The string decoder takes both alphabets and skips the line break and the padding.
		assertArrayEquals(data, Base64Util.decode("+/8A\r\nQQ=="));
		// With false, the byte decoder refuses the URL characters '-' and '_'.
		assertThrows(IllegalArgumentException.class, () -> Base64Util.decode("-_8AQQ".getBytes(StandardCharsets.US_ASCII), false));
		// Six bytes give eight characters with no padding; the true flag adds a CRLF line end.
		assertEquals("PDw8Pz8/\r\n", new String(Base64Util.encode("<<<???".getBytes(StandardCharsets.US_ASCII), true), StandardCharsets.US_ASCII));

		assertEquals("FBFF0041", DeviceHashCodec.toHex(new byte[] { (byte) 0xFB, (byte) 0xFF, 0x00, 0x41 }));
		// The space is skipped, and the lone last digit becomes the high nibble of a byte whose
		// low nibble is zero.
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x10 }, DeviceHashCodec.fromHex("ab 1"));
		assertThrows(IllegalArgumentException.class, () -> DeviceHashCodec.decode("zz"));

		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, ArrayUtils.padTo(new byte[] { 1, 2 }, 4));
		// A leading zero byte may be cut to reach the length, but a nonzero one may not, as the
		// next line shows.
		assertArrayEquals(new byte[] { 1, 2 }, ArrayUtils.padTo(new byte[] { 0, 1, 2 }, 2));
		assertThrows(IllegalArgumentException.class, () -> ArrayUtils.padTo(new byte[] { 1, 2, 3 }, 2));
		// The leading zero is dropped first, leaving three bytes that encode to four characters.
		assertEquals("AQAB", ArrayUtils.encodeUnsigned(new byte[] { 0, 1, 0, 1 }));
		assertArrayEquals("a--b--".getBytes(), ArrayUtils.replaceBytes("a+b+".getBytes(), "+".getBytes(), "--".getBytes()));
	}

	@Test
	void parsesUrlsAndDates() throws Exception {
		// A JDBC URL is parsed like an HTTP one for host, port, path and query.
		HttpUrl db = new HttpUrl("jdbc:postgresql://127.0.0.1:5432/test?ssl=false");
		assertEquals("127.0.0.1", db.getHost());
		assertEquals(5432, db.getPort());
		assertEquals("/test", db.getPath());
		assertEquals("ssl=false", db.getQuery());
		// With no port given, https gets 443; the user part before '@' does not disturb this.
		assertEquals(443, new HttpUrl("https://user@example.org").getPort());
		// The base URL drops the query and the trailing slash.
		assertEquals("https://example.org/app", new HttpUrl("https://example.org/app/?x=1").getBaseUrl());
		assertThrows(java.net.MalformedURLException.class, () -> new HttpUrl("example.org/app"));
		// The value is URL-encoded, with '&' becoming %26, and is appended after '&' because a
		// query already exists.
		assertEquals("https://h/p?a=1&LO=M%26N", HttpUrl.addParameter("https://h/p?a=1", Pair.of("LO", "M&N")));

		// Built in local time in the default zone, since the parsed strings carry no zone.
		Date d = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 1, 30, 5).getTime();
		assertEquals(d, DateUtils.parse("17.12.2026 01:30:05"));
		// Surrounding spaces are trimmed, and the ISO form with 'T' is accepted as well as
		// day.month.year.
		assertEquals(d, DateUtils.parse(" 2026-12-17T01:30:05 "));
		assertEquals("17.12.2026 01:30:05", DateUtils.formatDate(d));
		assertNull(DateUtils.parse(""));
		// A day the month does not have throws, so parsing is not lenient.
		assertThrows(ParseException.class, () -> DateUtils.parse("31.02.2026"));
		assertEquals(23, DateUtils.toPdfDate(d).length());
		// The first 16 characters are "D:" and fourteen digits from year to second; seven more
		// characters follow them.
		assertEquals("D:20261217013005", DateUtils.toPdfDate(d).substring(0, 16));
	}
}
