/*
 * Checks how a workflow configuration reads a key. A setting in the property map wins over the
 * column of the same name, and key case does not matter. Action types are limited by
 * comma-separated lists of allowed and external actions. Each test builds its own instance, so
 * they share no state.
 */
package welroren.workflow.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How a workflow configuration answers for a key: settings first, then the column of that name.
 */
class WorkflowConfTest {

    @Test
    void settingsOverrideColumnsAndKeysIgnoreCase() {
        WorkflowConf conf = new WorkflowConf();
        // No property map is set yet, so the reads below come from the columns.
        conf.setSigningEnabled(Boolean.FALSE);
        conf.setSignerReminderDays(7);
        assertFalse(conf.getBooleanValue("SigningEnabled"));
        assertEquals(7, conf.getIntValue("signerreminderdays"));

        Map<Object, Object> settings = new HashMap<>();
        settings.put("SigningEnabled", "true");
        settings.put("forbidsamesigner_seal", "1");
        // "soon" is not a number, so the integer read below gives 0 rather than the column's 7.
        settings.put("signerreminderdays", "soon");
        conf.setPropertyMap(settings);
        assertTrue(conf.getBooleanValue("signingenabled"));
        assertTrue(conf.getBooleanValue("forbidsamesigner_seal"));
        // This key has no setting and reads as false.
        assertFalse(conf.getBooleanValue("forbidsamesigner_qualsig"));
        assertEquals(0, conf.getIntValue("signerreminderdays"));
        // An unknown key returns null instead of throwing.
        assertNull(conf.getValue("nosuchkey"));
    }

    @Test
    void actionTypesAreAllowedUnlessOthersAreListed() {
        WorkflowConf conf = new WorkflowConf();
        // A fresh configuration with no lists allows this type.
        assertTrue(conf.isActionAllowed(WorkflActionType.Types.TIMESTAMP));

        conf.setAllowedActions("2, 4");
        conf.setExternalActions("4");
        assertTrue(conf.isActionAllowed(WorkflActionType.Types.SIMPLE_SIGNATURE));
        assertFalse(conf.isActionAllowed(WorkflActionType.Types.TIMESTAMP));
        // A type in the allowed list but not in the external list is refused externally.
        assertFalse(conf.isActionAllowedExternally(WorkflActionType.Types.SIMPLE_SIGNATURE));
        assertTrue(conf.isActionAllowedExternally(WorkflActionType.Types.QUALIFIED_SIGNATURE));
        assertTrue(conf.isActionVisible(WorkflActionType.Types.QUALIFIED_SIGNATURE));
    }
}
