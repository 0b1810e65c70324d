/*
 * Accepts incoming SMTP e-mail per organization and routes it by operation code: 2 decrypts if
 * needed, checks the signature and relays it, 3 files it into recipient inboxes and starts
 * workflows for PDF attachments, 1 forwards it directly or queues it as Email, EmailRecipient and
 * EmailPart rows per sign and encryption conditions. signEmails later passes due queued rows
 * through signAndEncrypt, which signs stored parts, verifies each new signature, rebuilds and
 * optionally encrypts the MIME tree; sendSignedMail then relays and deletes them. Send failures go
 * to retryMailSend, which postpones by a doubling delay, notifies sender or administrator, and
 * deletes after too many retries.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Schedule;
import welroren.mail.SmtpHostPort;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailInbox;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Persists queued mails as Email rows; insert, findMatching, updateMatching and deleteMatching are
 * called on this object itself, while helper DAOs for inboxes, recipients and parts are created
 * per call from the same requestContext and daoConfig.
 */
public class SecureMailProcessor extends BaseDao<Email> implements MailProcessor {
    public SecureMailProcessor(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected Email newEntity() {
        return new Email();
    }

    /**
     * Stores a copy of an incoming email in the directory for Debug copies of incoming emails.
     * @param sender E-mail address of the sender.
     * @param recipients E-Mail addresses of the recipients (array).
     * @param mail Byte array representing the MimePart2 object.
     * @param partName Name of the mail part, like "in" for incoming, "error" for returned error mails.
     */
    private final void writeDebugCopy(
        String sender,
        String[] recipients,
        byte[] mail,
        String partName
    ) {
        // Without a configured debug directory, debug copies are switched off and the method
        // returns without writing anything.
        File directory = requestContext.getDebugDirectory();
        if (null == directory) {
            return;
        }
        try {
            final String format = "yyyyMMddHHmmss";
            final String timestamp = new SimpleDateFormat(format).format(new java.util.Date());
            // createTempFile adds a unique random part between the prefix and the .eml suffix, so
            // two copies with the same second-resolution timestamp and the same part name do not
            // overwrite each other.
            final File file = File.createTempFile("email-" + timestamp + '-' + partName + '-', ".eml", directory);
            Logger.logSevere("Writing a copy of the e-mail to " + file.getAbsolutePath());
            // The file is written as a replayable SMTP session: EHLO, MAIL FROM, one RCPT TO per
            // recipient, DATA, the raw message bytes, the terminating dot line and QUIT.
            try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((SmtpCommand.EHLO + " SecPKI debug\r\n").getBytes(StandardCharsets.UTF_8));
            out.write((SmtpCommand.MAIL_FROM + ":<" + sender + ">\r\n").getBytes());
            // retryMailSend passes null recipients; then no RCPT TO lines are written.
            if (null != recipients) {
                for (String recipient : recipients) {
                    out.write((SmtpCommand.RCPT_TO + ":<" + recipient + ">\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write((SmtpCommand.DATA + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(mail);
            out.write(".\r\n".getBytes(StandardCharsets.UTF_8));
            out.write((SmtpCommand.QUIT + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Failures inside the write are only logged as a warning, so a failed debug copy does
            // not abort the mail processing that called it.
            Logger.logWarning("Cannot store e-mail in debug directory: " + e);
        }
    }


    /**
     * Entry point for each received mail. A missing sign configuration is replaced by a default
     * SmtpSignConfigTo, and getAddTimestamp decides whether the 'in' debug copy is written;
     * writtenTest records that copy so the error paths further down do not write a second one.
     * Only operation codes 1, 2 and 3 are handled; any other value leaves the mail unprocessed
     * after the optional debug copy.
     */
    @Override
    public void storeMail(@NotNull Long orgId, int operation, String sender, String[] recipients, byte[] eml, Connection connection) throws ServiceException, RestException, CertificateException2 {
        java.util.Objects.requireNonNull(orgId, "Cannot storeMail: orgId is null");

        boolean writtenTest = false;

        SmtpSignConfigTo smtpSignConfig = requestContext.getSmtpSignConfig(orgId);

        if(smtpSignConfig == null){
            smtpSignConfig = new SmtpSignConfigTo();
        }

        // Store a copy of incoming e-mails for debugging purposes
        if (smtpSignConfig.getAddTimestamp()) {
            writeDebugCopy(sender, recipients, eml, "in");
            writtenTest = true;
        }

        // Code 2: archive if enabled, then signature check and relay. A missing check
        // configuration throws NullPointerException here, while an empty signature suffix is only
        // logged and processing continues.
        if(operation == 2){
            if (requestContext.getSettings().isArchiveEnabled()) {
                storeMailInArchive(orgId, eml, sender);
            }

            SmtpCheckConfigTo smtpCheckConfig = Objects.requireNonNull(requestContext.getSmtpCheckConfig(orgId), "Cannot verify mail: SmtpSigcheckTO is null");
            if(StringUtil.isNullOrEmpty(smtpCheckConfig.getSignatureSuffix())){
                Logger.logError("Cannot verify mail: SmtpCheckConfig suffix was null");
            }
            verifyMail(orgId, sender, recipients, eml, writtenTest, connection);
        }

        // Code 3: archive if enabled, then deliver into the inbox of each recipient that has one.
        if (operation == 3) {
            if (requestContext.getSettings().isArchiveEnabled()) {
                storeMailInArchive(orgId, eml, sender);
            }
            storeMailInInboxes(orgId, sender, recipients, eml, writtenTest, connection);
        }

        // Code 1: archive if enabled, then queue for signing with no inbox and directSend true, so
        // a mail that matches no condition is forwarded at once.
        if(operation == 1){
            if (requestContext.getSettings().isArchiveEnabled()) {
                storeMailInArchive(orgId, eml, sender);
            }
            storeMailForSignature(orgId, sender, recipients, eml, null, writtenTest, true, connection);
        }
    }


    /**
     * Packs the given PDF parts as children of one multipart/form-data body and posts that body to
     * the workflow template bound to each recipient's inbox. The boundary is generated once and
     * used both inside the body and in the Content-Type header built by startWorkflow, so both
     * places must carry the same value. Recipients without a template are skipped; an IOException
     * while serializing the body prevents every post and is only logged.
     */
    private final void sendPdfAttachmentsToWorkflows(String[] recipients, Connection connection, List<MimePart2> pdfParts) {
        String mimeBoundary = MultipartPart.generateMimeBoundary();
        MultipartPart multipartPart = new MultipartPart(
                null,
                "form-data",
                mimeBoundary,
                true,
                0);
        multipartPart.setBoundary(mimeBoundary);
        multipartPart.setHeaderBytes("Content-Disposition: form-data".getBytes());

        for(MimePart2 pdfPart : pdfParts){
            multipartPart.addChild(pdfPart);
        }

        try {
            byte[] pdfsToBeSent = multipartPart.getFullBytes();

            for (String recipient : recipients) {
                Optional<WorkflowTemplate> templateOpt = findWorkflowTemplate(recipient, connection);

                templateOpt.ifPresent(t -> {
                    startWorkflow(t.getOrgId(), t.getId(), pdfsToBeSent, mimeBoundary);
                });
            }
        } catch (IOException e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Starts one workflow run by POSTing the multipart body to the Start action of the template
     * under the org's signature portal REST path, with the context's TLS key and trust stores and
     * a Basic Authorization header. Transport errors are logged and not rethrown, so one failing
     * template does not stop the remaining recipients.
     */
    private final void startWorkflow(Long orgId, Long templateId, byte[] pdfsToSend, String mimeBoundary) {

        Map<String, String> additionalHeaders = new HashMap<>();
        String secret = "SIGNATURE_PORTAL_ADDON:PASSWORD_PLACEHOLDER";
        String base64EncodedSecret = Base64Util.encode(secret);
        additionalHeaders.put("Authorization", "Basic " + base64EncodedSecret);


        // The URL is built from the org's base, the SPWorkflow path, the template ID and the Start
        // segment, appended in that order.
        UrlBuilder urlBuilder = UrlBuilder.forOrg(orgId)
                .appendPath("/rest/signatureportal/v1/SPWorkflow")
                .appendNumber(templateId)
                .appendPath("Start");

        try {
            new SecTlsHttpClient(urlBuilder.build(),
                    "POST",
                    requestContext.getSslKeyStore(),
                    requestContext.getSslKeyStorePassword(),
                    requestContext.getSslTrustStore(),
                    null,
                    false,
                    20,
                    additionalHeaders,
                    pdfsToSend,
                    "multipart/form-data; boundary=" + mimeBoundary,
                    false
            ).execute();

        } catch (IOException e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * Resolves the recipient to its inbox, then to the workflow templates whose email inbox ID
     * matches; only the first template in the returned order is used. A database error or an empty
     * result yields Optional.empty().
     */
    private final Optional<WorkflowTemplate> findWorkflowTemplate(String recipient, Connection connection) {
        EmailInboxDao emailInboxDao = new EmailInboxDao(requestContext, daoConfig);
        EmailInbox emailInbox;
        List<WorkflowTemplate> templates;
        try {
            emailInbox = emailInboxDao.findByEmailAddress(recipient, connection);
            WorkflowTemplate filter = new WorkflowTemplate();
            filter.setEmailInboxId(emailInbox.getId());
            templates = new WorkflowTemplateMapper(requestContext, daoConfig).findMatching(filter, connection);
        } catch (SQLException e) {
            Logger.logStackTrace(e);
            return Optional.empty();
        }
        if (templates.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(templates.get(0));
    }

    /**
     * Verifies an incoming mail.
     * @param sender E-mail address of the sender.
     * @param recipients E-mail addresses of the recipients.
     * @param eml Incoming e-mail.
     * @param writtenTest Flag whether a copy of the incoming e-mail has been written to a test directory.
     * @param connection Database connection to be used.
     */
    private final void verifyMail(@NotNull Long orgId,
                                  String sender,
                                  String[] recipients,
                                  byte[] eml,
                                  boolean writtenTest,
                                  Connection connection) throws ServiceException, CertificateException2 {
        java.util.Objects.requireNonNull(orgId, "Cannot verifyMail: orgId is null");

        // The sign configuration is only read for the getAppendSignature flag on the error paths,
        // so a missing one is replaced by defaults instead of failing.
        SmtpSignConfigTo smtpSignConfig = requestContext.getSmtpSignConfig(orgId);
        SmtpCheckConfigTo smtpCheckConfig = Objects.requireNonNull(requestContext.getSmtpCheckConfig(orgId), "Cannot verify mail: SmtpSigcheckTO is null");

        if (smtpSignConfig == null) {
            smtpSignConfig = new SmtpSignConfigTo();
        }

        try {
            MimePart2 mimePart2 = MimePart2.parseBytes(null, eml);
            // The subject is sanitized before it is logged and handed to SignatureChecker; a
            // missing subject becomes the empty string.
            String emlSubject = mimePart2.getSubject() != null ? (Sanitizer.sanitize(mimePart2.getSubject())) : "";

            MimePart2 signedPart = null;

            // A part with MIME type code 7 and S/MIME type 2 is decrypted first. The original
            // encrypted part is kept in signedPart because its headers are the ones relayed later,
            // while the decrypted part supplies the body.
            if(mimePart2.getMimeTypeCode() == 7 && mimePart2.getSmimeType() == 2){
                signedPart = mimePart2;
                mimePart2 = MailDecryptor.decryptMail(mimePart2, recipients, orgId, connection);
            }

            SignatureChecker signatureChecker = new SignatureChecker(smtpCheckConfig, smtpSignConfig, sender, recipients, mimePart2, emlSubject);
            Boolean valid;

            try {
                // checkSignature yields null, true or false; the checks below treat null as an
                // unsigned mail and false as an invalid signature. Any checker failure is wrapped
                // as ServiceException and nothing is relayed.
                valid = signatureChecker.checkSignature(connection);
            } catch (SQLException | ParseException | DatabaseException | ServiceException e) {
                throw new ServiceException("Cannot send checked mail", e);
            }

            // Rejection happens only with checking enabled: the licence option is checked first (a
            // failure becomes CertificateException2 with code 15), then an unsigned mail is
            // rejected if getShowUnsigned is set and an invalid one if getVerifyAll is set. All
            // other mails continue to selectRecipients.
            if(smtpCheckConfig.getCheckEnabled()){
                try {
                    LicenceManager.getInstance().checkOption();
                } catch (LicenceException e) {
                    throw new CertificateException2(15, false, "Could not verify an e-mail due to a license problem: " + e.getMessage(), e);
                }

                if (null == valid && smtpCheckConfig.getShowUnsigned()) {
                    throw new ServiceException("Email does not contain a signature: rejected");
                } else if (valid != null && !valid && smtpCheckConfig.getVerifyAll()){
                    throw new ServiceException("Signature of email is invalid: rejected");
                }


            }

            // With checking enabled the mail can be redirected to one configured address per check
            // result; see selectRecipients.
            final String[] actualRecipients = selectRecipients(smtpCheckConfig, valid, recipients);

            StringBuilder logged = new StringBuilder(sender + "->");
            // Each address gets angle brackets, so x becomes <x>; the bracketed array is both
            // logged and passed to sendMail.
            final String[] bracketedRecipients = Arrays.stream(actualRecipients)
                    .map(r -> '<' + r + '>').toArray(String[]::new);
            logged.append(String.join(", ", bracketedRecipients));
            logged.append(": \"").append(emlSubject).append('"');
            Logger.logInfo("Checked e-mail will be sent: " + logged);
            // Host, port and TLS flag must all be set before the SMTP target is built; a
            // missing one throws ServiceException.
            if (StringUtil.isNullOrEmpty(smtpCheckConfig.getHost())) {
                Logger.logError("Cannot send mail after signature check: send to address was null");
                throw new ServiceException("Cannot send mail after signature check: Send To Address was null");
            } else if (smtpCheckConfig.getPort() == null) {
                Logger.logError("Cannot send mail after signature check: send To port was null");
                throw new ServiceException("Cannot send mail after signature check: Send To Address was null");
            } else if (smtpCheckConfig.getStartTls() == null) {
                Logger.logError("Cannot send mail after signature check: send to TLS was null");
                throw new ServiceException("Cannot send mail after signature check: Send To Address was null");
            } else {
                final SmtpHostPort smtpHostPort = new SmtpHostPort(smtpCheckConfig.getHost(), smtpCheckConfig.getPort(), smtpCheckConfig.getUsername(), smtpCheckConfig.getPassword(), smtpCheckConfig.getTokenExpiry(), smtpCheckConfig.getStartTls(), smtpCheckConfig.getTrustAllCerts(), smtpCheckConfig.getDebugMode());

                byte[] headerBytes;
                // For a decrypted mail, the headers of the original encrypted part are reused with
                // the decrypted part's subject and override flag copied onto them, so a subject
                // set while decrypting reaches the relayed headers.
                if(signedPart != null) {
                    signedPart.setSubject(mimePart2.getSubject(), mimePart2.isSubjectOverride());
                    headerBytes = signedPart.buildHeaders();
                }
                else {
                    headerBytes = mimePart2.buildHeaders();
                }

                byte[] fullBytes = mimePart2.getFullBytes();

                // The relayed mail is the header bytes followed directly by the body bytes of the
                // possibly decrypted part; e.g. 300 header bytes and 5000 body bytes give a
                // 5300-byte message whose body starts at offset 300.
                byte[] fullMail = new byte[headerBytes.length + fullBytes.length];

                System.arraycopy(headerBytes, 0, fullMail, 0, headerBytes.length);
                System.arraycopy(fullBytes, 0, fullMail, headerBytes.length, fullBytes.length);

                ReportFormatter.sendMail('<' + sender + '>', bracketedRecipients,
                        smtpHostPort, fullMail, requestContext.getSslKeyStore(),
                        requestContext.getSslKeyStorePassword(), requestContext.getSslTrustStore());

            }


        } catch (IOException ex) {
            // Parse errors and I/O errors while decrypting land here; the 'errorA' copy is written
            // only when no copy was written on entry and getAppendSignature is set.
            Logger.logStackTrace(ex);
            if (!writtenTest && smtpSignConfig.getAppendSignature()) {
                writeDebugCopy(sender, recipients, eml, "errorA");
            }
            throw new ServiceException("Cannot parse incoming mail for signature check: " + ex);
        } catch (MailTransportException ex) {
            // If sending the e-mail failed, write a copy to the debug directory
            // (unless that has already happened above).
            Logger.logStackTrace(ex);
            if (!writtenTest && smtpSignConfig.getAppendSignature()) {
                writeDebugCopy(sender, recipients, eml, "errorB");
            }
            throw new ServiceException("Cannot send checked mail: " + ex);
        }
    }


    /**
     * Summary depending on the verification of mail and smtp check settings.
     * @param smtpCheckConfig Settings for checking email signatures.
     * @param valid isValid flag resulting from verification of the signature.
     * @param recipients original recipients of the last signature check.
     * @return list of Mail addresses to send signature Checks.
     */
    @NotNull
    private static String[] selectRecipients(SmtpCheckConfigTo smtpCheckConfig, @Nullable Boolean valid, String[] recipients) {
        // Example: checking enabled, valid false and getSignerFilter returning an address X yields
        // the single-element array {X}; if that getter returns null, the original recipients are
        // kept. A null valid reads getFooter and a true valid reads getSignatureFilter instead.
        if(!smtpCheckConfig.getCheckEnabled()){
            return recipients;
        }
        final String[] actualRecipients = new String[1];
        if(valid == null){
            actualRecipients[0] = smtpCheckConfig.getFooter();
        }
        else if(valid) {
            actualRecipients[0] = smtpCheckConfig.getSignatureFilter();
        } else {
            actualRecipients[0] = smtpCheckConfig.getSignerFilter();
        }
        if (actualRecipients[0] == null){
            return recipients;
        }
        else {
            return actualRecipients;
        }
    }


    /**
     * Store in each e-mail inbox of the recipients of an incoming e-mail the e-mail.
     *
     * @param orgId Organization ID.
     * @param sender E-mail address of the sender.
     * @param recipients E-mail addresses of the recipients.
     * @param eml The incoming e-mail.
     * @param writtenTest Flag whether a debug copy of the incoming e-mail has already been written.
     * @param connection Database connection to be used.
     * @throws ServiceException
     */
    private final void storeMailInInboxes(@NotNull Long orgId,
                                          String sender,
                                          String[] recipients,
                                          byte[] eml,
                                          boolean writtenTest,
                                          Connection connection) throws ServiceException, RestException {
        // Per recipient: a lookup error skips that recipient, and more than one inbox aborts with
        // an exception. One inbox queues the e-mail and passes its PDF parts to workflows. No
        // inbox skips that recipient.
        java.util.Objects.requireNonNull(orgId, "Cannot storeMailInBoxes: orgId is null");

        EmailInboxDao emailInboxDao = new EmailInboxDao(requestContext, daoConfig);

        for (String recipient : recipients) {
            EmailInbox example = new EmailInbox();
            example.setEmailAddress(recipient);

            List<EmailInbox> inboxes;

            try {
                inboxes = emailInboxDao.findByExample(example, connection);
            } catch (SQLException e) {
                Logger.logInfo("Could not look up an e-mail inbox for the recipient " + recipient + " in the database.");
                continue;
            }

            int size = inboxes.size();

            // Several inboxes for one address stop the whole delivery with ServiceException,
            // including recipients not yet processed.
            if (size > 1) {
                throw new ServiceException("Found " + size + " e-mail inboxes for the recipient " + recipient + " in the database.");
            } else if (size == 1) {
                Logger.logNotice("Will store the received e-mail in the inbox of " + recipient + '.');

                // Each recipient with an inbox gets its own queued Email row carrying the full
                // recipient list and that inbox ID; directSend is false, so the mail is queued
                // even when no condition matches. The PDF parts are parsed again from the raw mail
                // for each such recipient and sent only to this recipient's workflow template.
                storeMailForSignature(orgId, sender, recipients, eml, inboxes.get(0).getId(), writtenTest, false, connection);
                List<MimePart2> mimePart2s = getPdfAttachments(eml);

                if(!mimePart2s.isEmpty()){
                    sendPdfAttachmentsToWorkflows(new String[]{recipient}, connection, mimePart2s);
                }
            } else {
                Logger.logSevere("There is no mail box for the recipient " + recipient + " of the received e-mail.");
                continue;
            }
        }
    }


    /**
     * Archiving is best effort: any exception from the archive service is logged and swallowed, so
     * the mail is still processed; only a null orgId throws.
     */
    private final void storeMailInArchive(@NotNull Long orgId, byte[] eml, @Nullable String sender) {
        java.util.Objects.requireNonNull(orgId, "EmailBL.storeMailInArchive: orgId must not be null");
        try {
            ServiceLocator.getInstance().getService(ArchivedMailService.class).archiveMail(orgId, eml, sender);
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Error while trying to store mail to sign in MailArchive");
        }
    }

    /**
     * Collects the parts with MIME type code 13 from the whole parsed mail; a parse failure
     * becomes a RestException with status 500.
     */
    private static List<MimePart2> getPdfAttachments(byte[] mail) throws RestException {
        try {
            return collectPartsOfType(MimePart2.parseBytes(null, mail), 13);
        } catch (IOException e) {
            throw new RestException("Error getting PDF Attachments: " + e.getLocalizedMessage(), 500, e);
        }
    }

    /**
     * Depth-first search: a part whose code matches is returned alone and its children are not
     * searched; otherwise the results of the children are concatenated in child order. E.g. a root
     * with children [text, matching part, multipart holding one matching part] yields the two
     * matching parts in that order, and a matching root yields just the root.
     */
    private static List<MimePart2> collectPartsOfType(MimePart2 mimePart2, int mimeTypeCode) {
        if (mimeTypeCode == mimePart2.getMimeTypeCode()) {
            return Collections.singletonList(mimePart2);
        } else {
            Enumeration<?> children = mimePart2.children();

            List<MimePart2> results = new ArrayList<>();

            while (children.hasMoreElements()) {
                MimePart2 child = (MimePart2) children.nextElement();
                results.addAll(collectPartsOfType(child, mimeTypeCode));
            }

            return results;
        }
    }

    /**
     * Storing e-mail parts in the database for signature and encryption.
     *
     * @param orgId Organization ID.
     * @param sender E-mail address of the sender.
     * @param recipients E-Mail addresses of the recipients (array).
     * @param eml Incoming e-mail.
     * @param emailInboxID ID of the e-mail inbox or null.
     * @param writtenTest Flag whether a Debug copy of the incoming e-mail has already been written.
     * @param directSend Send unsigned e-mails directly.
     * @param connection Database connection to be used.
     * @throws ServiceException
     */
    private final void storeMailForSignature(
        @NotNull Long orgId,
        String sender,
        String[] recipients,
        byte[] eml,
        Long emailInboxID,
        boolean writtenTest,
        boolean directSend,
        Connection connection) throws ServiceException {
        java.util.Objects.requireNonNull(orgId, "Cannot storeMailForSignature: orgId is null");

        // Unlike storeMail, this path requires a stored sign configuration and fails with
        // NullPointerException without one.
        SmtpSignConfigTo smtpSignConfig = Objects.requireNonNull(requestContext.getSmtpSignConfig(orgId), "Cannot store mail for signature: SmtpSignTO is null.");

        Email email = new Email();
        email.setOrgId(orgId);
        email.setEmailInboxId(emailInboxID);

        // A missing sender is stored as a blank
        email.setMailFrom(null == sender || sender.isEmpty() ? " " : sender);
        email.setFailureCount(0);
        // The queue time, from which signEmails counts the retry delay; Email.validate reads it as createdDate.
        email.setDateCreated(new Date());
        email.setCreatedDate(email.getDateCreated());
        // partsToBeSigned collects the MIME parts whose content becomes EmailPart rows.
        // signatureMode is a local 0/1 flag that only decides between direct forwarding and
        // queueing; it is separate from email.getSignatureMode(), which holds the condition's
        // mode.
        LinkedList<MimePart2> partsToBeSigned = new LinkedList<>();
        int signatureMode = 0;
        // A non-empty getStampText names a header that switches to header mode, which skips the
        // database conditions entirely.
        String headerName = smtpSignConfig.getStampText();
        Map<String, String> replacements = new HashMap<>();
        Logger.logInfo(smtpSignConfig.getCustomFields().size() + " SMTP signature subject replacements configured.");
        // Subject replacements are copied from getCustomFields (regular expression to replacement)
        // and To diversions from getMetadata (address to address); both maps are applied only
        // after the conditions have been evaluated.
        smtpSignConfig.getCustomFields().forEach((String regex, String replacement) -> {
            replacements.put(regex, replacement);
            Logger.logInfo("The regular expression pattern '" + regex + "' in the subject of incoming e-mails will be replaced with '" + replacement + "'.");
        });
        Map<String, String> divertedRecipients = new HashMap<>();
        Logger.logInfo(smtpSignConfig.getMetadata().size() + " SMTP signature To address diversions configured.");
        smtpSignConfig.getMetadata().forEach((String from, String to) -> {
            divertedRecipients.put(from, to);
            Logger.logInfo("Incoming e-mails for " + from + " will be diverted to " + to + '.');
        });
        try {
            MimePart2 rootMimePart = MimePart2.parseBytes(null, eml);
            String emlSubject = rootMimePart.getSubject();
            if (null != emlSubject) {
                emlSubject = Sanitizer.sanitize(emlSubject);
            }

            // Header mode: if the named header is present, the whole root part is to be signed and
            // is named after the header value, with one leading '<' and one trailing '>' removed;
            // e.g. the value <abc> gives the name abc.eml. A missing header leaves the mail
            // unsigned and, with directSend, forwarded.
            if (StringUtil.hasText(headerName)) {
                String headerValue = rootMimePart.getHeader(headerName);
                if (null != headerValue) {
                    Logger.logSevere("Value of file name header \"" + headerName + "\" is \"" + headerValue + "\".");
                    signatureMode = 1;
                    partsToBeSigned.add(rootMimePart);
                    if (headerValue.startsWith("<")) {
                        headerValue = headerValue.substring(1);
                    }
                    if (headerValue.endsWith(">")) {
                        headerValue = headerValue.substring(0, headerValue.length() - 1);
                    }
                    rootMimePart.setName(headerValue + ".eml");
                } else {
                    Logger.logWarning("File name header \"" + headerName
                        + "\" not found in incoming e-mail. Will not sign this e-mail.");
                }
            } else {
                // Condition mode: the org's sign and encrypt conditions are loaded in the order
                // their stores return, and for a single-part mail the first matching condition in
                // that order wins.
                Logger.logSevere("Looking for sign/encrypt conditions in database");
                List<EmailSignCon> emailSignCons = getSignConditions(orgId);
                List<EmailEncrCon> emailEncrCons = getEncryptConditions(orgId);
                if (!CollectionUtils.hasAny(emailSignCons) && !CollectionUtils.hasAny(emailEncrCons)) {
                    Logger.logWarning("No entries in database. No e-mails will be signed or encrypted.");
                } else if (!(rootMimePart instanceof MultipartPart)) {
                    // For a non-multipart mail the root is tested against the sign conditions
                    // until one matches, then against the encrypt conditions until one matches. An
                    // evaluation error skips the rest of the block, including the signatureMode
                    // assignment, so the local flag then stays 0.
                    try {
                        for (EmailSignCon emailSignCon : emailSignCons) {
                            if (ConditionEvaluator.matches(emailSignCon.getDescription(), rootMimePart, emlSubject, sender, recipients)) {
                                email.setSignConditionId(emailSignCon.getId());
                                email.setSignatureMode(emailSignCon.getSignatureMode());
                                break;
                            }
                        }
                        for (EmailEncrCon emailEncrCon : emailEncrCons) {
                            if (ConditionEvaluator.matches(emailEncrCon.getDescription(), rootMimePart, emlSubject, sender, recipients)) {
                                email.setEncryptConditionId(emailEncrCon.getId());
                                applyEncryption(email, Arrays.asList(recipients), emailEncrCon, orgId, connection);
                                break;
                            }
                        }
                        // The local flag follows only the sign match: an encryption-only match
                        // keeps it at 0 and adds no part, but the non-null encryptConditionId
                        // still keeps the mail out of direct forwarding.
                        signatureMode = email.getSignConditionId() != null ? 1 : 0;
                    } catch (Exception e) {
                        Logger.logStackTrace(e);
                        Logger.logWarning("E-mail signature/encryption conditions could not be evaluated for this e-mail. Please check the conditions in your database. This e-mails will not be signed.");
                    }
                    if (signatureMode != 0) {
                        partsToBeSigned.add(rootMimePart);
                    }
                } else {
                    // Multipart mails are only handled for the MIXED subtype, compared
                    // case-insensitively; a null or different subtype leaves the mail unsigned and
                    // unencrypted.
                    MultipartPart multipartMimePart = (MultipartPart) rootMimePart;
                    String subtype = multipartMimePart.getSubtype();

                    if (subtype == null) {
                        Logger.logInfo("Incoming mail is of type " + multipartMimePart.getContentType() +
                            " and will not be signed or encrypted.");
                    } else if (subtype.equalsIgnoreCase("MIXED")) {
                        // Sign conditions are tried in order; for the first one that matches at
                        // least one child and carries a signature mode, every matching child is
                        // added to partsToBeSigned and the labelled outer loop ends. A child whose
                        // evaluation throws is skipped for that condition only.
                        out : for (EmailSignCon emailSignCon : emailSignCons) {
                            if (email.getSignatureMode() != null && !email.getSignatureMode().equals(emailSignCon.getSignatureMode())) {
                                continue;
                            }
                            for (int mime = 0; mime < multipartMimePart.getChildCount(); ++mime) {
                                MimePart2 mimePart2 = (MimePart2) multipartMimePart.getChildAt(mime);
                                try {
                                    if (ConditionEvaluator.matches(emailSignCon.getDescription(), mimePart2, emlSubject, sender, recipients)) {
                                        email.setSignConditionId(emailSignCon.getId());
                                        email.setSignatureMode(emailSignCon.getSignatureMode());
                                        partsToBeSigned.add(mimePart2);
                                    }
                                } catch (Exception e) {
                                    Logger.logStackTrace(e);
                                    Logger.logWarning("E-mail signature condition " + emailSignCon.getDescription() + " could not be evaluated for the " + mime + ". MIME part of this e-mail. Please check the conditions in your database. This condition will not be used.");
                                }
                            }
                            if (email.getSignatureMode() != null) {
                                signatureMode = 1;
                                break out;
                            }
                        }
                        // Encrypt conditions are tried the same way across all children. A match
                        // calls applyEncryption, which may clear encryptConditionId again, and
                        // then the next condition is tried; an ID still set after a condition sets
                        // the local flag to 1 and stops the loop.
                        for (EmailEncrCon emailEncrCon : emailEncrCons) {
                            for (int mime = 0; mime < multipartMimePart.getChildCount(); ++mime) {
                                MimePart2 mimePart2 = (MimePart2) multipartMimePart.getChildAt(mime);
                                try {
                                    if (ConditionEvaluator.matches(emailEncrCon.getDescription(), mimePart2, emlSubject, sender, recipients)) {
                                        email.setEncryptConditionId(emailEncrCon.getId());
                                        applyEncryption(email, Arrays.asList(recipients), emailEncrCon, orgId, connection);
                                    }
                                } catch (Exception e) {
                                    Logger.logStackTrace(e);
                                    Logger.logWarning("E-mail encryption condition " + emailEncrCon.getDescription() + " could not be evaluated for the " + mime + ". MIME part of this e-mail. Please check the conditions in your database. This condition will not be used.");
                                }
                            }
                            if (email.getEncryptConditionId() != null) {
                                signatureMode = 1;
                                break;
                            }
                        }

                        if (partsToBeSigned.isEmpty()) {
                            Logger.logInfo("Incoming mail has no part of a type to be signed and will not be signed.");
                        }
                    } else {
                        Logger.logInfo("Incoming mail is of type " + multipartMimePart.getContentType() +
                            " (multipart, but not MIXED) and will not be signed or encrypted.");
                    }
                }
            }

            // Diversions rewrite the To addresses in the stored header; the EmailRecipient rows
            // are diverted separately below with the same map.
            rootMimePart.replaceToAddresses(divertedRecipients);

            // only add contact person to the cc if the email will be signed and not encrypted.
            if(email.getSignatureMode() != null && email.getEncryptConditionId() == null){
                if(!StringUtil.isNullOrEmpty(smtpSignConfig.getContactInfo())) {
                    rootMimePart.addCcAddress(smtpSignConfig.getContactInfo());
                }
            }

            // replaceSubject applies the regex replacements and returns the resulting subject, and
            // an empty or missing result is stored as '<no subject>'. Header and body are
            // serialized after all edits, so the queued mail carries the diversions, the CC
            // address and the new subject.
            String subject = rootMimePart.replaceSubject(replacements);
            if (subject == null || subject.isEmpty()) {
                subject = "<no subject>";
            }
            email.setSubject(subject);
            email.setHeader(rootMimePart.buildHeaders());
            email.setRootBodyPart(rootMimePart.getFullBytes());
        } catch (IOException e) {
            // The 'errorC' copy follows the same rule as the other error copies: only when none
            // was written yet and getAppendSignature is set.
            Logger.logStackTrace(e);
            if (!writtenTest && smtpSignConfig.getAppendSignature()) {
                writeDebugCopy(sender, recipients, eml, "errorC");
            }
            throw new ServiceException("Cannot parse incoming mail: "+ e);
        }
        // Direct forwarding happens only for mail queued with directSend, no sign match and no
        // remaining encryption condition. It relays the original raw bytes, so the diversions, CC
        // address and subject replacements made above do not apply on this path.
        if (directSend && (signatureMode == 0 && email.getEncryptConditionId() == null)) {
            Logger.logSevere("Email " + email.getId() + " will not be signed or encrypted, sending directly.");
            // Store a copy of every unsigned e-mail for debugging purposes
            if(!writtenTest && smtpSignConfig.getEmbedCertificate()){
                writeDebugCopy(sender, recipients, eml, "unsigned");
                writtenTest = true;
            }
            StringBuilder logged = new StringBuilder();
            logged.append(email.getMailFrom()).append("->");
            // Recipients are bracketed one by one for sendMail and joined with ', ' for the log
            // line.
            String[] bracketedRecipients = new String[recipients.length];
            for(int i = 0; i < recipients.length; ++i){
                String recipient = recipients[i];
                String bracketedRecipient = '<' + recipient + '>';
                bracketedRecipients[i] = bracketedRecipient;
                if(i > 0) {
                    logged.append(", ");
                }
                logged.append(bracketedRecipient);
            }
            logged.append(": \"").append(email.getSubject()).append('"');
            Logger.logInfo("E-mail will be forwarded: " + logged);
            try {
                // Host, port and getSignAttachments() must all be set to build the
                // SMTP target. A missing one is reported as a forwarding failure.
                if(StringUtil.isNullOrEmpty(smtpSignConfig.getHost())){
                    throw new ServiceException("Send to address was null");
                } else if (smtpSignConfig.getPort() == null){
                    throw new ServiceException("Send to port was null");
                } else if(smtpSignConfig.getSignAttachments() == null){
                    throw new ServiceException("Send to tls was null");
                }
                // The same SmtpHostPort argument order is used in returnErrorMail and
                // sendSignedMail, so forwarded, error and queued mail use the same relay settings.
                final SmtpHostPort smtpHostPort = new SmtpHostPort(smtpSignConfig.getHost(), smtpSignConfig.getPort(), smtpSignConfig.getUsername(), smtpSignConfig.getPassword(), smtpSignConfig.getTokenExpiry(), smtpSignConfig.getSignAttachments(), smtpSignConfig.getEncryptContent(), smtpSignConfig.getTimestampRequired());
                ReportFormatter.sendMail('<' + email.getMailFrom() + '>', bracketedRecipients,
                    smtpHostPort, eml, requestContext.getSslKeyStore(),
                    requestContext.getSslKeyStorePassword(), requestContext.getSslTrustStore());
            } catch (Exception e) {
                // If forwarding fails, write a copy to the debug directory
                // if that has not happened above.
                Logger.logStackTrace(e);
                if (!writtenTest && smtpSignConfig.getAppendSignature()) {
                    writeDebugCopy(sender, recipients, eml, "errorE");
                }
                throw new ServiceException("Cannot forward e-mail: " + e);
            }
        } else {
            // Queue path: signed false marks the row for signEmails to pick up.
            email.setSigned(false);
            Logger.logSevere("E-mail is put into the signature/encryption queue.");

            try {
                // The insert must come first, since the recipient and part rows below read
                // email.getId().
                insert(email, connection);

                for (String recipient : recipients) {
                    // Recipients are lower-cased before the diversion lookup, so a diversion key
                    // matches only in its lower-case form; an undiverted recipient is stored as
                    // its lower-cased address.
                    recipient = recipient.toLowerCase();
                    String divertedTo = divertedRecipients.get(recipient);

                    if (divertedTo == null) {
                        divertedTo = recipient;
                    }

                    EmailRecipient emailRecipient = new EmailRecipient();
                    emailRecipient.setEmailId(email.getId());
                    emailRecipient.setRecipient(divertedTo);
                    new EmailRecipientDao(requestContext, daoConfig).insert(emailRecipient, connection, false);
                }

                if (recipients.length < 1) { // Actually, this should never be the case because an incoming e-mail always requires at least one recipient.
                    throw new ServiceException("No recipients given for incoming e-mail.");
                }

                // Like the CC rule above, the contact address becomes an extra recipient row only
                // for a mail with a sign condition and no encryption condition.
                if (email.getSignConditionId() != null && email.getEncryptConditionId() == null) {
                    if(!StringUtil.isNullOrEmpty(smtpSignConfig.getContactInfo())) {
                        EmailRecipient contactRecipient = new EmailRecipient();
                        contactRecipient.setEmailId(email.getId());
                        contactRecipient.setRecipient(smtpSignConfig.getContactInfo());
                        new EmailRecipientDao(requestContext, daoConfig).insert(contactRecipient, connection, false);
                    }
                }

                // Each collected part becomes one EmailPart row. Modes 2 and 3 take the serialized
                // root body stored above, header mode takes the original raw mail, and all other
                // cases take the part's decoded content. Mode 4 additionally requires PDF bytes,
                // and a missing file name becomes 'signature'.
                for (int index = 0; index < partsToBeSigned.size(); ++index) {
                    byte[] toBeSigned;
                    MimePart2 partToSign = partsToBeSigned.get(index);
                    EmailPart emailPart = new EmailPart();
                    emailPart.setEmailId(email.getId());
                    String fileName = null;
                    Integer sigMode = email.getSignatureMode();
                    // A missing mode maps to -1, which matches none of the mode checks below.
                    int sigModeInt = null == sigMode ? -1 : sigMode;
                    if (sigModeInt == 2 || sigModeInt == 3) {
                        // The complete e-mail is the part to be signed or encrypted
                        toBeSigned = email.getRootBodyPart();
                    } else if (StringUtil.hasText(headerName)) {
                        // The complete e-mail is the part to be signed or encrypted
                        toBeSigned = eml;
                        Logger.logSevere("The to be signed part of the e-mail is the complete e-mail.");
                        fileName = partToSign.getName();
                    } else {
                        // A part of the e-mail is the part to be signed or encrypted
                        toBeSigned = partToSign.getDecodedContent();
                        fileName = partToSign.getName();
                    }
                    if (sigModeInt == 4) {
                        // For a PDF signature the to be signed document must be a PDF document.
                        if (!StringUtil.isPdf(toBeSigned)) {
                            throw new ServiceException("To be signed part of this e-mail part not a PDF document, so no PDF signature can be created.");
                        }
                    }
                    if (null == toBeSigned) {
                        throw new ServiceException("To be signed part of this e-mail part is null");
                    }
                    emailPart.setTobeSigned(toBeSigned);
                    Logger.logSevere("To be signed part " + (index+1) + " has length " + toBeSigned.length);

                    if (null == fileName) {
                        fileName = "signature";
                    }
                    emailPart.setTbsFilename(fileName);

                    DaoFactory.getDao(EmailPartDao.class).insert(emailPart, connection);
                }
                Logger.logSevere("Wrote the received e-mail " + email.getId() + " to the database");

            } catch (Exception e) {
                // Any failure here, including the PDF and null checks, writes an 'errorF' copy
                // under the usual conditions and is rethrown as ServiceException.
                Logger.logStackTrace(e);
                if (!writtenTest && smtpSignConfig.getAppendSignature()) {
                    writeDebugCopy(sender, recipients, eml, "errorF");
                }
                throw new ServiceException("Cannot insert email into database: " + e);
            }
        }
    }

    /**
     * Returns at once, leaving encryptConditionId as set, when a sign condition is already chosen
     * or the encryption mode is not 1. Otherwise it looks up certificates for mailTos and clears
     * encryptConditionId if any address lacks one; e.g. three recipients with certificates for two
     * clear it, so the mail falls back to unencrypted handling.
     */
    private static void applyEncryption(@NotNull Email email, List<String> mailTos, @NotNull EmailEncrCon emailEncrCon, @NotNull Long orgId, @NotNull Connection connection) throws SQLException, DatabaseException, ServiceException {
        Objects.requireNonNull(email, "Email cannot be null");
        Objects.requireNonNull(emailEncrCon, "EncryptionCondition cannot be null");
        Objects.requireNonNull(emailEncrCon.getEncryptionMode(), "EncryptionMode of encryptionCondition cannot be null");
        Objects.requireNonNull(orgId, "OrgId cannot be null");
        Objects.requireNonNull(connection, "OpenedConnection cannot be null");

        if (email.getSignConditionId() != null || emailEncrCon.getEncryptionMode() != 1) {
            return;
        }

        MailRecipientCerts mailRecipientCerts = MailEncryptor.getCertificates(mailTos, orgId, connection);
        List<String> _notCoveredAddresses = MailEncryptor.findMissingRecipients(mailTos, mailRecipientCerts);

        if (!_notCoveredAddresses.isEmpty()) {
            email.setEncryptConditionId(null);
            Logger.logSevere("Received email that should be encrypted, but no suitable certificate found for at least one recipient. Sending unencrypted is allowed, so might send the mail directly.");
        }
    }


    /**
     * Deletes an e-mail together with its recipients and parts.
     *
     * @param emailID Email ID.
     * @param connection Database connection to be used.
     * @throws ServiceException
     */
    private final void deleteMail(Long emailID, Connection connection) throws ServiceException {
        Logger.logSevere("Delete e-mail " + emailID);
        try { // Delete EmailRecipient

            // Recipient rows and part rows referencing the mail are removed before the Email row
            // itself.
            EmailRecipient example = new EmailRecipient();
            example.setEmailId(emailID);

            long count = DaoFactory.getDao(EmailRecipientDao.class).deleteMatching(example, connection);
            Logger.logSevere("Deleted " + count + " e-mail recipients");

            EmailPart examplePart = new EmailPart();
            examplePart.setEmailId(emailID);

            count = DaoFactory.getDao(EmailPartDao.class).deleteMatching(examplePart, connection);
            Logger.logSevere("Deleted " + count + " e-mail parts.");

            Email exampleEmail = new Email();
            exampleEmail.setId(emailID);

            // Exactly one Email row must be deleted; zero or several raise ServiceException, and
            // every failure in this method is rethrown as a ServiceException naming the ID.
            count = deleteMatching(exampleEmail, connection);
            if (count != 1) {
                throw new ServiceException("Deleted " + count + " e-mails instead of 1 with ID " + emailID);
            }


        } catch (Exception e) {
            throw new ServiceException("Could not delete e-mail with ID + " + emailID + ": " + e.getMessage(), e);
        }
    }


    /**
     * Finds every Email of the org and removes each through deleteMail, so its recipients and
     * parts go too, then returns how many Email rows were found. A failing deleteMail stops the
     * remaining deletions with ServiceException.
     */
    public long deleteAllSignConditions(@NotNull Long orgId, Connection connection) throws SQLException, ServiceException {
        java.util.Objects.requireNonNull(orgId, "Cannot delete all EmailSignCon objects for null orgId");
        Email emailFilter = new Email();

        emailFilter.setOrgId(orgId);

        List<Email> emails = findMatching(emailFilter, connection);

        for (Email next : emails) {
            deleteMail(next.getId(), connection);
        }

        return emails.size();
    }

    /**
     * The conditions are fetched from the store on every call; signAndEncrypt calls this once per
     * part, so a condition deleted since queueing is detected there as vanished.
     */
    private static List<EmailSignCon> getSignConditions(Long orgId) throws ServiceException {
        try {
            return ServiceLocator.getInstance().getService(EmailSignConStore.class).findSortedByOrgId(orgId);
        } catch (DaoException | RestException e) {
            throw new ServiceException("Could not retrieve email sign conditions from database: "+e, e);
        }
    }

    /**
     * Same as getSignConditions, for the encrypt conditions; store errors become ServiceException.
     */
    private static List<EmailEncrCon> getEncryptConditions(Long orgId) throws ServiceException {
        try {
            return ServiceLocator.getInstance().getService(EmailEncrConStore.class).findSortedByOrgId(orgId);
        } catch (RestException | DaoException e) {
            throw new ServiceException("Could not retrieve email encrypt conditions from database: "+e);
        }
    }


    /**
     * Signs and encrypts an e-mail from the queue. If its parts have disappeared from the
     * database, an error message is returned to the sender and the e-mail is deleted.
     */
    public void signAndEncrypt(Email email, Schedule schedule, Connection connection) throws ServiceException, SQLException,
        RestException, IOException, DatabaseException, ProvisioningException, ParseException, CryptoException, EmailPatternException, DaoException, CertificateException2 {
        // The queued signature mode is read once; null becomes -1, which in the loop below means
        // no signing and a jump to encryption.
        Integer signEncrMode = email.getSignatureMode();
        int signEncrModeInt = null == signEncrMode ? -1 : signEncrMode;
        byte[] header = email.getHeader();
        // recipient holds the original sender, the address that receives error mails.
        String recipient = email.getMailFrom();

        EmailPartDao emailPartDao = new EmailPartDao(requestContext, daoConfig);
        EmailPart example = new EmailPart();
        example.setEmailId(email.getId());
        List<EmailPart> emailParts = emailPartDao.findMatching(example, connection);
        final int numParts = emailParts.size();
        // Work proceeds when at least one part exists or an encryption condition is set; an
        // encryption-only mail has no parts and never enters the signing loop.
        if (!emailParts.isEmpty() || (email).getEncryptConditionId() != null) {
            Logger.logInfo("Signing/encrypting e-mail " + email.getId() + " from " + recipient + ", subject=\"" + email.getSubject() + "\", " +
                "received at " + email.getDateCreated() + ", " + numParts + " parts to be signed.");
            byte[] partToSign, signature = null;
            MimePart2 rootMimePart = null;
            byte[] rootBodyPart = null;
            // Modes 2 and 3 replace the whole root with its signed form; a part whose bytes equal
            // the stored root body sets the same flag in any mode.
            boolean rootHasToBeReplaced = signEncrModeInt == 2 || signEncrModeInt == 3;
            // Sign all parts of the incoming e-mail
            AtsSignedData ats = null;
            for (EmailPart emailPart: emailParts) {


                if (signEncrModeInt == -1) {
                    Logger.logSevere("Email " + email.getId() + " did not define a signature mode, so nothing to sign. Jumping to encryption.");
                    break;
                }

                partToSign = emailPart.getTobeSigned();

                if (null == partToSign) {
                    // That can actually happen when the e-mail has been deleted in the
                    // meantime. In order not to leave the recipient of the e-mail
                    // without notification, we send an error message.
                    String reason = "To be signed/encrypted part of a part of your mail disappeared from the database.";
                    this.returnErrorMail(email.getOrgId(), reason, header, recipient, schedule, false, true, true);
                    deleteMail(email.getId(), connection);
                    return;
                }

                if (Arrays.equals(partToSign, email.getRootBodyPart())) {
                    rootHasToBeReplaced = true;
                }

                Long emailSignConditionId = email.getSignConditionId();
                EmailSignCon emailSignCon;
                signature = null;

                Logger.logSevere("Looking for sign/encrypt conditions in database");
                // Conditions and sign configuration are reloaded for every part, and the condition
                // is looked up by the ID stored at queue time.
                List<EmailSignCon> emailSignCons = getSignConditions(email.getOrgId());
                emailSignCon = null;

                ServerConfig serverConfig = requestContext.getServerConfig();
                SmtpSignConfigTo smtpSignTO = this.requestContext.getSmtpSignConfig(email.getOrgId());
                java.util.Objects.requireNonNull(smtpSignTO, "Signature configuration for org " + email.getOrgId()
                    + " is null.");
                String headerName = smtpSignTO.getStampText();

                SignerSelection signerSelection = null;
                if (null != emailSignConditionId) {
                    Logger.logSevere("Email " + email.getSubject() + " is related to sign condition " + emailSignConditionId + '.');



                    // Throws only when no conditions exist and no header name is configured;
                    // otherwise an ID missing from the loaded conditions is reported as vanished.
                    if (CollectionUtils.isEmpty(emailSignCons) && null == headerName) {
                        throw new ServiceException("Email in the queue cannot be signed, because no conditions could be obtained from database.");
                    } else {
                        emailSignCon = emailSignCons.stream().filter(esc -> esc.getId().equals(emailSignConditionId)).findFirst().orElse(null);

                        if (null == emailSignCon) {
                            throw new ServiceException("Email sign condition" + " with ID " + emailSignConditionId + " has vanished.");
                        }

                        SoftSignUnitService softSignService = ServiceLocator.getInstance().getService(SoftSignUnitService.class);

                        MailSigner mailSigner = new MailSigner(connection, email, softSignService);
                        // resolveSigner picks the signing identity and sign unit; the finally
                        // block below closes the unit whether or not signing succeeded, so it is
                        // not usable afterwards.
                        signerSelection = mailSigner.resolveSigner(smtpSignTO.getLongTermValidation());

                        // One request is built per part; only its first signature and first result
                        // are read below.
                        SignatureRequest[] signatureRequests = buildSignatureUnits(partToSign,
                            emailPart.getTbsFilename(), email.getEncryptConditionId(), signEncrModeInt,
                            signerSelection.getUserId(), email.getOrgId(), connection);

                        try {
                            softSignService.signDocuments(
                                signatureRequests,
                                signerSelection.getSignUnit(),
                                null,
                                signerSelection.getUserId(),
                                null,
                                signerSelection.getUseSeal(),
                                true,
                                false,
                                -1,
                                connection);
                        } finally {
                            Logger.logNotice("Closing the temporary sign unit " + signerSelection.getSignUnit()
                                + " since the e-mail has been signed.");
                            signerSelection.getSignUnit().close();
                        }


                        signature = signatureRequests[0].getSignature();

                        SecPkiSigningClient secPkiSigningClient = new SecPkiSigningClient(requestContext, daoConfig);

                        // Add timestamp to final signature if required due to configuration
                        boolean useTimestampAndSignatureIsEnveloped =
                            smtpSignTO.getPdfAConformant();
                        // With getPdfAConformant set and a timestamp server URL configured, the
                        // signature is timestamped; a null result or status 0 counts as success
                        // and takes the new signature from the request, any other status keeps the
                        // untimestamped one.
                        if (useTimestampAndSignatureIsEnveloped) {
                            if (!StringUtil.isNullOrEmpty(serverConfig.getOversigTimeStampServerUrl())) {
                                signatureRequests[0].setSignature(signature);
                                SecPkiSignResult secPkiSignTimestampedResult = secPkiSigningClient.addTimestamp(signatureRequests);
                                if (null == secPkiSignTimestampedResult || secPkiSignTimestampedResult.getStatusCode() == 0) {
                                    Logger.logSevere("Inserted timestamp into signature");
                                    signature = signatureRequests[0].getSignature();
                                } else {
                                    Logger.logWarning("Could not insert a timestamp into the signed e-mail document: "
                                        + secPkiSignTimestampedResult.getStatusMsg());
                                }
                            } else {
                                Logger.logWarning("Mails should be signed with timestamp from oversig.timestampserver.url but no url set. Timestamp not added.");
                            }
                        }

                        // The fresh signature is verified before use; for a PDF signature the
                        // signature bytes are the signed PDF, so no separate document is passed.
                        DocumentSig docSig = new DocumentSig();
                        docSig.setDescription("signed e-mail");
                        docSig.setSignature(signature);
                        // Only set the document when the signature is not a PDF.
                        docSig.setDocument(StringUtil.isPdf(signature) ? null : partToSign);

                        DocumentSig[] docSigs = new DocumentSig[1];
                        docSigs[0] = docSig;
                        // This verification only judges the signature: nothing is stored, no
                        // report is generated, and no signing permission, qualified certificate or
                        // non-repudiation flag is required.
                        ReqVerifySignature reqVerifySignature = new ReqVerifySignature();
                        reqVerifySignature.setDocumentSig(docSigs);
                        reqVerifySignature.setStoreSignatures(false);
                        reqVerifySignature.setStoreDocuments(false);
                        reqVerifySignature.setGenerateVerifyReports(false);
                        reqVerifySignature.setCheckPermissionToSign(false);
                        reqVerifySignature.setRequireQualifiedCert(false);
                        reqVerifySignature.setRequireNonRepudiationFlag(false);
                        reqVerifySignature.setAllowPseudonym(true);
                        reqVerifySignature.setReturnSignersCert(false);
                        reqVerifySignature.setReturnSignersUserId(false);
                        reqVerifySignature.setSignDataTypeId(SignDataType.EMAIL);
                        Long orgId = email.getOrgId();

                        try {
                            // Verify that the new signature is OK
                            Logger.logSevere("Will check the just created signature of the e-mail " + email.getSubject());
                            // A failed verification throws, so the mail is not sent; an augmented
                            // signature returned by the verifier replaces the one just created.
                            ResVerifySignature resVerifySignature = verifySignedMail(orgId, smtpSignTO, reqVerifySignature, email, connection);
                            byte[] augmentedSignature = resVerifySignature.getDocumentSigCheckResult()[0].getAugmentedSignature();
                            if (null != augmentedSignature) {
                                // Use the augmented signature created during verification.
                                Logger.logInfo("Created e-mail signature replaced with augmented signature.");
                                signature = augmentedSignature;
                            }
                        } catch (Exception e) {
                            throw new ServiceException("The signature of the e-mail just signed could not be verified. Therefore the e-mail will not be sent. Sending an error message to the sender.", e);
                        }
                        // The ATS data of the first result is kept for the licence consumption
                        // after the loop; with several parts only the last part's data remains.
                        SignatureResult signatureResult = ((SignatureResult) signatureRequests[0].getResults().get(0));
                        ats = signatureResult.getAtsData();

                        Logger.logSevere((null == signature ? "No signature has been created " : ("Created signature with " + signature.length + " bytes")) +
                            " for e-mail " + email.getSubject() + "(signature mode=" + signEncrMode + ", pdf signature=" + (signEncrMode == 4) + ')');
                    }
                }

                // A null signature, e.g. for a part without a sign condition, aborts. Otherwise
                // header mode keeps the stored root body unchanged; modes 2 and 3 replace the root
                // by an S/MIME content part named smime.p7m (mode 2) or a signed multipart around
                // the parsed root (mode 3); all other cases attach the signature.
                if (null == signature) {
                    throw new ServiceException("Could not sign email.");
                } else if (null != headerName) {
                    byte[] attachmentBytes = email.getRootBodyPart();
                    Logger.logSevere("The signed e-mail remains unchanged because the filename header name property" +
                        " is set.");
                    rootBodyPart = attachmentBytes;
                } else if (rootHasToBeReplaced) {
                    if (signEncrModeInt == 2) {
                        rootMimePart = new SecureContentPart(null, true, signature, true, "smime.p7m");
                    } else {
                        rootMimePart = MimePart2.parseBytes(null, email.getRootBodyPart());
                        SignedMultipart signedMultipart = new SignedMultipart(null, signerSelection.getLabel());
                        signedMultipart.setSignature(rootMimePart, signature);
                        rootMimePart = signedMultipart;
                    }
                } else {
                    // rootMimePart survives across iterations, so with several parts the stored
                    // root is parsed once and each signature becomes another attachment of the
                    // same tree. A single-part root is first wrapped in a multipart/mixed so it
                    // can hold the attachment.
                    if (rootMimePart == null) {
                        rootMimePart = MimePart2.parseBytes(null, email.getRootBodyPart());
                    }

                    if (!(rootMimePart instanceof MultipartPart)) {
                        MultipartPart multipartPart = new MultipartPart(null, "mixed");
                        multipartPart.addChild(rootMimePart);
                        rootMimePart.setParent(multipartPart);
                        rootMimePart = multipartPart;
                    }

                    String partToSignFilename = emailPart.getTbsFilename();
                    String filename = getMimePartFilename(signature, partToSignFilename, emailSignCon);
                    // The attachment gets MIME type code 7 and the name from getMimePartFilename.
                    // In mode 4 its code becomes 13 and the first part in preorder whose decoded
                    // bytes equal the signed input is removed, so the signed PDF replaces the
                    // original instead of accompanying it.
                    MimePart2 signaturePart1 = new MimePart2(rootMimePart, 7, signature, 2, filename);
                    signaturePart1.setDisposition("attachment");
                    rootMimePart.addChild(signaturePart1);

                    if (signEncrModeInt == 4) {
                        signaturePart1.setMimeTypeCode(13);

                        for (Enumeration enu = rootMimePart.preorderEnumeration(); enu.hasMoreElements(); ) {
                            MimePart2 mimePart2 = (MimePart2) enu.nextElement();
                            if (Arrays.equals(partToSign, mimePart2.getDecodedContent())) {
                                rootMimePart.remove(mimePart2);
                                break;
                            }
                        }
                    }
                }

                // The signature is written back to this part's EmailPart row, matched by the row's
                // ID.
                if (null!=signature){
                    EmailPart setSignaturePart = new EmailPart();
                    EmailPart wherePart = new EmailPart();
                    setSignaturePart.setSignature(signature);
                    wherePart.setId(emailPart.getId());
                    DaoFactory.getDao(EmailPartDao.class).updateMatching(setSignaturePart, wherePart, connection);
                }

                // Copies of the signed input and its signature go to the directory from
                // getSignatureText, but never for a mail with an encryption condition. With
                // getVisibleStamp a subdirectory per day named yyyyMMdd is appended.
                String directorySignedDocuments = smtpSignTO.getSignatureText();
                if (email.getEncryptConditionId() != null) {
                    directorySignedDocuments = null;
                }

                if (StringUtil.hasText(directorySignedDocuments)) {
                    if (smtpSignTO.getVisibleStamp()) { // Store the files in a subdirectory per day
                        String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
                        directorySignedDocuments += File.separatorChar + now;
                    }

                    String fileName = emailPart.getTbsFilename();
                    File dir = new File(directorySignedDocuments);
                    if (!dir.exists()) {
                        try {
                            dir.mkdirs();
                        } catch(SecurityException se) {
                            Logger.logError("Error: Could not create directory '" + directorySignedDocuments +
                                "' to record email attachment and signature: " + se.toString());
                        }
                    }

                    if (dir.exists()) {
                        // Both target names must resolve inside the directory (see
                        // isFileInDirectory); e.g. a part name of ../x is refused and only logged.
                        // The signature file is the part name plus .pkcs7 whatever the signature
                        // type.
                        if (isFileInDirectory(dir, fileName) && isFileInDirectory(dir, fileName + ".pkcs7")) {
                            // Store e-mail attachment
                            FileUtil.writeBytes(directorySignedDocuments + File.separatorChar + fileName, partToSign);

                            // Store signature
                            FileUtil.writeBytes(directorySignedDocuments + File.separatorChar + fileName + ".pkcs7",
                                signature);
                        } else {
                            Logger.logError("Could not write e-mail document or signature to directory '" + directorySignedDocuments +
                                "': File name '" + fileName + "' does not denote a file within this directory.");
                        }
                    } else {
                        Logger.logError("Could not write e-mail document or signature to directory '" + directorySignedDocuments +
                            "': Directory does not exist.");
                    }
                }
            }

            // Encrypt the mail if an encryption condition is set
            if (email.getEncryptConditionId() != null) {
                // Encryption runs once after all parts, on the possibly rebuilt root; a null
                // result from encryptMail keeps the unencrypted root. A queued mail with neither
                // encryption condition nor signature mode raises ServiceException instead.
                SecureContentPart encryptedContentPart = encryptMail(schedule, connection, email, rootMimePart);
                if (null != encryptedContentPart) {
                    rootMimePart = encryptedContentPart;
                }
            } else if(email.getSignatureMode() == null){
                throw new ServiceException("Could not encrypt mail: no encryption condition set for mail that was put into signing queue");
            }

            java.util.Objects.requireNonNull(rootMimePart, "E-mail root body part is still null after signature.");

            // This is very important, whether the e-mail has been signed or just
            // encrypted or both.
            Email email1 = new Email();
            Email emailWhere = new Email();
            // The new body replaces the queued one, and signed true with failure count 0 makes the
            // mail due at once in the second pass of signEmails. In header mode the unchanged
            // stored root body is written back.
            email1.setRootBodyPart(null == rootBodyPart ? rootMimePart.getFullBytes() : rootBodyPart);
            email1.setSigned(true);
            email1.setFailureCount(0);
            emailWhere.setId(email.getId());

            updateMatching(email1, emailWhere, connection);

            try {
                // Licence consumption follows the row update; an exhausted licence becomes
                // CertificateException2 with code 15. ats is null when no part was signed.
                LicenceManager.getInstance().consume(ats);
            } catch (LicenceExhaustedException e) {
                throw new CertificateException2(15, false, "Could not sign an e-mail due to a license problem: " + e.getMessage(), e);
            }
        } else {
            // If there is no part to be signed or encrypted, the required parts have disappeared
            // from the table EmailPart and we have a big problem. Therefore, we send an error message.
            String reason = "Parts to be signed/encrypted of your mail disappeared from the database.";
            this.returnErrorMail(email.getOrgId(), reason, header, recipient, schedule, false, true, true);
            this.deleteMail(email.getId(), connection);
        }
    }

    /**
     * Compares canonical paths, with a trailing separator added to the directory so that a sibling
     * such as dir2 does not count as inside dir. E.g. directory /d with name a.pdf gives /d/a.pdf,
     * which starts with /d/ and is accepted; ../e.pdf gives /e.pdf and is refused. A null name is
     * refused.
     */
    private static boolean isFileInDirectory(File dir, String fileName) throws IOException {
        if (null == fileName) {
            return false;
        }
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return new File(dir, fileName).getCanonicalPath().startsWith(dirPath);
    }

    private final ResVerifySignature verifySignedMail(
        @NotNull Long orgId,
        @NotNull SmtpSignConfigTo smtpSignTO,
        @NotNull ReqVerifySignature reqVerifySignature,
        @NotNull Email email,
        Connection connection) throws ServiceException, DatabaseException, SQLException {
        java.util.Objects.requireNonNull(orgId, "EmailBL.verifySignedMail: orgId must not be null");
        java.util.Objects.requireNonNull(smtpSignTO, "EmailBL.verifySignedMail: config must not be null");
        java.util.Objects.requireNonNull(reqVerifySignature, "EmailBL.verifySignedMail: reqVerifySignature must not b" +
            "e null");
        java.util.Objects.requireNonNull(email, "EmailBL.verifySignedMail: email must not be null");
        // Status 0 with a valid first result returns it, and status 0 with an invalid first result
        // throws. A non-zero status is accepted only when getRequireCertificate is set, the first
        // result has two or more signer certificate results and the latest of them has status 0;
        // every other case throws with the verifier's message.
        ResVerifySignature resVerifySignature = DaoFactory.getDao(SecPkiSigningClient.class).verifySignature(
            reqVerifySignature, orgId, false, connection);
        if (resVerifySignature.getStatusCode() == 0) {
            // The verification returned status OK.
            if (resVerifySignature.getDocumentSigCheckResult()[0].isValid()) {
                return resVerifySignature;
            } else {
                throw new ServiceException("E-Mail " + email.getSubject() + " contains an invalid signature but ResVerifySignature returned status OK");
            }
        } else {
            // At least one signature of the e-mail is invalid.
            Logger.logWarning("E-Mail " + email.getSubject() + " contains at least one invalid signature");
            if (smtpSignTO.getRequireCertificate() && resVerifySignature.getDocumentSigCheckResult()[0].getSignerCertCheckResults().length >= 2) {
                if (resVerifySignature.getDocumentSigCheckResult()[0].getLatestSignerCertCheckResult().getCertStatus() == 0) {
                    Logger.logWarning("E-Mail " + email.getSubject() + " contains invalid signature(s), but just " +
                        "created signature was valid and other signatures shall be ignored because of configuration.");
                    return resVerifySignature;
                } else {
                    throw new ServiceException("Signature created for e-mail " + email.getSubject() + " was invalid. " +
                        resVerifySignature.getStatusMsg());
                }
            }
            throw new ServiceException("E-mail " + email.getSubject() + " contains at least one invalid signature. " +
                    resVerifySignature.getStatusMsg());
        }
    }


    /**
     * For a PDF signature the name is the input name with its extension stripped, plus the trimmed
     * getFilenameSuffix and .pdf. Otherwise it is the full input name plus the trimmed
     * getPdfFilenameSuffix and .pkcs7, e.g. data.xml with suffix _sig gives data.xml_sig.pkcs7. An
     * empty suffix adds nothing.
     */
    @NotNull
    private static String getMimePartFilename(byte[] signature, @NotNull String toBeSignedFilename, @NotNull EmailSignCon emailSignCon) {
        java.util.Objects.requireNonNull(toBeSignedFilename, "EmailBL.getMimePartFilename: toBeSignedFilename must not be " +
            "null");
        java.util.Objects.requireNonNull(emailSignCon, "EmailBL.getMimePartFilename: condition must not be null");
        String filename;
        if (StringUtil.isPdf(signature)) {
            // Signature is a PDF signature
            String filenameSuffix = (StringUtil.isNullOrEmpty(emailSignCon.getFilenameSuffix()) ? "" : emailSignCon.getFilenameSuffix().trim());
            Logger.logSevere("EmailBL: Signed mime part " + toBeSignedFilename + " is a PDF, so adding suffix: " + filenameSuffix);
            filename = FileNameUtils.stripExtension(toBeSignedFilename) + filenameSuffix + ".pdf";
        } else {
            // Signature is a PKCS 7 signature
            String pdfFilenameSuffix = (StringUtil.isNullOrEmpty(emailSignCon.getPdfFilenameSuffix()) ? "" : emailSignCon.getPdfFilenameSuffix().trim());
            Logger.logSevere("EmailBL: Signed mime part " + toBeSignedFilename + " is not a PDF, so adding suffix " + pdfFilenameSuffix);
            filename = toBeSignedFilename + pdfFilenameSuffix + ".pkcs7";
        }
        return filename;
    }

    @Nullable
    private final SecureContentPart encryptMail(
        Schedule schedule,
        Connection connection,
        Email email,
        @Nullable MimePart2 rootMimePart) throws ServiceException, SQLException, DaoException, DatabaseException, IOException, RestException {

        // Delegates to MailEncryptor. On RestException the sender gets a permanent failure mail
        // without admin copy, and the mail is deleted and the deletion committed before the
        // exception is rethrown, so a rollback by the caller does not restore the mail.
        MailEncryptor mailEncryptor = new MailEncryptor(email, connection, rootMimePart, ServiceLocator.getInstance().getService(EmailEncrConStore.class));

        try {
            return mailEncryptor.encrypt();
        } catch (RestException e) {
            this.returnErrorMail(email.getOrgId(), e.getMessage(), email.getHeader(), email.getMailFrom(), schedule, false, false, true);
            deleteMail(email.getId(), connection);
            connection.commit();
            throw e;
        }
    }



    /**
     * Builds the single SignatureRequest for one part. S/MIME mode is set for a mail with an
     * encryption condition or in mode 2, PDF signing in mode 4. The signer's ID profile is looked
     * up only when a userId is given, and the annotation uses the server language, falling back to
     * en, with the org's annotations 7 and 6 from SigAnnotationManager.
     */
    private final SignatureRequest[] buildSignatureUnits(byte[] partToSign, @NotNull String toBeSignedFilename,
        @Nullable Long encryptConditionId, int signEncrModeInt, @Nullable Long userId, @NotNull Long orgId,
        @NotNull Connection connection) throws RestException, ServiceException, SQLException {
        SignatureRequest signatureRequest = new SignatureRequest(partToSign, connection);
        signatureRequest.setFilename(toBeSignedFilename);
        signatureRequest.setOrgId(orgId);
        signatureRequest.setReason("SecPKI email");
        signatureRequest.setApplicationVersion(VersionInfo.getVersion());
        signatureRequest.setSmimeMode(encryptConditionId != null || signEncrModeInt == 2);
        signatureRequest.setPdfSignature(signEncrModeInt == 4);

        IdProfileDao IdProfileDao = DaoFactory.getDao(IdProfileDao.class);

        IdProfile idProfile = null;

        if (userId != null){
            idProfile = IdProfileDao.findByUserIdId(userId, connection);
        }

        String annotationLanguage;
        annotationLanguage = requestContext.getServerConfig().getLanguage();

        if (StringUtil.isNullOrEmpty(annotationLanguage)) {
            // If there is none specified, use English.
            annotationLanguage = "en";
        }

        PDFAnnotationDataItem annotation = PdfAnnotationBuilder.buildAnnotationData(
            null,
            ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotation(7, orgId),
            ServiceLocator.getInstance().getService(SigAnnotationManager.class).getAnnotation(6, orgId),
            idProfile,
            false,
            null,
            null,
            requestContext,
            connection,
            orgId,
            annotationLanguage,
            false);

        signatureRequest.setAnnotations(new PDFAnnotationDataItem[]{ annotation });
        return new SignatureRequest[]{signatureRequest};
    }


    /**
     * Return a (possibly temporary) error mail to the sender of an e-mail
     * helping him to either correct the e-mail or to contact the recipient
     * by other means.
     * @param orgId Organization ID.
     * @param reason Reason why the e-mail could not be sent. This text gets
     * included in the body of the e-mail.
     * @param h200 Copy of the original e-mail header, if available.
     * @param recipient The recipient to receive this message, i. e. the sender
     * of the original e-mail.
     * @param temporary Flag indicating whether the failure is only temporary.
     * @param forAdmin Flag indicating whether the administrator will get a copy of this notification
     * additionally to the sender.
     * @param senderOfOriginalMail Flag indicating whether the sender of the original
     * e-mail will be notified.
     */
    private final void returnErrorMail(
        @NotNull Long orgId,
        String reason,
        byte[] h200,
        String recipient,
        Schedule schedule,
        boolean temporary,
        boolean forAdmin,
        boolean senderOfOriginalMail) {
        // Returns after logging when there is no recipient, nobody to notify, or the error sender
        // address (getCertificatePath), getSignAttachments, host or port is missing; in those
        // cases the admin copy is not sent either.
        Objects.requireNonNull(orgId, "Cannot execute returnErrorMail: orgId is null");
        SmtpSignConfigTo smtpSignTO = Objects.requireNonNull(this.requestContext.getSmtpSignConfig(orgId), "Could not return error mail: SmtpSignTO is null");
        if (null == recipient) {
            Logger.logWarning("Could not send error message e-mail, because recipient is null: " + reason);
            return;
        } else if (!forAdmin && !senderOfOriginalMail) {
            Logger.logError("Could not send error message e-mail, because neither sender nor admin shall get it: " + reason);
            return;
        } else if(StringUtil.isNullOrEmpty(smtpSignTO.getCertificatePath())){
            Logger.logError("Could not send error message e-mail, because no errormsgsender was null: " + reason);
            return;
        } else if(smtpSignTO.getSignAttachments() == null){
            Logger.logError("Could not send error message e-mail, because send to tls was null: " + reason);
            return;
        } else if(StringUtil.isNullOrEmpty(smtpSignTO.getHost())){
            Logger.logError("Could not send error message e-mail, because send to address was null: " + reason);
            return;
        } else if (smtpSignTO.getPort() == null) {
            Logger.logError("Could not send error message e-mail, because send to port was null: " + reason);
            return;
        }

        if (StringUtil.isNullOrEmpty(smtpSignTO.getSender())) {
            Logger.logWarning("No SMTP domain defined for SmtpSignConfiguration");
        }
        String domain = smtpSignTO.getSender();
        // The body names a temporary or permanent failure, the reason and the original header
        // lines decoded as UTF-8, or <not available> without them; the subject varies with the
        // same flag.
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("This is the SecPKI Mail Security Server at ").append(domain).append(".\r\n");
        contentBuilder.append("I'm sorry to inform you, that your e-mail could ");
        if (temporary) {
            contentBuilder.append("temporarily ");
        }
        contentBuilder.append("not be sent.\r\n\r\n");
        contentBuilder.append("Reason:\r\n").append(reason).append("\r\n\r\n");
        contentBuilder.append("\r\n\r\nHeader lines of the original e-mail:\r\n\r\n");
        if (null == h200) {
            contentBuilder.append("<not available>");
        } else {
            contentBuilder.append(new String(h200, StandardCharsets.UTF_8));
        }
        String subject = temporary ? "Delivery delay notification" : "Delivery failure notification";
            try {
                byte[] errorBody = ReportFormatter.formatText(contentBuilder.toString()).getBytes(StandardCharsets.UTF_8);

                // Only the copy to the original sender is sent here, from the address in
                // getCertificatePath with its personal name encoded in UTF-8; a sending error is
                // logged and does not stop the admin copy below.
                if (senderOfOriginalMail) {
                    MimePart2 errorMessagePart = new MimePart2(null, 0, errorBody, 1, null);

                    // This will be used as From address for the e-mail to be sent.
                    SenderAddress senderAddress = new SenderAddress(smtpSignTO.getCertificatePath());
                    String fromName = senderAddress.encodePersonal("utf-8");
                    String sender = StringUtil.ensureWrapped(senderAddress.getAddress(), '<', '>');

                    // The same array is passed to the mail header and, bracketed, to the transport.
                    final String[] recipients = new String[]{recipient};
                    MailHeader mailHeader = new MailHeader(fromName, recipients, null, null, subject, null, errorMessagePart);
                    recipients[0] = '<' + recipient + '>';
                    final SmtpHostPort smtpHostPort = new SmtpHostPort(smtpSignTO.getHost(), smtpSignTO.getPort(), smtpSignTO.getUsername(), smtpSignTO.getPassword(), smtpSignTO.getTokenExpiry(), smtpSignTO.getSignAttachments(), smtpSignTO.getEncryptContent(), smtpSignTO.getTimestampRequired());
                    ReportFormatter.sendMail(sender, recipients,
                        smtpHostPort, mailHeader, requestContext.getSslKeyStore(), requestContext.getSslKeyStorePassword(),
                        requestContext.getSslTrustStore());
                }
            } catch (Exception e) {
                Logger.logStackTrace(e);
                Logger.logWarning("Cannot send error message email: " + e);
            }
        // The admin copy gets an explanatory prefix that depends on whether the sender was
        // notified too, and goes through scheduleNotification with 'Copy to admin: ' before the
        // subject.
        if (forAdmin) {
            contentBuilder.insert(0, senderOfOriginalMail ? "This is a copy of an e-mail which was just sent to a user of SecMailServer. \r\n\r\n" : "The following e-mail was not sent to the sender of the mentioned e-mail, but only to you being the administrator. If the failure counter of the mentioned e-mail rises further, a warning will be sent to the sender eventually.");
            scheduleNotification(schedule, "Copy to admin: " + subject, contentBuilder.toString());
        }
    }


    /**
     * Mails a notice to the administrator of the schedule (its alert admin, else the admin address of the mail admin
     * configuration) over the admin relay. Failures are only logged.
     */
    private final void scheduleNotification(Schedule schedule, String subject, String text) {
        try {
            // The recipient is the schedule's alert admin mailTo when set, else getMailHost of the
            // mail admin configuration; CC comes from the alert admin. A missing configuration or
            // any send error is only logged.
            SmtpConfigTO smtpConfig = requestContext.getSmtpConfigProvider().getSmtpConfig();
            if (smtpConfig == null) {
                Logger.logWarning("No mail admin configuration, notice \"" + subject + "\" not sent.");
                return;
            }
            welroren.bo.AlertAdmin alertAdmin = schedule == null ? null : schedule.getAlertAdmin();
            String to = alertAdmin != null && alertAdmin.getMailTo() != null ? alertAdmin.getMailTo() : smtpConfig.getMailHost();
            requestContext.getMailer().sendMail(text, subject, to, alertAdmin == null ? null : alertAdmin.getMailCc(),
                    smtpConfig.getSenderEmail(), null, null, smtpConfig.getSmtpHostPort(), requestContext.getSmtpUser(),
                    requestContext.getSmtpPassword(), requestContext.getSmtpSecurity(), false);
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot send notice \"" + subject + "\" to the administrator");
        }
    }

    /**
     * Schedule process method: each queued e-mail of the schedule's org that is due (retryMailSend postpones a failed
     * one by computeRetryDelay minutes) is signed/encrypted in a SignEmailTask on its own connection and thread; then
     * the signed e-mails are sent on to the org's relay. Errors of the tasks become the schedule's message.
     */
    public void signEmails(Schedule schedule, Connection connection) throws SQLException, InterruptedException {
        Email filter = new Email();
        filter.setOrgId(schedule.getOrgId());
        filter.setSigned(false);
        // now is taken once, so both passes judge dueness against the same instant. A mail is due
        // with zero failures, without a creation date, or once getDateCreated plus
        // computeRetryDelay minutes has passed; e.g. two failures with a 4-minute delay make it
        // due 240000 ms after its date.
        long now = System.currentTimeMillis();
        java.util.function.Predicate<Email> due = e -> e.getFailureCount() == 0 || e.getDateCreated() == null
            || e.getDateCreated().getTime() + computeRetryDelay(e.getFailureCount(), e.getOrgId()) * 60000L <= now;
        LinkedList<String> errors = new LinkedList<>();
        List<SignEmailTask> tasks = new ArrayList<>();
        // First pass: each due unsigned mail gets a SignEmailTask that shares the errors list and
        // this processor.
        findMatching(filter, connection).stream().filter(due).forEach(e -> tasks.add(new SignEmailTask(e, schedule, errors, this)));
        // SignEmailTask resets the service locator of its thread, so the tasks run in a thread of their own.
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            // invokeAll blocks until every task has finished, and the single worker thread runs
            // the tasks one after another, so the second pass sees all their results.
            executor.invokeAll(tasks);
        } finally {
            executor.shutdown();
        }
        // Second pass: signed mails are read again; signAndEncrypt resets the failure count to 0,
        // so freshly signed mails are due at once, while mails whose send failed wait for their
        // retry delay.
        filter.setSigned(true);
        for (Email email : findMatching(filter, connection)) {
            if (due.test(email)) {
                sendSignedMail(email, schedule, connection);
            }
        }
        // Task errors are joined with CRLF into the schedule message; without errors the message
        // is left as it was.
        if (!errors.isEmpty()) {
            schedule.setMessage(String.join("\r\n", errors));
        }
    }

    /** Sends a signed/encrypted e-mail to its recipients over the org's relay and deletes it; a failure is retried. */
    private final void sendSignedMail(Email email, Schedule schedule, Connection connection) {
        try {
            SmtpSignConfigTo smtpSignTO = Objects.requireNonNull(requestContext.getSmtpSignConfig(email.getOrgId()), "SmtpSignTO is null");
            EmailRecipient example = new EmailRecipient();
            example.setEmailId(email.getId());
            // Recipients come from the mail's EmailRecipient rows, each wrapped in angle brackets.
            String[] recipients = new EmailRecipientDao(requestContext, daoConfig).findMatching(example, connection).stream()
                .map(r -> '<' + r.getRecipient() + '>').toArray(String[]::new);
            // The queued header holds the mail's header lines, the root body part its content headers and body.
            byte[] header = email.getHeader() == null ? new byte[0] : email.getHeader();
            // The message is the stored header followed by the stored root body, e.g. 200 header
            // bytes and 3000 body bytes give 3200 bytes; a null header contributes nothing.
            byte[] mail = Arrays.copyOf(header, header.length + email.getRootBodyPart().length);
            System.arraycopy(email.getRootBodyPart(), 0, mail, header.length, email.getRootBodyPart().length);
            // The sender is trimmed, so the single blank stored for a missing sender becomes <>.
            ReportFormatter.sendMail('<' + email.getMailFrom().trim() + '>', recipients, new SmtpHostPort(smtpSignTO.getHost(),
                    smtpSignTO.getPort(), smtpSignTO.getUsername(), smtpSignTO.getPassword(), smtpSignTO.getTokenExpiry(),
                    smtpSignTO.getSignAttachments(), smtpSignTO.getEncryptContent(), smtpSignTO.getTimestampRequired()),
                mail, requestContext.getSslKeyStore(), requestContext.getSslKeyStorePassword(), requestContext.getSslTrustStore());
            // Delete and commit only after a successful send; any exception, including a failing
            // delete, goes to retryMailSend.
            deleteMail(email.getId(), connection);
            connection.commit();
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Cannot send the signed e-mail " + email.getId());
            retryMailSend(email, "Your signed e-mail could not be sent: " + e.getMessage(), connection, schedule);
        }
    }

    public void retryMailSend(@NotNull Email email, String reason, Connection connection, Schedule schedule) {
        SmtpSignConfigTo smtpSignTO = Objects.requireNonNull(this.requestContext.getSmtpSignConfig(email.getOrgId()), "Cannot increase counter: SmtpSignTO is null.");
        boolean deleteEmail = false;
        int failureCount = email.getFailureCount();
        failureCount++;
        // The maximum comes from getPageNumber: with a maximum of 3, failures 1 to 3 are retried
        // and the fourth deletes the mail.
        int failureMax = smtpSignTO.getPageNumber();
        if (failureCount > failureMax) {
            Logger.logWarning("E-mail with ID " + email.getId() + " was retried " + failureCount + " times and will be deleted now, because the maximum number of retries is " + failureMax);
            deleteEmail = true;
        } else {
            // Failures are still tolerated.
            Email example = new Email();
            // Resetting the date makes the retry delay count from this failure, because the due
            // check in signEmails adds the delay to getDateCreated.
            Email where = new Email();
            example.setDateCreated(new java.util.Date()); // change date created to postpone the retry
            example.setFailureCount(failureCount);
            where.setId(email.getId());
            try {
                this.updateMatching(example, where, connection);
                connection.commit();
            } catch (Exception e2) {
                Logger.logWarning("E-mail with ID " + email.getId() + " was retried " + failureCount + " times and will be deleted now, because its retry counter could not be increased in the database.");
                // If the counter cannot be stored, the update is rolled back and the mail is
                // deleted instead.
                deleteEmail = true;
                try {
                    Logger.logStackTraceWithMessage(e2, "Rollback increase failure count of an e-mail");
                    this.getDatabaseOperations().rollback(connection, e2);
                } catch (SQLException e3) {
                    Logger.logStackTraceWithMessage(e3, "Rollback increase failure count of an e-mail failed");
                }
            }
        }
        if (deleteEmail) {
            // Before deletion the root body is kept as an 'errorH' debug copy when
            // getAppendSignature is set, with no recipients recorded.
            if (smtpSignTO.getAppendSignature()) {
                writeDebugCopy(email.getMailFrom(), null, email.getRootBodyPart(), "errorH");
            }
            try {
                deleteMail(email.getId(), connection);
                connection.commit();
            } catch (Exception e2) {
                try {
                    Logger.logStackTraceWithMessage(e2, "Rollback delete in signEmails for an e-mail");
                    this.getDatabaseOperations().rollback(connection, e2);
                } catch (SQLException e3) {
                    Logger.logStackTraceWithMessage(e3, "Rollback delete in signEmails for an e-mail failed");
                }
            }
        }
        byte[] h200 = email.getHeader();
        String recipient = email.getMailFrom();
        // A deleted mail sends a permanent failure notice to sender and admin. A retained one
        // reports the next delay: the sender is told from getPositionY failures on, the admin from
        // getStampWidth on; e.g. thresholds 3 and 5 give failures 3 and 4 a sender-only notice and
        // 5 onwards both.
        if (deleteEmail) {
            reason = "Your e-mail could not be sent and will be deleted now.\r\n" + reason;
            this.returnErrorMail(email.getOrgId(), reason, h200, recipient, schedule, false, true, true);
        } else {
            // The delay uses the incremented count, the same value signEmails will use on its next
            // due check.
            int sleepMin = computeRetryDelay(failureCount, email.getOrgId());
            int observationStart = smtpSignTO.getPositionY();
            boolean forOther = failureCount >= observationStart;
            boolean forAdmin = failureCount >= smtpSignTO.getStampWidth();
            if (forOther || forAdmin) {
                String text = "Your e-mail could not be sent this time, but the send process will be retried in " + sleepMin + " minutes. You do not have to resend your e-mail.\r\n" + reason;
                this.returnErrorMail(email.getOrgId(), text, h200, recipient, schedule, true, forAdmin, forOther);
            } else {
                Logger.logInfo("Failure count of this e-mail is " + failureCount + ", "
                    + "secappserver.smtp.retry.warnmail.threshold" + " is " + observationStart + " and therefore no warning e-mail is returned to the sender yet.");
            }
        }
    }


    /**
     * Doubles from 1 minute once per failure, capped at getPositionX through valueOrDefault, or at
     * ServerConfig.MAX_RETRY_DELAY without a configuration. E.g. with a cap of 60: 0 failures give
     * 1, 3 give 8, and 6 give 60 because 64 exceeds the cap and the loop stops there.
     */
    @SuppressWarnings("squid:S2183")
    private final int computeRetryDelay(int countFailures, Long orgId) {
        final SmtpSignConfigTo smtpSignTO = requestContext.getSmtpSignConfig(orgId);
        int maxSleepMin = ServerConfig.MAX_RETRY_DELAY;
        if (smtpSignTO != null) {
            maxSleepMin = ObjectUtils.valueOrDefault(smtpSignTO.getPositionX(), ServerConfig.MAX_RETRY_DELAY);
        }
        int sleepMin = 1;
        for (int i = 0; i < countFailures; ++i) {
            sleepMin <<= 1;
            if (sleepMin > maxSleepMin) {
                sleepMin = maxSleepMin;
                break;
            }
        }
        return sleepMin;
    }

    /**
     * Checks whether the supplied SMTP user name and password match with an
     * existing org and if so returns the ID of the user in that org.
     * @param smtpUserName SMTP user name. The part before the @ is considered
     * as an alias for the user in the org specified afterwards.
     * @param smtpPin SMTP PIN.
     * @param connection Database connection to be used.
     * @return The ID of the user if the PIN matches. Otherwise null is returned.
     * @throws ServiceException
     */
    @Override
    public Long checkSmtpLogin(String smtpUserName, String smtpPin, Connection connection) throws ServiceException {
        Logger.logSevere("Checking SMTP login of " + smtpUserName);

        // Splits at the first '@': user@shortname gives user name user and org short name
        // shortname. Without '@' the whole string is the user name and the first org's ID is
        // passed instead of a short name.
        int posAt = smtpUserName.indexOf('@');
        String userName;
        String orgShortName = null;

        if (posAt < 0) {
            Logger.logError("SMTP user name \"" + smtpUserName + "\" does not contain an '@'. Hence, no org short name is contained. Will use the first org in the database for user authentication.");
            userName = smtpUserName;
        } else {
            userName = smtpUserName.substring(0, posAt);
            orgShortName = smtpUserName.substring(posAt + 1);
        }

        // Authenticate the user with the SMTP PIN
        PinDao pinDao = new PinDao(requestContext, daoConfig);
        ResPINAuthentication resPINAuthentication;
        try {
            // Without an org short name the first org is used; 2 marks an SMTP login in the log.
            resPINAuthentication = pinDao.authenticate(connection, userName, smtpPin, orgShortName,
                    orgShortName == null ? requestContext.getFirstOrgId(connection) : null, 2);
            // The authentication is committed before its result is read; any exception during
            // authentication or commit becomes ServiceException.
            connection.commit();
        } catch (Exception e) {
            throw new ServiceException("SMTP login could not be checked: "+e, e);
        }
        Long userID = null;

        // Only a valid PIN yields the user ID; otherwise null is logged and returned.
        if (resPINAuthentication.isPINAuthenticationValid()) {
            userID = resPINAuthentication.getUserIdId();    // The PIN was valid
        }
        Logger.logSevere("Authenticated userID of the SMTP sender: " + userID);
        return userID;
    }

    /**
     * Deletes all stored mails of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws ServiceException, SQLException {
        // Issues one deleteMatching on Email rows filtered by the org ID and returns that call's
        // count.
        Email filter = new Email();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }

}
