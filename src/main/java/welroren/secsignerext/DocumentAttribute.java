/*
 * Maps each document attribute to a fixed Long attribute id, returned by getAttributeId.
 */
package welroren.secsignerext;

public enum DocumentAttribute {

	DOCUMENT_NAME(1L),
	WORKFLOW_STEP_COUNT(2L),
	;

	private final Long attributeId;

	DocumentAttribute(Long attributeId) {
		this.attributeId = attributeId;
	}

	public Long getAttributeId() {
		return this.attributeId;
	}

}
