/*
 * Exercises the ASN.1 types and Asn1Decoder. A sequence of six different elements is DER-encoded,
 * checked at its head and tail, decoded back field by field and re-encoded to the same bytes. A
 * set is checked to sort its members, and an explicit tag to wrap its content. Truncated input,
 * and a primitive tagged element read as a constructed type, are rejected with ParseException.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class Asn1Test {

	@Test
	void encodesAndDecodesAStructure() throws Exception {
		Asn1Sequence seq = new Asn1Sequence(true);
		seq.add(new Asn1Int(BigInteger.valueOf(300)));
		seq.add(new Asn1OctetString(new byte[] { 1, 2 }));
		seq.add(new Asn1AlgorithmIdentifier(OidRegistry.fromBytes(OidRegistry.SHA256), Asn1Null.INSTANCE));
		seq.add(new Asn1Utf8String("\u00e4"));
		seq.add(new Asn1BitString(new byte[] { 0, (byte) 0xFF }));
		seq.add(new Asn1Element(new Asn1OctetString("cn".getBytes(StandardCharsets.UTF_8)), 7, true));
		byte[] der = seq.getEncoded();
		// 35 content bytes: INTEGER 4, OCTET STRING 4, AlgorithmIdentifier 15, UTF8String 4, BIT STRING 4, [7] 4.
		assertEquals("30230202012c0402010230", HexFormat.of().formatHex(der, 0, 11));
		assertEquals("8702636e", HexFormat.of().formatHex(der, der.length - 4, der.length));

		Asn1Sequence decoded = (Asn1Sequence) Asn1Decoder.decode(der);
		assertEquals(6, decoded.size());
		assertEquals(BigInteger.valueOf(300), ((Asn1Int) decoded.get(0)).getValue());
		assertArrayEquals(new byte[] { 1, 2 }, ((Asn1OctetString) decoded.get(1)).getOctets());
		Asn1Sequence algId = (Asn1Sequence) decoded.get(2);
		assertTrue(((OidRegistry) algId.get(0)).matches(OidRegistry.SHA256));
		assertSame(Asn1Null.INSTANCE, algId.get(1));
		assertEquals("\u00e4", ((Asn1Utf8String) decoded.get(3)).getValue());
		// Of the two bytes given to the bit string only 0xFF comes back from getBytes, so the
		// first byte passed in is not part of the returned data.
		assertArrayEquals(new byte[] { (byte) 0xFF }, ((Asn1BitString) decoded.get(4)).getBytes());
		Asn1Element tagged = (Asn1Element) decoded.get(5);
		assertEquals(7, tagged.getTagNo());
		// getContent(4) re-reads the implicitly tagged content as universal tag 4, an OCTET
		// STRING, since the tag itself no longer says what type it holds.
		assertArrayEquals("cn".getBytes(StandardCharsets.UTF_8), ((Asn1OctetString) tagged.getContent(4)).getOctets());
		// Re-encoding the decoded tree yields the same bytes, which shows decoding keeps every
		// element, tag and their order.
		assertArrayEquals(der, decoded.encode());
	}

	@Test
	void setsAreSortedAndExplicitTagsWrap() throws Exception {
		// The false flag builds a SET, and its members come out in an order that differs from the
		// order they were added.
		Asn1Sequence set = new Asn1Sequence(false);
		set.add(new Asn1Int(BigInteger.valueOf(2)));
		set.add(new Asn1Int(BigInteger.ONE));
		assertEquals("3106020101020102", HexFormat.of().formatHex(set.encode()));
		// With false the tag is explicit, so the whole INTEGER encoding is wrapped inside a
		// constructed context tag 0 instead of replacing its tag.
		assertEquals("a003020101", HexFormat.of().formatHex(new Asn1Element(new Asn1Int(BigInteger.ONE), 0, false).encode()));
		assertEquals("2.16.840.1.101.3.4.2.1", new HashUtils().getOid().getOid());
	}

	@Test
	void rejectsBrokenInput() {
		// The length byte announces more content than the single byte that follows, so the decoder
		// fails rather than reading past the end.
		assertThrows(ParseException.class, () -> Asn1Decoder.decode(new byte[] { 0x30, 0x05, 0x02 }));
		Asn1Element primitive = new Asn1Element(new Asn1Int(BigInteger.ONE), 3, true);
		// An implicit tag over a primitive INTEGER cannot be read back as tag 16, a constructed
		// SEQUENCE.
		assertThrows(ParseException.class, () -> primitive.getContent(16));
	}
}
