/*
 * Holds a PIN letter template of a registration authority: the document as raw bytes, its document
 * and file names, the owning organisation and authority, and the users who created and last
 * changed it. name is listed in attributeNames but has no field here; getName, used in validate,
 * comes from the superclass. validate requires a name of at most 255 characters and an
 * organisation id, and limits documentName and fileName to 255 characters each. registAuthId,
 * document and the user ids are not checked.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A PIN letter template (document) of a registration authority.
 */
public class RegAuthPinLetter extends Entity {
	private static final long serialVersionUID = 20261217114L;

	private static final String[] attributeNames = {
		"name",
		"orgId",
		"registAuthId",
		"document",
		"documentName",
		"fileName",
		"createUserId",
		"modifyUserId",
	};

	private Long orgId;
	private Long registAuthId;
	/**
	 * The getter and setter hand over this array itself, so a caller's changes to it show in the
	 * entity.
	 */
	private byte[] document;
	private String documentName;
	private String fileName;
	private Long createUserId;
	private Long modifyUserId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		checkRequiredLength("name", getName(), 255);
		checkNotNull("orgId", getOrgId());
		checkMaxLength("documentName", getDocumentName(), 255);
		checkMaxLength("fileName", getFileName(), 255);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
	}

	public Long getModifyUserId() {
		return modifyUserId;
	}

	public void setModifyUserId(Long modifyUserId) {
		this.modifyUserId = modifyUserId;
	}
}
