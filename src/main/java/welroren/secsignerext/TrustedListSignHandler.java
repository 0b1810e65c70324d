/*
 * Signs an uploaded document with a caller-supplied PKCS#12 soft key and lets the caller download
 * the result; only read and update methods are allowed. A POST checks the signing right, requires
 * a non-empty "sig_file", a "softkeypkcs12" part and a non-empty "pwd", registers a signature
 * process holding the document and key, finishes it at once with one signing request and returns a
 * status map of the process. A GET with "download-sig" or "download" returns the signature or the
 * document of the process named in the first URL parameter. The empty HTML is a download page for
 * a signed process or the upload form.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;
import welroren.user.bo.IdProfile;

/*****************************************************************************
 The REST resource to create a trusted list signature. It implements the GET
 and POST methods.

 A POST request uploads the document to sign as multipart form value
 "sig_file" together with a software key in PKCS#12 format ("softkeypkcs12")
 and its password ("pwd"). The signature is created with this software key and
 the response holds the status of the signature process, for example its ID
 as member "sigprocessid".

 A GET request with the parameter "download-sig" or "download" returns the
 signature or the document of the signature process specified as URL
 parameter.
 *****************************************************************************/
public class TrustedListSignHandler extends SignatureProcessBase
{
    private static final Set<Integer> ALLOWED_METHODS = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return ALLOWED_METHODS;
    }


    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        // The same signing right guards both GET and POST.
        if ( !hasDataRight ("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to sign a trusted list.",
                                     403);
        }

        IncomingHttpRequest req = getRequest();

        // A GET without either download parameter leaves the result untouched.
        if (hasRequestParam("download-sig") ||
            null != req.getStringParam("download"))
        {
            try
            {
                // The download always uses the first document of the process, whatever index the
                // parameter carries.
                SignatureDocument sigDoc = getSignatureProcess (serverSession, getParamAt (0)).getDocument (0);
                HttpContent f;

                // The signature file is returned when "download-sig" yields a string value,
                // otherwise the original document with its name.
                if (null != req.getStringParam("download-sig"))
                {
                    f = new HttpContent (sigDoc.getSignatureBytes(), sigDoc.getSignatureFileName());
                }
                else
                {
                    f = new HttpContent (sigDoc.getDocumentBytes(), sigDoc.getDocumentName());
                }

                result.put ("download", f);
            }
            catch (Exception e)
            {
                // Any exception in the block, such as a missing process or document, is logged and
                // reported as 404 with a fixed message.
                Logger.logStackTrace (e);
                throw new RestException ("Did not find a downloadable document for the requested signature process.",
                                         404);
            }
        }
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws RestException, ServiceException, SQLException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to sign a trusted list.",
                                     403);
        }

        IncomingHttpRequest req = getRequest();
        HttpContent fileToSign = req.getFile ("sig_file");

        // A zero-byte upload is rejected like a missing one, with the catalog message in the
        // request language.
        if (null == fileToSign || 1L > fileToSign.getSize())
        {
            throw new RestException (ErrorCatalog.getMessage (getLanguage(), 56900001),
                                     400);
        }

        HttpContent swKeyFile = req.getFile ("softkeypkcs12");

        if (null == swKeyFile)
        {
            throw new RestException ("No software key in PKCS#12 format uploaed.",
                                     400);
        }

        byte[] swKeyBytes = swKeyFile.getBytes();
        String swKeyPwd = req.getStringParam ("pwd");

        // An empty password is rejected as well as a missing one, so on this path finishSignature
        // always receives a non-empty password.
        if (null == swKeyPwd || swKeyPwd.isEmpty())
        {
            throw new RestException ("No password/PIN for the uploaded softkey specified.",
                                     400);
        }

        // Start, finish and status run within one request; the returned process ID is the only
        // link between the three calls.
        String sigProcessId = startSignature (CollectionUtils.toList (new HttpContent[] { fileToSign }), swKeyBytes, swKeyPwd, requestContext, con);

        finishSignature(sigProcessId, requestContext, con);

        result = getSignatureStatus (sigProcessId, requestContext, con);
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }


    /**
     * Wraps each upload in a SignatureDocument with its file name, type and bytes, creates a
     * process for the current organization owned by the session user when a session exists, parks
     * the key bytes and password in the process and registers it, returning the registry's process
     * ID.
     */
    private final String startSignature (List<HttpContent> filesToSign, byte[] swKeyBytes, String swKeyPwd,
                                         RequestContext requestContext, Connection con)
        throws RestException, ServiceException
    {
        // An empty list gets the same catalog error as an empty upload in handleUpdate.
        if (CollectionUtils.isEmpty (filesToSign))
        {
            throw new RestException (ErrorCatalog.getMessage (getLanguage(), 56900001),
                                     400);
        }

        Logger.logInfo ("Create signature creation process for: " + filesToSign);

        List<SignatureDocument> signDocs = new ArrayList<> (filesToSign.size());

        for (HttpContent f : filesToSign)
        {
            SignatureDocument signDoc = new SignatureDocument();

            signDoc.setDocumentName (FileNameUtils.getFileName (f.getFileName()));
            signDoc.setFileType (f.getFileType());
            signDoc.setDocumentBytes (f.getBytes());
            signDocs.add (signDoc);
        }

        BaseSignatureProcess sigInfo = new BaseSignatureProcess (getOrgId());

        if (null != serverSession)
        {
            sigInfo.setOwnerId (serverSession.getUserId());
        }

        sigInfo.setDocuments (signDocs);
        // store the encrypted soft key data in the signature process
        sigInfo.setPdfDocument (swKeyBytes);
        // store the password for the encrypted soft key in the signature process
        sigInfo.setFileName (swKeyPwd);

        // The key and password reach finishSignature only through this registered process, which
        // reads them back through the same two accessors.
        String processId = SignatureProcessRegistry.registerProcess (sigInfo, getOrgId());

        return processId;
    }


    /**
     * Loads the process, takes the key and password out of it, builds the signature annotation,
     * creates one document signature per document, sends them in a single request to the signing
     * client and verifies the returned signatures against the process.
     */
    private final void finishSignature (String sigProcessId, RequestContext requestContext, Connection con)
        throws RestException, SQLException, ServiceException
    {
        Logger.logInfo ("Finish signature creation process for signature process id " + sigProcessId);

        BaseSignatureProcess sigInfo = getSignatureProcess (serverSession, sigProcessId);

        // A process that cannot be found gives 404 before any key data is touched.
        if (null == sigInfo)
        {
            throw new RestException ("Did not find a signature process for id '" + sigProcessId + "'.",
                                     404);
        }

        byte[] encryptedSwKeyBytes = sigInfo.getPdfDocument();
        String keyPwd = sigInfo.getFileName();
        // the soft key and its password are only kept in the process until they are read for signing
        sigInfo.setPdfDocument (null);
        sigInfo.setFileName (null);
        SecPkiSigningClient secPkiClient = new SecPkiSigningClient (requestContext, getConnection());
        // The SecSignID of the logged-in user is loaded even when a soft key is used, because its
        // profile feeds the annotation.
        SecSignID sigId = loadSecSignId (serverSession.getLoginIdentifier(), requestContext, con);

        // A key without a password gives 400; without a key the request falls back to the user's
        // SecSignID below.
        if (null != encryptedSwKeyBytes && null == keyPwd)
        {
            throw new RestException ("If a soft key has been uploaded to sign this request "
                                     + "with then a decryption password for the softkey must be given in the request too.",
                                     400);
        }

        IdProfile sigIdProf = loadIdProfileForId (sigId, requestContext);

        // create annotation data from parameters specified in the current request
        PDFAnnotationDataItem annot = createAnnotationFromMap(getParameters());
        // load the two required signature annotation layouts for the PDF documents to sign
        SigAnnotation sigAnnInvisible = loadSigAnnotation (2, requestContext, con);
        SigAnnotation sigAnnVisible = loadSigAnnotation (6, requestContext, con);
        // build the signature annotation from the request parameters and the two signature annotation layouts
        PDFAnnotationDataItem annotateVisible = buildAnnotation(annot, sigAnnInvisible, sigAnnVisible, sigIdProf, false, getParameters(), null, requestContext, con);
        // assemble the annotation to set on PDF documents to sign
        PDFAnnotationDataItem[] pdfAnnots = { annotateVisible };
        List<SignatureDocument> sigDocs = sigInfo.getDocuments();
        List<DocumentSig> sigsToCreate = new LinkedList<>();

        for (SignatureDocument sigDoc : sigDocs)
        {
            byte[] docBytes = getDocumentBytes (sigDoc, requestContext, con);
            // The type stays 0 for content that is neither PDF nor XML; only PDF documents get the
            // annotations set on them, though the same array is passed to createDocumentSig for
            // every type.
            int docType = 0;

            if (StringUtil.isPdf (docBytes))
            {
                docType = 3;
                // set the annotation on the particular document to sign: this is only done for PDF documents
                sigDoc.setAnnotations (pdfAnnots);
            }
            else if (StringUtil.isXml (docBytes, null))
            {
                // mark XML documents with their own document type
                docType = 4;
            }

            // The value passed as timestamp is the document ID, else the file ID, else the current
            // time in milliseconds, which is then also stored as the document ID.
            Long timestamp = sigDoc.getDocumentId();

            if (null == timestamp)
            {
                timestamp = sigDoc.getFileId();
            }

            if (null == timestamp)
            {
                timestamp = System.currentTimeMillis();
                sigDoc.setDocumentId (timestamp);
            }

            DocumentSig docSig = createDocumentSig (docBytes, sigDoc.getDocumentName(), docType, timestamp, pdfAnnots,
                                                    sigDoc.getFormFieldValues(),
                                                    sigDoc.isFormFieldsReadOnly(),
                                                    requestContext);

            sigsToCreate.add (docSig);
        }

        ReqSign signCmd = new ReqSign();

        // The signing request waits for card and PIN for up to 10 seconds.
        signCmd.setWaitForCardAndPin (true);
        signCmd.setWaitForCardAndPinTimeoutSeconds (10);

        // With a soft key the request carries the key and its password; otherwise it names the
        // user by the SecSignID's user ID.
        if (null != encryptedSwKeyBytes)
        {
            signCmd.setEncryptedSoftkey (encryptedSwKeyBytes);
            signCmd.setSoftkeyPassword (keyPwd);
        }
        else
        {
            signCmd.setUserId (sigId.getUserIdId().intValue());
        }

        // All documents go into one request, in the order of the process.
        signCmd.setDocumentSig (sigsToCreate.toArray (new DocumentSig[0]));

        SecPkiSignResult secPkiResults = secPkiClient.requestSignature (signCmd, getOrgId(), con);

        Logger.logInfo ("Signature creation result: SecPKIStatus=" + secPkiResults.getStatusCode());

        // Any status code other than 0 aborts with the signing service's status message;
        // signatures are only verified on success.
        if (0 != secPkiResults.getStatusCode())
        {
            throw new RestException (secPkiResults.getStatusMsg());
        }

        verifySignatures (sigInfo, secPkiResults.getDocumentSigs(), requestContext, con);
    }


    /**
     * Builds the response map for one document of the process, chosen by the download index.
     */
    private final Map<String, Object> getSignatureStatus (String sigProcessId, RequestContext requestContext, Connection con)
        throws RestException
    {
        BaseSignatureProcess process = getSignatureProcess (serverSession, sigProcessId);
        Map<String, Object> sigStatus = new HashMap<> ();

        if (null == process)
        {
            throw new RestException ("Did not find a signature process for id '" + sigProcessId + "'.",
                                     404);
         }

        // A POST normally carries no download parameter, so document 0 is reported; "download=1"
        // would select the second document.
        int docIndex = getDownloadIndex().intValue();
        SignatureDocument sigDoc = process.getDocument (docIndex);
        byte[] docBytes = getDocumentBytes (sigDoc, requestContext, con);

        sigStatus.put ("docfilename", sigDoc.getDocumentName());
        sigStatus.put ("docfilesize", docBytes.length);
        sigStatus.put ("sigfilename", sigDoc.getSignatureFileName());
        // The signature size is 0 while no signature bytes exist.
        sigStatus.put ("sigfilesize", (null != sigDoc.getSignatureBytes() ? sigDoc.getSignatureBytes().length : 0));
        // These members are fixed: no page and no workflow ID are reported.
        sigStatus.put ("signatureonpage", 0);
        sigStatus.put ("sigprocessid", sigProcessId);
        sigStatus.put ("numberofdocs", process.getDocumentCount());
        sigStatus.put ("sigworkflowid", null);

        // The state is "SIGNED" exactly when signature bytes exist, otherwise "NONE".
        if (null != sigDoc.getSignatureBytes())
        {
            sigStatus.put ("signaturestate", "SIGNED");
        }
        else
        {
            sigStatus.put ("signaturestate", "NONE");
        }

        return sigStatus;
    }

    /**
     * Takes the index string from "download-sig", else "download-report", else "download", and
     * decodes it; a missing or unparseable value yields 0.
     */
    protected Integer getDownloadIndex()
    {
        String indexStr = null;
        Integer ret = null;

        if (hasRequestParam ("download-sig"))
        {
            indexStr = getStringFirst ("download-sig");
        }
        else if (hasRequestParam ("download-report"))
        {
            indexStr = getStringFirst ("download-report");
        }
        else
        {
            indexStr = getStringFirst ("download");
        }

        if (null != indexStr)
        {
            try
            {
                // Integer.decode also reads hex and octal forms: "0x2" gives 2 and "010" gives 8,
                // while "abc" throws and falls back to 0.
                ret = Integer.decode (indexStr);
            }
            catch(Exception e)
            {}
        }

        if (null == ret)
        {
            ret = Integer.valueOf (0);
        }

        return ret;
    }


    @Override
    public StringBuilder getEmptyHtml()
    {
        StringBuilder pattern;
        // The result members are turned into placeholder replacements first so they can fill the
        // page.
        Map<String, String> params = toStringMap (result);

        // The download page is used only when a process ID is present and no "error" member is
        // set; otherwise the upload form is shown.
        if (result.get ("sigprocessid") != null && result.get("error") == null)
        {
            // this response contains information about a signature process which has been started
            pattern= getPattern ("pattern/pattern_trustedlist_signed_download.html");
            // The links join the package path and process ID, e.g. ID "abc" ends in
            // "/abc?download-sig" for the signature and "/abc?download" for the document; both
            // resolve to index 0 because no number follows.
            params.put ("%itemresturl%", getPackagePath() + "/" + result.get ("sigprocessid"));
            params.put ("%sigdownloadurl%", getPackagePath() + "/" + result.get ("sigprocessid") + "?download-sig");
            params.put ("%docdownloadurl%", getPackagePath() + "/" + result.get ("sigprocessid") + "?download");
        }
        else
        {
            pattern = getPattern ("pattern/pattern_trustedlist_sign.html");
        }

        StringUtil.replaceDelimitedPatterns (pattern, params, null, null, true, false);
        return pattern;
    }
}
