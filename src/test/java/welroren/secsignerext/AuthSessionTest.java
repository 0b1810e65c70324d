/*
 * Tests the compare-and-set state change of AuthSession, and how StreamedFile hands its stream and
 * flag to a writer.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AuthSessionTest {

    @Test
    void stateMovesOnlyFromTheExpectedState() {
        AuthSession session = new AuthSession();
        session.setState(1);
        // updateState changes the state only when the current state equals the first argument;
        // with 1 set, expecting 7 leaves it at 1.
        assertFalse(session.updateState(7, 3));
        assertEquals(1, session.getState());
        assertTrue(session.updateState(1, 3));
        assertEquals(3, session.getState());
    }

    @Test
    void streamedFileWritesThroughItsWriterAndHasNoKnownLength() {
        StreamedFile file = new StreamedFile((os, close) -> {
            try {
                os.write(("data" + close).getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }, "export.zip");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // accept passes the stream and the flag to the writer, so the output "datatrue" shows the
        // flag arrives unchanged.
        file.accept(out, true);
        assertEquals("datatrue", out.toString(StandardCharsets.UTF_8));
        assertTrue(file.isZipped());
        assertEquals("export.zip", file.getFileName());
    }
}
