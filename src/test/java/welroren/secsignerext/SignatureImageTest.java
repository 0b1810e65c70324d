/*
 * Has two unrelated tests. The first stores, finds and deletes signature images through
 * SigImgMapper, in a schema created once for the class and dropped afterwards, on one connection
 * that is rolled back at the end. The second feeds LogoValidator a plain SVG, an SVG with a script
 * and plain text, and needs no database.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.SigImg;

/**
 * The signature images of a user (SigImgMapper) in a schema of their own in the database "test",
 * and the upload check of images (LogoValidator).
 */
class SignatureImageTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_sigimg_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void storesFindsAndDeletesTheImagesOfAUser() throws Exception {
        // One connection for the whole test; the rollback in finally removes every image it
        // created.
        Connection conn = context.acquireConnection();
        try {
            SigImgMapper mapper = DaoFactory.getDaoWithContext(SigImgMapper.class, context);
            Long user = Long.valueOf(4711L);
            assertFalse(mapper.hasSignatureImage(user, conn));
            assertNull(mapper.getByUserId(user, conn));

            // An image given as bytes with type 1; the next entry has only a text and type 2.
            SigImg fixed = mapper.create(user, new byte[] {1, 2, 3}, null, 1, true, Long.valueOf(1L), conn);
            SigImg text = mapper.create(user, null, "J. Doe", 2, false, user, conn);
            // An image of another user, 4712, to show that the deletes below stay within user
            // 4711.
            mapper.create(Long.valueOf(4712L), new byte[] {9}, null, 1, false, null, conn);

            assertTrue(mapper.hasSignatureImage(user, conn));
            // Only the two entries of user 4711 are returned, not the third user's image.
            assertEquals(2, mapper.findByUser(user, conn).size());
            // The fixed image is the default even though a newer entry exists.
            assertEquals(fixed.getId(), mapper.findDefault(user, conn).getId());
            assertEquals("J. Doe", mapper.findByUserAndType(user, 2, conn).get(0).getSigText());

            // Deleting type 1 removes exactly one row, which leaves the text entry as the one
            // getByUserId finds.
            assertEquals(1L, mapper.deleteByUserAndType(user, 1, conn));
            assertEquals(text.getId(), mapper.getByUserId(user, conn).getId());
            // deleteByUserId removes the remaining entry and returns that count of 1.
            assertEquals(1L, mapper.deleteByUserId(user, conn));
            assertFalse(mapper.hasSignatureImage(user, conn));
            // Another user's image is untouched.
            assertTrue(mapper.hasSignatureImage(Long.valueOf(4712L), conn));
            // A null user id throws ServiceException instead of returning null.
            assertThrows(ServiceException.class, () -> mapper.getByUserId(null, conn));
        } finally {
            conn.rollback();
            context.release(conn);
        }
    }

    @Test
    void rejectsSvgWithScriptAndUnknownData() throws Exception {
        byte[] svg = "<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\"><rect/></svg>"
                .getBytes(StandardCharsets.UTF_8);
        byte[] svgWithScript = "<svg xmlns=\"http://www.w3.org/2000/svg\"><script>alert(1)</script></svg>"
                .getBytes(StandardCharsets.UTF_8);
        // The plain SVG passes without an exception.
        LogoValidator.validateLogoData(svg);
        RestException e = assertThrows(RestException.class, () -> LogoValidator.validateLogoData(svgWithScript));
        assertThrows(RestException.class,
                () -> LogoValidator.validateLogoData("plain text".getBytes(StandardCharsets.UTF_8)));
        // The SVG with a script is rejected with an "unsupported type" message, just like data of
        // no known image type.
        assertTrue(e.getMessage().contains("unsupported type"));
    }
}
