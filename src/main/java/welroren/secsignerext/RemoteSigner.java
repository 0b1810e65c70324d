package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Uses a remote signature provider to create a seal for hash values.
 *
 */
public class RemoteSigner {

    /**
     * Members.
     */
    private RemoteSigProv provider;
    /**
     * Holds the ID of the last remote process started. The batched path resets it to null before
     * each batch, so after a failure it holds that batch's ID, or null if starting the process
     * itself failed.
     */
    private String processId;
    /**
     * Kept as a field so the finally block in sign can close whichever unit a signing path opened.
     * openSignUnit overwrites it on every call.
     */
    private SignUnit signUnit;

    /**
     * Signs a list of hash values using a remote signature provider.
     * @param hashes to remote sign.
     * @param remSigProvId ID of the remote signature provider info object.
     * @param orgId ID of the tenant the remote signature provider belongs to.
     * @param throwIfMissing passed on when loading the remote signature provider.
     * @param conn connection to use.
     * @return list with the signatures.
     */
    public List<byte[]> sign(@NotNull List<SignatureRequest> hashes, @NotNull Long remSigProvId, @NotNull Long orgId, Boolean throwIfMissing,
                           Connection conn) throws RestException, SQLException, ServiceException, CertificateException2 {
        // The null checks raise NullPointerException before the empty-list check raises
        // RestException, and both run before the provider is loaded.
        Objects.requireNonNull(orgId, "Cannot sign given hashes remotely. OrgID is null.");
        Objects.requireNonNull(remSigProvId, "Cannot sign given hashes remotely. RemoteSigProvId is null.");
        if (CollectionUtils.isEmpty(hashes)) {
            throw new RestException("Cannot sign given hashes remotely. List with signrequest objects is null or empty.");
        }

        // Stored in a field because both signing paths and openSignUnit read the provider from
        // here.
        this.provider = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getActiveSealingProvider(remSigProvId, true, throwIfMissing, orgId);
        this.signUnit = null;

        try {
            // The first matching type wins. Any other type ends in the RestException below, before
            // a sign unit is opened.
            if (RemSigProvTypeDao.isSwisscom(provider.getType())) {
                return signWithSwisscom(hashes, conn);
            }
            if (RemSigProvTypeDao.isSignMe(provider.getType())) {
                return signWithSealMe(hashes, conn);
            }
            throw new RestException("The remote signature provider '" + provider.toString()
                    + "' was set up to sign documents and protocols. Only a remote signature provider of type Swisscom or sign-me is supported.");
        } finally {
            // This runs on success and on every exception, once a sign unit has been opened.
            if (null != this.signUnit) {
                Logger.logNotice("Closing the temporary sign unit " + this.signUnit
                        + " since the Swisscom or seal-me seal request has ended.");
                this.signUnit.close();
            }
        }
    }

    /**
     * Signs a list of hash values using seal-me.
     * @param hashes List of hashes.
     * @return the raw signatures.
     * @throws ServiceException
     * @throws SQLException
     * @throws RestException
     */
    private final List<byte[]> signWithSealMe(List<SignatureRequest> hashes, Connection conn)
            throws ServiceException, SQLException, RestException {
        // One sign unit and one enrollment code serve all batches. The signing certificate is
        // taken as the first certificate of the unit.
        final SwisscomConnector connector = SwisscomConnector.forProvider(this.provider);
        final SignUnit signUnit = this.openSignUnit(conn);
        final X509Cert signCert = signUnit.getCertificates()[0];
        final List<byte[]> rawSigs = new ArrayList<>();
        // The serial number is passed as a decimal string, for example 255 becomes "255".
        final String signCertNo = signCert.getSerialNumber().toString(10);

        // retrieve the enrollment code
        final String enrollmentCode = SwisscomConnector.buildSignMeId(signCert.getSubject().getIdentityNumber(), signCertNo);

        // send seal process requests for all hashes in sequence to match the indicated batch size
        for (int pos = 0; pos < hashes.size();) {

            // send the seal process request for hashes in sequence
            final int currBatchSize = Math.min(64, hashes.size() - pos);
            final List<SignatureDocument> sigDocs = new ArrayList<>(currBatchSize);
            // The inner loop advances pos as well as i, which is why the outer loop has no
            // increment. For example, 130 hashes are sent as batches of 64, 64 and 2.
            for (int i = 0; i < currBatchSize; i++, pos++) {
                final SignatureRequest curr = hashes.get(pos);
                final SignatureDocument sigDoc = new SignatureDocument();
                sigDoc.setHash(curr.getHash());
                sigDoc.setHashAlgorithm(curr.getHashAlgorithm());
                sigDoc.setDocumentName(curr.getDocumentName());
                sigDocs.add(sigDoc);
            }

            // send the request to remote seal the given hash values
            processId = null;
            // processId is reset just before this block, so the error messages below report the
            // current batch only.
            try {
                // This is the start time used for the duration in the log line below.
                final long diff = System.currentTimeMillis();
                processId = connector.startSignature(enrollmentCode, null, sigDocs, null,
                        false).getProcessId();
                // Authorization must happen after the process is started and before its result is
                // fetched.
                connector.attachSignUnit(enrollmentCode, processId, signUnit);

                // collect and check result
                final List<SignatureItemResult> result = connector.fetchStatus(processId, true, false,
                        false, false).getResults();
                if (CollectionUtils.isEmpty(result)) {
                    throw new ServiceException("Could not get any ItemProcessingResult from the"
                            + " seal-me server for the remote sealing process id '" + processId + "'.");
                }
                // Only the first item's status is checked, so the whole batch is accepted or
                // rejected on that item.
                final RemoteSignatureState status = result.get(0).getState();
                if (status != RemoteSignatureState.OK_UNVERIFIED && status != RemoteSignatureState.OK_VERIFIED) {
                    if (status == RemoteSignatureState.REQUESTED) {
                        throw new ServiceException("The remote sealing process with ID '" + processId
                                + "' is still in the requested state.");
                    }
                    if (status == RemoteSignatureState.CANCELLED) {
                        throw new ServiceException("The remote sealing process with ID '" + processId
                                + "' was canceled.");
                    }
                    if (status == RemoteSignatureState.NOK_TIMEOUT) {
                        throw new ServiceException("The remote sealing process with ID '" + processId
                                + "' has timed out.");
                    }
                    throw new ServiceException("The remote sealing process with ID '" + processId
                            + "' has the error state " + status + ".");
                }
                final long diffEnd = System.currentTimeMillis();
                Logger.logInfo("Seal-me sealing process " + processId + " signing completed in "
                        + (diffEnd - diff) + " ms.");

                // Signatures are appended in the order the server returns them, batch after batch.
                // Position is the only link back to the input list.
                for (SignatureItemResult itemResult : result) {
                    rawSigs.add(itemResult.getSignatureBytes());
                }
            } catch (ConnectorException ce) {
                String errorDetail = "The seal-me remote sealing process with ID '" + processId
                        + "' has failed with error code " + ce.getErrorCode() + ".";
                throw new ServiceException(errorDetail, ce);
            }
        }

        return rawSigs;
    }

    /**
     * Signs a list of hash values using Swisscom.
     * @param docs List of hashes.
     * @return the signatures.
     * @throws ServiceException
     * @throws SQLException
     */
    private final List<byte[]> signWithSwisscom(List<SignatureRequest> docs, Connection conn) throws ServiceException, SQLException {
        // create a sign unit and a Swisscom signer
        final SignUnit signUnit = this.openSignUnit(conn);
        // All documents go to the provider in a single call, with no batching.
        final SwisscomClient signer = SwisscomClient.create(signUnit, this.provider);

        // sign with provider
        final String profile = this.provider.getProfile();
        SwisscomSession result;
        try {
            result = signer.startSignatureWithHint(profile, false, null,
                    docs.toArray(new SignatureRequest[0]), false, new HashUtils(), null, null);
        } catch (Exception e) {
            // Any failure of the remote call, checked or not, is wrapped with its message.
            throw new ServiceException("Swisscom sealing failed: " + e.getMessage(), e);
        }

        // check for errors
        if (result.getErrorCode() != null) {
            throw new ServiceException("Swisscom sealing error: " + result.getErrorCode());
        }

        // done
        this.processId = result.getReference();
        // processId is only set once the call succeeded without an error.
        Logger.logInfo("Swisscom seal process " + this.processId + " signing completed.");
        // The result order follows the signature requests returned by the signer.
        return Arrays.stream(result.getDocuments()).map(x -> x.getSignature()).collect(Collectors.toList());
    }

    /**
     * Opens the sign unit used internally.
     * @param conn connection to use.
     * @return the sign unit.
     * @throws ServiceException
     * @throws SQLException
     */
    private final SignUnit openSignUnit(Connection conn)
            throws ServiceException, SQLException {
        // Each call creates a new unit and replaces the field. Only the latest unit is closed by
        // sign.
        this.signUnit = DaoFactory.getDao(SoftSignUnitDao.class)
                .findSignUnit(this.provider, conn);
        return this.signUnit;
    }

    /**
     * @return the provider
     */
    public RemoteSigProv getProvider() {
        return provider;
    }

    /**
     * @return the processId
     */
    public String getProcessId() {
        return processId;
    }
}
