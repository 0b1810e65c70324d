/*
 * Runs three flows. An Approval update starts an approval session in which the signer's registered
 * device signs caller-supplied hashes, and an Approval read with that session ID returns the
 * signatures once the session is finished. A Seal or Sign update signs the uploaded files. That
 * path reads its options from request parameters and resolves a stored config to an ID pair. It
 * turns each upload into a workflow document, with annotations for PDF signature types, and signs
 * them in one call. It then puts one file or a zip under "download" in result.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SignConfig;
import welroren.workflow.bo.WorkflDocument;

/**
 * this will seal all given documents with a seal config or sign all
 * given documents with a sign config or will send an approval request to
 * a user.
 */
public class SealSignAction extends WorkflowPortfolioProcessor {
    
    private static final Set<Integer> readAndUpdateMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readAndUpdateMethods;
    }

    //Returns the signatures of an approval session once it is finished
    @Override
    protected void handleRequest(RequestContext context, Connection con) throws RestException {
        // expecting two parameters for GET!
        if (getParamCount() != 2) {
            // Any count other than two, such as a bare Approval without a session ID, is refused
            // before a lookup.
            throw wrongParameterCount();
        }
        
        if("Approval".equals(getParamAt(0))) {
            // The session ID is the value that the Approval update puts under "authSession".
            final Long authSessionId = getLongParam(1);
            
            final AuthService mdc = getAuthService();
            final int statusCode;
            final AuthSession authSession;
            try {
                // Both lookups are scoped to the caller's org, and an EmailPatternException from
                // either becomes a 500.
                statusCode = mdc.getSessionState(authSessionId, getOrgId3()).getState();
                authSession = mdc.getAuthSession(authSessionId, getOrgId3());
            } catch (EmailPatternException e) {
                throw new RestException(e.getMessage(), 500, e);
            }
            //If request finished, add the signatures to result
            if(statusCode == 3) { //Finished
                // Only SignDocumentAction entries contribute and other entries are skipped; in any
                // state other than 3 result gets no "signatures" key.
                List<Map<String, String>> signatures = new ArrayList();
                for(TwoFactorAuthAction action : authSession.getEntries()) {
                    if(action instanceof SignDocumentAction) {
                        Map<String, String> signature = new HashMap();
                        final SignDocumentAction signDocAction = (SignDocumentAction) action;
                        // documentData holds the submitted hash text as UTF-8 bytes (see the
                        // Approval update), so decoding with UTF-8 returns that text unchanged;
                        // the signature bytes are Base64-encoded.
                        signature.put("originalHash", new String(signDocAction.getDocumentData(), StandardCharsets.UTF_8));
                        signature.put("signature", Base64.getEncoder().encodeToString(signDocAction.getSignature()));
                        signatures.add(signature);
                    }
                }
                result.put("signatures", signatures);
            }
        } else {
            throw unknownParameter();
        }
    }
    
    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws RestException {
        // Approval, Seal and Sign updates all take exactly one path parameter.
        if (getParamCount() != 1) {
            throw wrongParameterCount();
        }
        
        if("Approval".equals(getParamAt(0))) {
            final String secSignId = getRequestParam("secSignId");
            
            if(secSignId == null) {
                throw new RestException("Mandatory parameter 'secSignId' is not set.", 400);
            }
            
            final String description = getRequestParam("description");
            
            if(description == null) {
                throw new RestException("Mandatory parameter 'description' is not set.", 400);
            }
            
            // Only presence is checked here; the entries themselves are read from the parameter
            // map below, each giving a "hash" string and its "algorithm" name.
            if(getRequestParam("hashesToSign") == null) {
                throw new RestException("Mandatory parameter 'hashesToSign' is not set.", 400);
            }
            
            final List<TwoFactorAuthAction> hashes = new ArrayList();
            List<Map<String, String>> hashesToSign = MapUtils.getList(getParameters(), "hashesToSign");
            for(Map<String, String> hash : hashesToSign) {
                final String algorithm = hash.get("algorithm");
                final String hashValue = hash.get("hash");
                // The hash text is stored as UTF-8 bytes, which the Approval read later decodes
                // with the same charset.
                hashes.add(new SignDocumentAction(hashValue.getBytes(StandardCharsets.UTF_8), algorithm));
            }

            List<String[]> metadata = new ArrayList();
            final List<Map<String, String>> metadataMapsList = MapUtils.getList(getParameters(), "metadata");
            if(metadataMapsList != null) {
                // Each metadata map becomes a [label, text] pair for the approval request. A map
                // without label or text is rejected with status 400.
                for(Map<String, String> map : metadataMapsList) {
                    if(map.get("label") == null || map.get("text") == null) {
                        throw new RestException("Mandatory parameter 'metadata' entry lacks label or text.", 400);
                    }
                }
                // Without a metadata parameter the list passed to the session request stays empty,
                // not null.
                metadata = metadataMapsList.stream().map(map -> new String[]{map.get("label").toString(), map.get("text").toString()}).collect(Collectors.toList());
            }
            
            final SecSignID authenticatedSigner = loadSecSignId(secSignId, context, con);
            
            final AuthService mdc = getAuthService();
            final boolean isEligible;
            try {
                // A signer without a registered mobile device is refused with 404, as the
                // exception message states, because no device could confirm the action.
                isEligible = mdc.hasMobileDevices(authenticatedSigner, con);
            } catch (DatabaseException | EmailPatternException ex) {
                throw new RestException("Database error during hasMobileDevices call", 500, ex);
            }
            if(!isEligible) {
                throw new RestException("User is not eligible for this action, as there is no device registered to confirm the action", 404);
            }
            
            final IdProfileDao upd = new IdProfileDao(context, getRequestContext());
            final String approvalSubject;
            final String approvalMessage;
            try {
               // Subject and message come from e-mail patterns in the signer's profile language:
               // the language code becomes an index, and both patterns are looked up for the org's
               // default e-mail group and decoded as UTF-8.
               final IdProfile profile = upd.loadProfile(authenticatedSigner.getUserIdId(), con);
               final int indexOfCode = LanguageDao.indexOfCode(profile.getLanguage());
               
               final Integer emailGroupId72 = Integer.valueOf(72);
               final Long defaultEMailGroupId = DefaultEMailGroup.getDefaultEMailGroupId(emailGroupId72, getOrgId3());
               final SignerTO approvalSubjectTO = EmailPatternUtils.loadPatternTo(71, defaultEMailGroupId, indexOfCode, getOrgId3());
               approvalSubject = new String(approvalSubjectTO.getSignature(), StandardCharsets.UTF_8);
               final SignerTO approvalMessageTO = EmailPatternUtils.loadPatternTo(72, defaultEMailGroupId, indexOfCode, getOrgId3());
               approvalMessage = new String(approvalMessageTO.getSignature(), StandardCharsets.UTF_8);
            } catch (ServiceException | SQLException | EmailPatternException ex) {
                // Any profile or pattern failure is rethrown without an explicit status code.
                throw new RestException("Error during fetching of email patterns", ex);
            }
            // The description goes on its own line after the pattern message: "Please approve"
            // with description "Invoice 7" gives "Please approve\nInvoice 7".
            final AuthSessionRequest asr = new AuthSessionRequest(approvalSubject, approvalMessage + "\n" + description, metadata);
            
            // The session carries the hash actions built above; its ID is what the caller later
            // sends to the Approval read.
            final AuthSession session = createAuthSession(secSignId, "SecSign ID Server", AppUrls.getBaseUrlByOrgId(getOrgId3()),"SecSign ID REST", "SecSign ID Server", false, true, false, asr, 0, null, hashes, con);
            
            result.put("authSession", session.getId());
        } else if(hasParams("Seal") || hasParams("Sign")) {
            // get the files
            List<HttpContent> documents = getRequest().getAllFiles();
            // check them if they are allowed.
            if (StringUtil.isNotEmpty(loadCurrentWorkflowConf().getValue("alloweduplfileext"))) {
                UploadDocRequestService uploadDocRequestService = ServiceLocator.getInstance().getService(UploadDocRequestService.class);
                for (HttpContent doc : documents) {
                    uploadDocRequestService.checkUploadedDocument(doc, getOrgId3());
                }
            }
            
            HasIdPair sealOrSignConfig = null;
            // An ID parameter wins over a name parameter. Each lookup throws 404 itself when
            // nothing matches, so neither assignment leaves the config null.
            if (hasParams("Seal")) {
                if (hasRequestParam("sealconfigid")) {
                    Long sealConfId = getLongFirst("sealconfigid");
                    Logger.logSevere("Request to seal a single document with sealconfigid " + sealConfId);
                    sealOrSignConfig = getSealConfigById(sealConfId, context, con);
                } else if (hasRequestParam("sealconfigname")) {
                    String sealConfName = getRequestParam("sealconfigname");
                    Logger.logSevere("Request to seal a single document with sealconfig name " + sealConfName);
                    sealOrSignConfig = getSealConfigByName(sealConfName, context, con);
                } else {
                    throw new RestException("No seal config was given through either sealconfigid or sealconfigname", 400);
                }
            }
            if (hasParams("Sign")) {
                if (hasRequestParam("signconfigid")) {
                    Long signConfId = getLongFirst("signconfigid");
                    Logger.logSevere("Request to sign a single document with signconfigid " + signConfId);
                    sealOrSignConfig = getSignConfigById(signConfId, context, con);
                } else if (hasRequestParam("signconfigname")) {
                    String signConfName = getRequestParam("signconfigname");
                    Logger.logSevere("Request to sign a single document with signconfig name " + signConfName);
                    sealOrSignConfig = getSignConfigByName(signConfName, context, con);
                } else {
                    throw new RestException("No sign config was given through either signconfigid or signconfigname", 400);
                }
            }
            
            if (sealOrSignConfig == null) {
                throw new RestException("No seal or sign config was found. Cannot create signature.", 404);
            }
            
            // Optional flags default to off when their parameters are absent, and the response
            // type defaults to zip.
            boolean companyStampVisible = false;
            if (hasRequestParam("companystampvisible")) {
                companyStampVisible = Boolean.parseBoolean(getRequestParam("companystampvisible"));
            }
            
            String responseType = "zip";
            if (hasRequestParam("responsetype")) {
                responseType = getRequestParam("responsetype");
            }
            
            // The workflow configuration gives the default. Any of the three spellings of the
            // request parameter overrides it, and any value other than "true" (ignoring case)
            // turns it off.
            boolean replaceUnsafe = loadCurrentWorkflowConf().isReplaceUnsafeFilenameChars();
            if (hasAnyRequestParam("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars")) {
                replaceUnsafe = Boolean.parseBoolean(getRequestParam("replaceunsafefilenamechars", "replaceUnsafeFilenameChars", "ReplaceUnsafeFilenameChars"));
            }
            
            boolean addqesttimestamp = false;
            if (hasRequestParam("generatetimestamp")) {
                addqesttimestamp = Boolean.parseBoolean(getRequestParam("generatetimestamp"));
            }
            
            SignatureType sigType = SignatureType.AUTO;
            SignatureFileType sigFileType = SignatureFileType.AUTO;
            // One signaturetype value sets both the signature type and its file type. Without it
            // both stay AUTO, and putSingleDownload then picks from whichever result list is
            // filled.
            if (hasRequestParam("signaturetype")) {
                sigType = SignatureType.parse(getRequestParam("signaturetype"));
                sigFileType = SignatureType.fileTypeOf(getRequestParam("signaturetype"));
            }

            boolean suppliedDocHash = false;
            // Supplied hashes are accepted only for SHA-256, compared ignoring case: "sha-256"
            // passes, while "SHA-512" is rejected with 400.
            if(hasRequestParam("supplieddochashesalg")) {
                if(!"SHA-256".equalsIgnoreCase(getRequestParam("supplieddochashesalg"))) {
                    throw new RestException("Only SHA-256 is supported for supplying document hashes instead of full documents. Please get in contact with Example Corp. support to request support for other hash algorithms.", 400);
                }
                
                suppliedDocHash = true;
            }
            
            // A null list here is what the visible-stamp check below rejects.
            List<Map<String, Object>> sigPositionList = MapUtils.getList(getParameters(), "sigpos");
            
            // Together with the next check, this guarantees that the visible-stamp branch of
            // buildAnnotationItems runs only for a seal and always has a non-null position list.
            if(companyStampVisible && hasParams("Sign")) {
                throw new RestException("visible company stamps are currently not supported for the Sign operation, please get in contact with Example Corp. support to request this feature", 400);
            }
            if(companyStampVisible && sigPositionList == null) {
                throw new RestException("sigpos parameter is mandatory when companystampvisible is true, received sigpos: " + getRequestParam("sigpos"), 400);
            }
            
            String companyStampText = null;
            if(hasRequestParam("companystamptext")) {
                companyStampText = getRequestParam("companystamptext");
            }
            
            // An empty upload is rejected only here, after the upload check and the config lookup,
            // so a missing config is reported before a missing document.
            if (documents.isEmpty()) {
                throw new RestException("Error while sealing pdf documents. Reason: No document was given", 400);
            }
            boolean sealNotSign = hasParams("Seal");
            
            // responsetype is compared case-sensitively: "singlepdf" allows exactly one document
            // and "zip" any number, so "ZIP" falls through to the 400 below.
            if (responseType.equals("singlepdf")) {
                if (documents.size() > 1) {
                    throw new RestException("Error while signing a single pdf document. Reason: More than one document was given with responseType 'singlepdf'", 400);
                }
                // Only the primary and secondary ID of the resolved config reach the signing step.
                WorkflowSignatureContext signContext = sealSingleDocument(
                        documents,
                        companyStampVisible, companyStampText, addqesttimestamp, sigPositionList,
                        sealOrSignConfig.getPrimaryId(), sealOrSignConfig.getSecondaryId(), sealNotSign, sigType, sigFileType, suppliedDocHash, context, con);
                putSingleDownload(signContext, sigType);
            } else if (responseType.equals("zip")) {
                WorkflowSignatureContext signContext = sealMultipleDocuments(
                        documents,
                        companyStampVisible, companyStampText, addqesttimestamp, sigPositionList,
                        sealOrSignConfig.getPrimaryId(), sealOrSignConfig.getSecondaryId(), sealNotSign, sigType, sigFileType, suppliedDocHash, context, con);
                putZipDownload(signContext, replaceUnsafe, sigType);
            } else {
                throw new RestException("responsetype must be either 'singlepdf' or 'zip', but was: " + responseType, 400);
            }
        } else {
            throw unknownParameter();
        }
    }

	/**
	 * Looks up the seal config by ID within the caller's org. A missing config and a service or
	 * SQL failure both surface as 404, the latter with its cause attached.
	 */
	private final HasIdPair getSealConfigById(Long sealConfigId, RequestContext context, Connection con) throws RestException {
		final SealConfig sealConfig;
		try {
			final SealConfigService sealConfigService = new SealConfigService(context, getRequestContext());
			sealConfig = sealConfigService.findById(sealConfigId, getOrgId3(), con);
			if (sealConfig == null) {
				throw new RestException("The seal config with ID '" + sealConfigId + "' could not be found in org with ID '" + getOrgId3() + "'", 404);
			}
		} catch (ServiceException | SQLException ex) {
			throw new RestException("The seal config with ID '" + sealConfigId + "' could not be found in org with ID '" + getOrgId3() + "'", 404, ex);
		}
		return sealConfig;
	}

	/**
	 * Same lookup and error handling as getSealConfigById, matched by name.
	 */
	private final HasIdPair getSealConfigByName(String sealConfigName, RequestContext context, Connection con) throws RestException {
		final SealConfig sealConfig;
		try {
			final SealConfigService sealConfigService = new SealConfigService(context, getRequestContext());
			sealConfig = sealConfigService.findByName(sealConfigName, getOrgId3(), con);
			if (sealConfig == null) {
				throw new RestException("The seal config with name '" + sealConfigName + "' could not be found in org with ID '" + getOrgId3() + "'", 404);
			}
		} catch (ServiceException | SQLException ex) {
			throw new RestException("The seal config with name '" + sealConfigName + "' could not be found in org with ID '" + getOrgId3() + "'", 404, ex);
		}
		return sealConfig;
	}

	/**
	 * Sign-config counterpart of getSealConfigById, with the same 404 handling.
	 */
	private final HasIdPair getSignConfigById(Long signConfigId, RequestContext context, Connection con) throws RestException {
		final SignConfig signConfig;
		try {
			final SignConfigService signConfigService = new SignConfigService(context, getRequestContext());
			signConfig = signConfigService.findById(signConfigId, getOrgId3(), con);
			if (signConfig == null) {
				throw new RestException("The sign config with ID '" + signConfigId + "' could not be found in org with ID '" + getOrgId3() + "'", 404);
			}
		} catch (ServiceException | SQLException ex) {
			throw new RestException("The sign config with ID '" + signConfigId + "' could not be found in org with ID '" + getOrgId3() + "'", 404, ex);
		}
		return signConfig;
	}

	/**
	 * Sign-config counterpart of getSealConfigByName, with the same 404 handling.
	 */
	private final HasIdPair getSignConfigByName(String signConfigName, RequestContext context, Connection con) throws RestException {
		final SignConfig signConfig;
		try {
			final SignConfigService signConfigService = new SignConfigService(context, getRequestContext());
			signConfig = signConfigService.findByName(signConfigName, getOrgId3(), con);
			if (signConfig == null) {
				throw new RestException("The sign config with name '" + signConfigName + "' could not be found in org with ID '" + getOrgId3() + "'", 404);
			}
		} catch (ServiceException | SQLException ex) {
			throw new RestException("The sign config with name '" + signConfigName + "' could not be found in org with ID '" + getOrgId3() + "'", 404, ex);
		}
		return signConfig;
	}

	/**
	 * Logs each file name and delegates to buildSealResult; service and SQL failures become a 500
	 * that names the document list.
	 */
	private final WorkflowSignatureContext sealSingleDocument(
            List<HttpContent> documents,
            boolean companyStampVisible, String companyStampText, boolean addqesttimestamp, List<Map<String, Object>> sigPositionList,
            Long sealConfigId, Long sealSigProviderId, boolean sealNotSign, SignatureType sigType, SignatureFileType sigFileType, boolean isSuppliedDocHash, RequestContext context, Connection con) throws RestException {
		Logger.logInfo("Sign single PDF document with given remote signature provider with ID '" + sealConfigId + "' or certificate user ID '" + sealSigProviderId + "'.");
		if (CollectionUtils.isNotEmpty(documents)) {
			for (HttpContent prepared : documents) {
				Logger.logNotice("Given document: " + prepared.getFileName());
			}
		}
		try {
			return buildSealResult(documents, companyStampVisible, companyStampText, addqesttimestamp, sigPositionList, sealConfigId, sealSigProviderId, sealNotSign, sigType, sigFileType, isSuppliedDocHash, context, con);
		} catch (ServiceException | SQLException ex) {
			throw new RestException("Error while sealing single document " + documents
					+ " Reason: " + ex.getLocalizedMessage(), 500, ex);
		}
	}

	/**
	 * Same flow as sealSingleDocument, with only the log text and error message differing; the
	 * one-document limit of singlepdf is enforced by the caller.
	 */
	private final WorkflowSignatureContext sealMultipleDocuments(List<HttpContent> documents, 
            boolean companyStampVisible, String companyStampText, boolean addqesttimestamp, List<Map<String, Object>> sigPositionList,
            Long sealConfigId, Long sealSigProviderId, boolean sealNotSign, SignatureType sigType, SignatureFileType sigFileType, boolean isSuppliedDocHash, RequestContext context, Connection con) throws RestException {
		Logger.logInfo("Sign multiple PDF docments with given remote signature provider with ID '" + sealConfigId + "' or certificate user ID '" + sealSigProviderId + "'.");
		if (CollectionUtils.isNotEmpty(documents)) {
			for (HttpContent prepared : documents) {
				Logger.logNotice("Given document: " + prepared.getFileName());
			}
		}
		try {
			return buildSealResult(documents, companyStampVisible, companyStampText, addqesttimestamp, sigPositionList, sealConfigId, sealSigProviderId, sealNotSign, sigType, sigFileType, isSuppliedDocHash, context, con);
		} catch (ServiceException | SQLException ex) {
			throw new RestException("Error while sealing multiple documents " + documents
					+ " Reason: " + ex.getLocalizedMessage(), 500, ex);
		}
	}

	private final void putSingleDownload(WorkflowSignatureContext workflowSignContext, SignatureType sigType) {
		Logger.logNotice("Sealing a single document finished");
		// PADES, or AUTO when signing produced PDF documents, returns the first PDF under its own
		// file name.
		if (sigType == SignatureType.PADES || (sigType == SignatureType.AUTO && CollectionUtils.isNotEmpty(workflowSignContext.getPdfDocuments()))) {
			PdfDocument signedDocument = workflowSignContext.getPdfDocuments().get(0);
			//we used the document name to put it right back
			//TODO: maybe use a random name?
			String filename = signedDocument.getFileName();
			Logger.logNotice("Returning sealed document as " + filename);
			result.put("download", new HttpContent(signedDocument.getRawBytes(), filename));
		}
		// This check runs after the PDF case, so for AUTO with both PDFs and signature files the
		// first signature file replaces the PDF under "download". A type named in neither
		// condition, or AUTO with both lists empty, sets no download.
		if (sigType == SignatureType.CADES_DETACHED || sigType == SignatureType.ENVELOPE_CADES || sigType == SignatureType.JADES || sigType == SignatureType.XADES
				|| (sigType == SignatureType.AUTO && CollectionUtils.isNotEmpty(workflowSignContext.getSignatureFiles()))) {
			HttpContent signedDocument = workflowSignContext.getSignatureFiles().get(0);
			Logger.logNotice("Returning signature file as " + signedDocument.getFileName());
			result.put("download", signedDocument);
		}
	}

	private final void putZipDownload(WorkflowSignatureContext workflowSignContext, boolean replaceUnsafe, SignatureType sigType) throws RestException {
		// replaceUnsafe and sigType are passed through unchanged to
		// DocAccessUtil.createZipDownload, which builds the archive.
		HttpContent downloadZip = DocAccessUtil.createZipDownload(workflowSignContext, replaceUnsafe, sigType);
		result.put("download", downloadZip);
	}
    
    /**
     * Builds one workflow document per upload in upload order, plus one annotation list per
     * document for PDF signature types, and signs all documents in a single signDocuments call.
     */
    private final WorkflowSignatureContext buildSealResult(List<HttpContent> documents,
			boolean companyStampVisible, String companyStampText, boolean addqesttimestamp, List<Map<String, Object>> sigPositionList,
			Long sealConfigId, Long sealSigProviderId, boolean sealNotSign, @NotNull SignatureType sigType, @NotNull SignatureFileType sigFileType, boolean isSuppliedDocHash,
			RequestContext context, Connection con) throws ServiceException, SQLException, RestException {
        List<WorkflDocument> docs = new ArrayList();
        List<List<PDFAnnotationDataItem>> annItmsList = new ArrayList();
        
        Map<String, Object> paramMap2 = getParameters();
        // Both annotation templates are loaded once and reused for every document.
        SigAnnotation sa = loadSigAnnotation(4, context, con);
        SigAnnotation citSa = loadSigAnnotation(6, context, con);
        
        //Transform all given documents to WorkflowDocuments
        for (HttpContent doc : documents) {
			WorkflDocument wflDoc = new WorkflDocument();
			wflDoc.setContent(doc.getContent());
			wflDoc.setFileName(doc.getFileName());
			docs.add(wflDoc);
            
            //Build Seal fields (if requested)
            if(sigType.isPdf()) {
                final List<PDFAnnotationDataItem> sealItems = buildAnnotationItems(wflDoc, sigPositionList, companyStampVisible, companyStampText, sealNotSign, sa, citSa, paramMap2, null, context, con);
                annItmsList.add(sealItems);
            }
        }
        
        List<PortfolioDocumentContext> portDocContexts = new ArrayList();
        
        for(int i = 0; i < docs.size(); ++i) {
            //Add document into the portfolio document context
            //(The Workflow/Portfolio IDs are not needed here)
            portDocContexts.add(new PortfolioDocumentContext(null, null, docs.get(i)));
            
            //Attach annotations
            if(sigType.isPdf()) {
                portDocContexts.get(i).setPdfAnnotationDataItems(annItmsList.get(i));
            }
        }

        // sign them!
        return signDocuments(portDocContexts, sealConfigId, sealSigProviderId, sealNotSign, addqesttimestamp, sigType, sigFileType, isSuppliedDocHash, context, con);
    }

    /**
     * The signature annotations of a document to seal or sign: none for a document that is no PDF;
     * for a seal with a visible company stamp one annotation at each position of sigPositionList
     * (as createAnnotationFromMap reads a position) with the stamp text as its description, else one
     * invisible annotation. Each is completed with the layout of sigAnnotation and the defaults of
     * sigDefAnnotation.
     */
    private final List<PDFAnnotationDataItem> buildAnnotationItems(WorkflDocument document, List<Map<String, Object>> sigPositionList,
            boolean companyStampVisible, String companyStampText, boolean sealNotSign, SigAnnotation sigAnnotation,
            SigAnnotation sigDefAnnotation, Map<String, Object> userParams, Long ltaOrgId, RequestContext context, Connection con)
            throws RestException {
        final List<PDFAnnotationDataItem> items = new ArrayList<>();
        // The test looks at the content bytes, not at the file name.
        if (!StringUtil.isPdf(document.getContentBytes())) {
            return items;
        }
        // Under the update handler's checks, this branch is reached only for a seal with a
        // non-null sigPositionList.
        if (sealNotSign && companyStampVisible) {
            for (Map<String, Object> position : sigPositionList) {
                final PDFAnnotationDataItem item = createAnnotationFromMap(position);
                if (companyStampText != null) {
                    item.setPdfSigDescription(companyStampText);
                }
                // One annotation per position, so two sigpos entries put two stamps on the
                // document.
                items.add(buildAnnotation(item, sigAnnotation, sigDefAnnotation, null, false, userParams, ltaOrgId, context, con));
            }
        } else {
            final PDFAnnotationDataItem item = buildAnnotationItem(null, 0, -1, -1, false, -1, -1, true, false, null, false);
            items.add(buildAnnotation(item, sigAnnotation, sigDefAnnotation, null, false, userParams, ltaOrgId, context, con));
        }
        return items;
    }

	/**
	 * Deletes are refused.
	 */
	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowed();
	}
}
