package welroren.user.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** An ID profile configuration at its defaults lets the user edit every field. */
class IdProfileConfTest {

    @Test
    void theDefaultsMakeTheFieldsEditable() {
        IdProfileConf conf = new IdProfileConf();
        conf.setAllFieldsToDefaults();
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(conf.getTitleEdit(), conf.getLastNameEdit(), conf.getTitleVisibEdit()));
    }
}
