/*
 * Serves per-user signature images and signature texts: listing or reading them, adding one, and
 * deleting them. Each handler picks its target by exactly one of the SecSignId, User or EMail
 * parameters, and otherwise a lone parameter names a single image by id. An email is first
 * resolved to a single SecSign ID within the org. Reads and deletes can be narrowed by the
 * optional SigImgType parameter. Every path checks ownership or a data right before the mapper
 * changes data, and each creation or deletion is followed by an audit log entry for the affected
 * user.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;

public class SignatureImageResource extends WorkflowPortfolioProcessor {

	private static final Set<Integer> readWriteMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readWriteMethods;
	}

	@Override
	protected void handleRequest(RequestContext inReqCont, Connection inConn) throws SQLException, ServiceException, RestException {
		// Read once before branching; null means no type filter, so listImagesByUser falls back to
		// all of the user's images.
		Integer vSigImgType = getIntegerParam("SigImgType");

		// Names are tried in the order SecSignId, User, EMail. Each branch rejects the other two
		// with 400, so SecSignId plus User fails rather than silently using SecSignId.
		if (hasParams(new String[]{"SecSignId"})) {
			if (hasParams("User", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vSecSignId = getStringParam("SecSignId");
			// A present but blank SecSignId is treated as a wrong parameter count, not as an
			// unknown ID.
			if (StringUtil.hasText(vSecSignId)) {
				result = listImagesBySecSignId(vSecSignId, vSigImgType, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"User"})) {
			if (hasParams("SecSignId", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			Long vUserId = getLongParamByName("User");
			if (vUserId != null) {
				result = listImagesByUser(vUserId, vSigImgType, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"EMail"})) {
			if (hasParams("SecSignId", "User")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vEmail = getStringParam("EMail");
			if (StringUtil.hasText(vEmail)) {
				// Resolution throws 409 if the address maps to more than one SecSign ID and
				// returns null if it maps to none, which becomes the 404 below.
				String vSecSignId = findSecSignIdByEmail(vEmail, inReqCont, inConn);
				if (StringUtil.hasText(vSecSignId)) {
					result = listImagesBySecSignId(vSecSignId, vSigImgType, inReqCont, inConn);
				}
				else {
					throw new RestException("Did not find a SecSign ID for email address '" + vEmail + "'", 404);
				}
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (getParamCount() == 1) {
			// the only path parameter is the id of a single signature image
			result = getImageDetails(getLongParamByName("SPSignatureImage"), inReqCont, inConn);
		}
		else {
			// Reached with two or more parameters of which none is SecSignId, User or EMail, or
			// with none at all.
			throw wrongParameterCount();
		}
	}

	@Override
	protected void handleUpdate(RequestContext inReqCont, Connection inConn) throws SQLException, ServiceException, RestException {
		// Same dispatch as reads, but there is no single-image-by-id branch and SigImgType is not
		// read. The type of the new entry comes from the sigimgtypeid request parameter in
		// addImage.
		if (hasParams(new String[]{"SecSignId"})) {
			if (hasParams("User", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vSecSignId = getStringParam("SecSignId");
			if (StringUtil.hasText(vSecSignId)) {
				result = addImageBySecSignId(vSecSignId, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"User"})) {
			if (hasParams("SecSignId", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			Long vUserId = getLongParamByName("User");
			if (vUserId != null) {
				result = addImageByUser(vUserId, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"EMail"})) {
			if (hasParams("SecSignId", "User")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vEmail = getStringParam("EMail");
			if (StringUtil.hasText(vEmail)) {
				String vSecSignId = findSecSignIdByEmail(vEmail, inReqCont, inConn);
				if (StringUtil.hasText(vSecSignId)) {
					result = addImageBySecSignId(vSecSignId, inReqCont, inConn);
				}
				else {
					throw new RestException("Did not find a SecSign ID for email address '" + vEmail + "'", 404);
				}
			}
			else {
				throw wrongParameterCount();
			}
		}
		else {
			// Unlike reads and deletes, any other parameter set fails here as unknown rather than
			// as a wrong count.
			throw unknownParameter();
		}
	}

	@Override
	protected void handleDelete(RequestContext inReqCont, Connection inConn) throws SQLException, ServiceException, RestException {
		// Bulk deletions by SecSignId, User or EMail honour this filter; deletion of a single
		// image by id ignores it.
		Integer vSigImgType = getIntegerParam("SigImgType");

		if (hasParams(new String[]{"SecSignId"})) {
			if (hasParams("User", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vSecSignId = getStringParam("SecSignId");
			if (StringUtil.hasText(vSecSignId)) {
				// The SecSignID is loaded first because deleteImagesOfSecSignId needs its user
				// name for the ownership check and its user id for the deletion.
				deleteImagesOfSecSignId(loadSecSignId(vSecSignId, inReqCont, inConn), vSigImgType, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"User"})) {
			if (hasParams("SecSignId", "EMail")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			Long vUserId = getLongParamByName("User");
			if (vUserId != null) {
				deleteImagesOfSecSignId(loadSecSignIdById(vUserId, inReqCont, inConn), vSigImgType, inReqCont, inConn);
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (hasParams(new String[]{"EMail"})) {
			if (hasParams("SecSignId", "User")) {
				throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
			}
			String vEmail = getStringParam("EMail");
			if (StringUtil.hasText(vEmail)) {
				String vSecSignId = findSecSignIdByEmail(vEmail, inReqCont, inConn);
				if (StringUtil.hasText(vSecSignId)) {
					deleteImagesOfSecSignId(loadSecSignId(vSecSignId, inReqCont, inConn), vSigImgType, inReqCont, inConn);
				}
				else {
					throw new RestException("Did not find a SecSign ID for email address '" + vEmail + "'", 404);
				}
			}
			else {
				throw wrongParameterCount();
			}
		}
		else if (getParamCount() == 1) {
			// The single remaining parameter is taken as the image id; getImageById turns a null
			// or unknown id into item-not-found.
			deleteImageById(getLongParamByName("SPSignatureImage"), inReqCont, inConn);
		}
		else {
			throw wrongParameterCount();
		}
	}

	/**
	 * Returns null for no match, the single ID for one match, and throws 409 otherwise; two IDs
	 * sharing an address give "Found 2 SecSignID user ...".
	 */
	private String findSecSignIdByEmail(String inEmail, final RequestContext inReqCont, final Connection inConn) throws SQLException, ServiceException, RestException {
		AllSecSignIdUseDao vAllSecSignIdUseDao = new AllSecSignIdUseDao(inReqCont, getRequestContext());
		List<String> vSecSignids = vAllSecSignIdUseDao.findByEmail(inEmail, true, getOrgId(), inConn);
		if (vSecSignids.isEmpty()) {
			return null;
		}
		else if (CollectionUtils.size(vSecSignids) > 1) {
			throw new RestException("Found " + CollectionUtils.size(vSecSignids) + " SecSignID user for email address '" + inEmail + "'.", 409, inEmail);
		}
		else {
			return vSecSignids.get(0);
		}
	}

	/**
	 * Shared by detail reads and single deletes. Both a null id and an unknown id give
	 * item-not-found. An image whose owner belongs to another org gives 403, with the owner's org
	 * looked up through UserIdService.
	 */
	private SigImg getImageById(Long inSigImgId, SigImgMapper inSigImgMapper, RequestContext inReqCont, Connection inConn) throws ServiceException, SQLException, RestException {
		if (inSigImgId != null) {
			SigImg vSigImg = inSigImgMapper.findById(inSigImgId, inConn);
			if (vSigImg != null) {
				if (ObjectUtils.equalsSafe(ServiceLocator.getInstance().getService(UserIdService.class).findUserId(vSigImg.getUserId()).getOrgId(), getOrgId())) {
					return vSigImg;
				}
				else {
					throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get signature image details of a user in another org.", 403);
				}
			}
			else {
				throw itemNotFound(SigImg.class.getSimpleName(), (Object) inSigImgId);
			}
		}
		else {
			throw itemNotFound(SigImg.class.getSimpleName(), (Object) inSigImgId);
		}
	}

	private Map<String, Object> getImageDetails(Long inSigImgId, final RequestContext inReqCont, final Connection inConn) throws ServiceException, SQLException, RestException {
		SigImg vSigImg = getImageById(inSigImgId, new SigImgMapper(inReqCont, getRequestContext()), inReqCont, inConn);
		// The org check in getImageById has already passed; here the caller must also own the
		// image or hold the details right.
		if (CurrentUser.isOwner(vSigImg.getUserId()) || hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails")) {
			return SigImgMapper.toMap(vSigImg);
		}
		else {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete signature image.", 403);
		}
	}

	private Map<String, Object> listImagesBySecSignId(String inSecSignId, Integer inSigImgType, final RequestContext inReqCont, final Connection inConn) throws ServiceException, SQLException, RestException {
		// Resolving to the user id first means SecSignId and EMail lookups face the same
		// permission check as a lookup by User.
		return listImagesByUser(loadSecSignId(inSecSignId, inReqCont, inConn).getUserId(), inSigImgType, inReqCont, inConn);
	}

	private Map<String, Object> listImagesByUser(Long inUser, Integer inSigImgType, final RequestContext inReqCont, final Connection inConn) throws ServiceException, SQLException, RestException {
		// Ownership or either of the two list rights is enough.
		if (CurrentUser.isOwner(inUser) ||
				hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages") ||
				hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList")) {
			SigImgMapper vSigImgMapper = new SigImgMapper(inReqCont, getRequestContext());
			List<SigImg> vSigImgs;
			if (inSigImgType != null) {
				vSigImgs = vSigImgMapper.findByUserAndType(inUser, inSigImgType, inConn);
			}
			else {
				vSigImgs = vSigImgMapper.findByUser(inUser, inConn);
			}
			// Each image is converted with SigImgMapper.toMap into the returned map.
			return BaseDao.toIdMap(vSigImgs, SigImgMapper::toMap);
		}
		else {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get signature image list.", 403);
		}
	}

	private Map<String, Object> addImageBySecSignId(String inSecSignId, final RequestContext inReqCont, final Connection inConn)
			throws RestException, ServiceException, SQLException {
		// Both add paths resolve to a SecSignID and share addImage, so permission and validation
		// rules are identical.
		return addImage(loadSecSignId(inSecSignId, inReqCont, inConn), inReqCont, inConn);
	}

	private Map<String, Object> addImageByUser(Long inUser, final RequestContext inReqCont, final Connection inConn) throws RestException, ServiceException, SQLException {
		return addImage(loadSecSignIdById(inUser, inReqCont, inConn), inReqCont, inConn);
	}

	private Map<String, Object> addImage(SecSignID inSecSignID, final RequestContext inReqCont, final Connection inConn)
			throws RestException, ServiceException, SQLException {
		// the mere presence of the "fixed" parameter requires the right for fixed images
		if (hasRequestParam("fixed")) {
			// With fixed present, even the owner needs the fixed-image right, and the plain update
			// right no longer applies. Without it, ownership or the update right is enough.
			if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage")) {
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update a fixed signature image.", 403);
			}
		}
		else if (!CurrentUser.isOwner(inSecSignID.getUserId()) &&
				!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update signature image.", 403);
		}

		Logger.logInfo("Add signature image for user with ID '" + inSecSignID + "'.");
		byte[] vSigImgData = null;
		// A Base64 signatureimg parameter takes precedence; the uploaded sig_file is only
		// consulted when it is absent, and neither being present leaves the data null.
		if (hasRequestParam("signatureimg")) {
			vSigImgData = Base64Util.decode(getRequestParam(new String[]{"signatureimg"}));
			LogoValidator.validateLogoData(vSigImgData);
		}
		else {
			HttpContent vUploadFile = getRequest().getFile("sig_file");
			if (vUploadFile != null) {
				// The upload waits for the virus scan before its bytes are validated or stored.
				waitForUploadVirusScan(Collections.singletonList(vUploadFile), inReqCont, inConn);
				LogoValidator.validateLogoData(vUploadFile.getBytes());
				vSigImgData = vUploadFile.getBytes();
			}
		}

		String vSigText = getRequestParam(new String[]{"sigtext"});
		// Text and image are mutually exclusive. This conflict is reported before a missing
		// sigimgtypeid is.
		if (StringUtil.hasText(vSigText) && vSigImgData != null) {
			throw new RestException("Cannot set both, signature image and signature annotation signature text.", 400);
		}
		else if (!hasRequestParam("sigimgtypeid")) {
			throw new RestException("Cannot add signature image or signature annotation signature text. The signature image type is not given.", 400);
		}
		else {
			// A non-numeric sigimgtypeid makes Integer.parseInt throw NumberFormatException rather
			// than a RestException.
			int vSigImgTypeId = Integer.parseInt(getRequestParam(new String[]{"sigimgtypeid"}));
			// The type must match the payload. A text type with empty sigtext is rejected with
			// 400, and so is an image type with no image data.
			if (SigImgTypes.isTextType(vSigImgTypeId) && StringUtil.isNullOrEmpty(vSigText)) {
				throw new RestException("Cannot add signature text. The signature text is null or empty but the signature image type is set to '" + vSigImgTypeId + "'.", 400);
			}
			else if (SigImgTypes.isImageType(vSigImgTypeId) && vSigImgData == null) {
				throw new RestException("Cannot add signature image. The signature image is null but the signature image type is set to '" + vSigImgTypeId + "'.", 400);
			}
			else {
				Long vOperatorId = getSessionUserId();
				// Presence and value differ: "fixed=false" still required the fixed-image right
				// above, but stores a non-fixed entry.
				boolean vFixed = Boolean.parseBoolean(getRequestParam(new String[]{"fixed"}));
				boolean vDeleteExistingImage = Boolean.parseBoolean(getRequestParam(new String[]{"deleteexisting"}));
				SigImgMapper vSigImgMapper = new SigImgMapper(inReqCont, getRequestContext());
				AuditLogger vAuditLogger = new AuditLogger(inReqCont, getRequestContext());
				// deleteexisting removes all of the user's images of every type. If any of them is
				// fixed and the caller lacks the delete-fixed right, the request fails with 403
				// before anything is deleted or created.
				if (vDeleteExistingImage) {
					if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage") &&
							containsFixedImage(vSigImgMapper.findByUser(inSecSignID.getUserId(), inConn))) {
						throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a fixed signature image.", 403);
					}
					vSigImgMapper.deleteByUser(inSecSignID.getUserId(), inConn);
					// Code 3 is logged after deletions and code 2 after creation, matching the
					// codes used by the delete methods.
					vAuditLogger.log(inSecSignID.getUserId(), Long.valueOf(3L), null, null,
							vOperatorId, null, inConn);
				}
				// The image is created only after the optional bulk delete, so the new entry
				// survives it.
				SigImg vSigImg = vSigImgMapper.create(inSecSignID.getUserId(), vSigImgData, vSigText, vSigImgTypeId, vFixed, vOperatorId, inConn);
				vAuditLogger.log(inSecSignID.getUserId(), Long.valueOf(2L), null, null,
						vOperatorId, null, inConn);
				return SigImgMapper.toMap(vSigImg);
			}
		}
	}

	/**
	 * The org check in getImageById runs first. A fixed image then needs the delete-fixed right
	 * even for its owner, and a non-fixed one needs ownership or the delete right.
	 */
	private void deleteImageById(Long inSigImgId, final RequestContext inReqCont, final Connection inConn) throws RestException, ServiceException, SQLException {
		SigImgMapper vSigImgMapper = new SigImgMapper(inReqCont, getRequestContext());
		SigImg vSigImg = getImageById(inSigImgId, vSigImgMapper, inReqCont, inConn);
		if (ObjectUtils.isTrue(vSigImg.getFixed())) {
			if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage")) {
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a fixed signature image.", 403);
			}
		}
		else if (!CurrentUser.isOwner(vSigImg.getUserId()) &&
				!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage")) {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete signature image.", 403);
		}
		Logger.logInfo("Delete signature image with ID '" + inSigImgId + "'.");
		vSigImgMapper.deleteById(inSigImgId, inConn);
		AuditLogger vAuditLogger = new AuditLogger(inReqCont, getRequestContext());
		// The audit entry uses the owner id read before deletion, not the caller's id, which is
		// passed as the operator.
		vAuditLogger.log(vSigImg.getUserId(), Long.valueOf(3L), null, null,
				getSessionUserId(), null, inConn);
	}

	private void deleteImagesOfSecSignId(SecSignID inSecSignID, Integer inSigImgType, final RequestContext inReqCont, final Connection inConn) throws RestException, ServiceException, SQLException {
		// Ownership is checked by SecSign ID here, not by user id. Fixed images additionally
		// need the fixed-delete right.
		if (CurrentUser.isOwnSecSignId(inSecSignID.getUserName()) ||
				hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage")) {
			Logger.logInfo("Delete signature images of SecSignID '" + inSecSignID + "'");
			SigImgMapper vSigImgMapper = new SigImgMapper(inReqCont, getRequestContext());
			// Only images within the requested scope are checked. With a type filter, a fixed
			// image of another type does not block deletion, because deleteByUserAndType leaves it
			// untouched.
			if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage") &&
					containsFixedImage(inSigImgType == null ? vSigImgMapper.findByUser(inSecSignID.getUserId(), inConn)
							: vSigImgMapper.findByUserAndType(inSecSignID.getUserId(), inSigImgType, inConn))) {
				throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a fixed signature image.", 403);
			}
			if (inSigImgType == null) {
				vSigImgMapper.deleteByUser(inSecSignID.getUserId(), inConn);
			}
			else {
				vSigImgMapper.deleteByUserAndType(inSecSignID.getUserId(), inSigImgType, inConn);
			}
			AuditLogger vAuditLogger = new AuditLogger(inReqCont, getRequestContext());
			// One audit entry is written per bulk deletion, however many images were removed,
			// including none.
			vAuditLogger.log(inSecSignID.getUserId(), Long.valueOf(3L), null, null,
					getSessionUserId(), null, inConn);
		}
		else {
			throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete signature image.", 403);
		}
	}

	/**
	 * Stops at the first fixed image; an empty list yields false, so deleting a user with no
	 * images never needs the delete-fixed right.
	 */
	private static boolean containsFixedImage(List<SigImg> inSigImgs) {
		for (SigImg vSigImg : inSigImgs) {
			if (ObjectUtils.isTrue(vSigImg.getFixed())) {
				return true;
			}
		}
		return false;
	}
}
