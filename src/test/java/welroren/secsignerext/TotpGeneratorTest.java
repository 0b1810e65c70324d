/*
 * Checks TotpGenerator against the RFC 6238 SHA-1 vectors, with the time step computed as Unix
 * seconds divided by 30. It also checks Base32Encoder against RFC 4648 vectors written without
 * padding.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The codes of RFC 6238 (SHA-1) and the Base32 secret of the otpauth URI (RFC 4648). */
class TotpGeneratorTest {

    /**
     * The 20-byte ASCII key used by the RFC's SHA-1 vectors.
     */
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void codesMatchTheRfcVectorsAndKeepLeadingZeros() {
        // 59 / 30 is time step 1.
        assertEquals("94287082", TotpGenerator.generate(SECRET, 59 / 30, 8));
        // 1111111109 / 30 is step 37037036; the expected code starts with 0, so the result must be
        // zero-padded to 8 digits.
        assertEquals("07081804", TotpGenerator.generate(SECRET, 1111111109L / 30, 8));
        // Six digits keep the last six of 94287082, giving 287082.
        assertEquals("287082", TotpGenerator.generate(SECRET, 59 / 30, 6));
    }

    @Test
    void secretIsBase32WithoutPadding() {
        // RFC 4648 writes "MZXW6YTBOI======", and the encoder leaves out the trailing padding.
        assertEquals("MZXW6YTBOI", new Base32Encoder().encode("foobar".getBytes(StandardCharsets.US_ASCII)));
        // 20 bytes are 160 bits, which fill exactly 32 Base32 characters.
        assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", new Base32Encoder().encode(SECRET));
    }
}
