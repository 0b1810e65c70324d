/*
 * Checks EMailGroup.validate for maximum length and required values, the getter lookup of
 * ChatbotPropertyNames, and how addCondition and addOrderByColumn record conditions in the
 * object's FieldMetadata.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;

class BusinessObjectValidationTest {

	/**
	 * Sets the values validate requires in these tests, so each test can break exactly one and see
	 * which message results.
	 */
	private static EMailGroup validGroup() {
		EMailGroup group = new EMailGroup();
		group.setOrgId(1L);
		group.setEMailGroupTypeId(2L);
		group.setShortName("staff");
		group.setName("Staff");
		group.setFontSize(12);
		group.setFontSizeFooter(10);
		group.setFontSizeSummary(11);
		return group;
	}

	@Test
	void aNameOfTheMaximumLengthPassesAndALongerOneIsRejected() {
		EMailGroup group = validGroup();
		// 255 characters is the limit for name: 255 passes, while 256 raises MaxLengthException
		// with the limit in its message.
		group.setName("n".repeat(255));
		assertDoesNotThrow(group::validate);
		group.setName("n".repeat(256));
		MaxLengthException e = assertThrows(MaxLengthException.class, group::validate);
		assertEquals("STRING_TOO_LONG (max len: 255)", e.getMaxLengthMessage());
		assertEquals("EMailGroup.name exceeds maximum length", e.getMessage());
	}

	@Test
	void aMissingRequiredValueIsRejectedBeforeItsLength() {
		EMailGroup group = validGroup();
		// A null in a required field is reported as a null, not as a length problem.
		group.setShortName(null);
		MaxLengthException e = assertThrows(MaxLengthException.class, group::validate);
		assertEquals("EMailGroup.shortName is non-null but was null", e.getMessage());

		EMailGroup noFont = validGroup();
		noFont.setFontSizeFooter(null);
		assertEquals("EMailGroup.fontSizeFooter is non-null but was null",
				assertThrows(MaxLengthException.class, noFont::validate).getMessage());
	}

	@Test
	void theReflectionHelperFindsTheGettersOfTheBusinessObject() throws Exception {
		EMailGroup group = validGroup();
		group.setId(7L);
		// getterMap keys are the lowercased property names, and findGetter matches NAME regardless
		// of case.
		assertEquals(Long.valueOf(1L), ChatbotPropertyNames.getterMap(group).get("orgid").invoke(group));
		assertEquals("Staff", ChatbotPropertyNames.findGetter(group, "NAME").invoke(group));
	}

	@Test
	void conditionsAreKeptWithTheirOperatorsAndAnInConditionRejectsASetPatternValue() throws Exception {
		EMailGroup pattern = new EMailGroup();
		// The metadata keeps attribute keys in lowercase: orgId becomes orgid with its code 12 and
		// its list, and name holds the %staff% pattern as its value.
		pattern.addCondition("orgId", 12, java.util.List.of(1L, 2L));
		pattern.addCondition("name", 5, "%staff%");
		// Order code 23 turns the column into LOWER(name) in getOrderBy.
		pattern.addOrderByColumn("name", 23);
		FieldMetadata metadata = pattern.getAttributes();
		assertEquals(2, metadata.getConditions().size());
		assertEquals(Integer.valueOf(12), metadata.getTypeCodes().get("orgid"));
		assertEquals(java.util.List.of(1L, 2L), metadata.getCollections().get("orgid"));
		assertEquals("%staff%", metadata.getAttributeMap().get("name"));
		assertEquals("LOWER(name)", pattern.getOrderBy());

		EMailGroup withValue = new EMailGroup();
		withValue.setOrgId(3L);
		// orgId already has a value, so adding a list condition on it fails with
		// DatabaseException; code 99 is refused with ConfigParseException.
		assertThrows(DatabaseException.class, () -> withValue.addCondition("orgId", 12, java.util.List.of(1L)));
		assertThrows(ConfigParseException.class, () -> withValue.addCondition("name", 99, "x"));
	}
}
