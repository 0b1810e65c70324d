package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class AuthSessionTest {

    @Test
    void stateMovesOnlyFromTheExpectedState() {
        AuthSession session = new AuthSession();
        session.setState(1);
        assertFalse(session.updateState(7, 3));
        assertEquals(1, session.getState());
        assertTrue(session.updateState(1, 3));
        assertEquals(3, session.getState());
    }

    @Test
    void passIconIsTheIconInBase64() {
        AuthSession session = new AuthSession();
        assertNull(session.getPassIcon());
        byte[] icon = "<svg/>".getBytes(StandardCharsets.UTF_8);
        session.setIconData(icon);
        assertArrayEquals(icon, Base64.getDecoder().decode(session.getPassIcon()));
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
        file.accept(out, true);
        assertEquals("datatrue", out.toString(StandardCharsets.UTF_8));
        assertTrue(file.isZipped());
        assertEquals("export.zip", file.getFileName());
    }
}
