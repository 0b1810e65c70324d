/*
 * Checks that MergeMode.fromName resolves a mode name whatever its letter case, and that it throws
 * ServiceException both for a name that is no mode and for a null name.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MergeModeTest {

    @Test
    void namesMatchIgnoringCase() throws ServiceException {
        assertEquals(MergeMode.OVERWRITE, MergeMode.fromName("overwrite"));
        assertEquals(MergeMode.ADDONLY, MergeMode.fromName("AddOnly"));
    }

    @Test
    void unknownOrMissingNameIsRejected() {
        assertThrows(ServiceException.class, () -> MergeMode.fromName("replace"));
        assertThrows(ServiceException.class, () -> MergeMode.fromName(null));
    }
}
