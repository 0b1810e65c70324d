/*
 * Creates timestamps for entries of the certificate and OCSP response registry; only update
 * methods are allowed, and GET and DELETE throw method-not-allowed. A POST checks the data right,
 * resolves the first URL parameter into entry IDs, either from the request query when it is "all"
 * or by splitting the parameter, reads the object choice, hash algorithm and optional PKCS#12 soft
 * key with its password once, then calls createTimestamp for each ID in order. createTimestamp
 * loads exactly one matching entry, timestamps its certificate or OCSP response bytes and stores
 * the token fields for that entry.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;

/*****************************************************************************
 The REST resource to create a timestamp for a certificate and OCSP response
 registry CertOcspResp entry. It only implements the POST method.
 A POST request creates the timestamp for the entries in the CertOcspResp
 table specified through the URL parameter, or for all entries matching the
 request query if the URL parameter is "all".
 *****************************************************************************/
public class TimestampHandler extends AbstractCertRegistryHandler
{
    private static final Set<Integer> ALLOWED_METHODS_TIMESTAMP = UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return ALLOWED_METHODS_TIMESTAMP;
    }


    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws RestException
    {
        // The right is checked before the URL parameters, so an unauthorized caller gets 403 even
        // for a malformed request.
        if ( !hasDataRight ("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to create a timestamp in the certificate and OCSP response registry.",
                                     403);
        }

        if (!hasUrlParams())
        {
            throw new RestException ("Wrong number of parameter in url for this request.",
                                     400);
        }

        String [] certIdList = null;

        // "all" is matched case-insensitively, so "ALL" also selects query mode; any failure while
        // building the list from the query is reported as 400 with the request line.
        if (getParamAt (0).equalsIgnoreCase ("all"))
        {
            IncomingHttpRequest req = getRequest();

            try
            {
                certIdList = buildCertIdList (req, con);
            }
            catch (Exception e)
            {
                throw new RestException ("Could not build the list of certificates and OCSP responses matching the specified query to create or fetch OCSP responses in the HTTP request '" + req.getRequestLine() + "': " + e.getMessage(),
                                         400, e);
            }
        }
        else
        {
            certIdList = getSplitParam (0);
        }

        IncomingHttpRequest req = getRequest();
        String objToTimestamp = getStringFirst ("obj_to_timestamp");
        String hashAlgName = getStringFirst ("hash_alg");
        HttpContent f = req.getFile ("softkeypkcs12");
        // Without an uploaded "softkeypkcs12" part the key bytes are null; the password is read
        // separately and may also be null, and both are forwarded as they are.
        byte [] softkeyPkcs12 = (null == f) ? null : f.getBytes();
        String softkeyPwd = req.getStringParam ("softkeypwd");
        int generatedCount = 0;

        // The IDs are handled one after another and any exception ends the request, so the count
        // is only put into the result when every ID succeeded; three IDs that all succeed report
        // 3.
        for (String certId : certIdList)
        {
            createTimestamp (certId, objToTimestamp, hashAlgName, softkeyPkcs12, softkeyPwd, con);
            ++generatedCount;
        }

        result.put ("numberOfTimestampsGenerated", Long.valueOf (generatedCount));
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }


    private final void createTimestamp (String certOcspRespId, String objToTimestamp, String hashAlgName, byte [] softkeyPkcs12,
                                        String softkeyPwd, Connection con)
        throws RestException
    {
        RequestContext requestContext = RequestContext.current();
        // we have to parse the parameters
        final String TIMESTAMP_CERTIFICATE = "Certificate";
        final String TIMESTAMP_OCSPRESP = "OcspResp";

        // Both values are checked on every call, so when either is missing the first ID already
        // fails with 400 before any lookup.
        if (null == objToTimestamp)
        {
            throw new RestException ("Not specified which object shall be timestamped.",
                                     400);
        }
        else if (null == hashAlgName)
        {
            throw new RestException ("No hash algorithm name for the timestamp to generate specified.",
                                     400);
        }

        // find the issuer ID and serial number to use to load the CertOcspResp instance
        CertOcspRespDao dao = new CertOcspRespDao (requestContext, getConnection());
        CertOcspResp searchCond;

        try
        {
            // A ServiceException while building the search condition is treated as a client error
            // (400), while a failing DAO lookup afterwards is a server error (500).
            searchCond = findCertOcspResp (certOcspRespId);
        }
        catch (ServiceException e2)
        {
            throw new RestException ("Could not split the specified certificate ID into serial number and issuer ID to generate a timestamp: " + e2.getMessage(),
                                     400, e2);
        }

        List<CertOcspResp> certOcspResps;

        try
        {
            certOcspResps = dao.findMatching (searchCond, con);
        }
        catch(Exception e)
        {
            throw new RestException ("The entry '" + certOcspRespId + "' in the table CertOcspResp cannot be retrieved to create a timestamp: " + e.getMessage(),
                                     500, e);
        }

        int entriesCount = certOcspResps.size();

        // Exactly one registry row must match; zero or several rows both give 500, e.g. two
        // matches report "has found 2 rows".
        if (1 != entriesCount)
        {
            throw new RestException ("The query for the entry '" + certOcspRespId + "' in the table CertOcspResp to create a timestamp has found " + entriesCount + " rows instead of one.",
                                     500);
        }

        CertOcspResp certOcspResp = certOcspResps.get (0);
        boolean generateForCertificate;
        byte [] digestedObject;

        // The choice ignores case: "ocspresp" takes the OCSP response bytes with the certificate
        // flag false, "CERTIFICATE" the certificate bytes with the flag true, and any other value
        // gives 400.
        if (TIMESTAMP_OCSPRESP.equalsIgnoreCase (objToTimestamp))
        {
            generateForCertificate = false;
            digestedObject = certOcspResp.getOcspResponseBytes();
        }
        else if (TIMESTAMP_CERTIFICATE.equalsIgnoreCase (objToTimestamp))
        {
            generateForCertificate = true;
            digestedObject = certOcspResp.getCertificateBytes();
        }
        else
        {
            throw new RestException ("The object to timestamp must either be '" + TIMESTAMP_OCSPRESP + "' or '" + TIMESTAMP_CERTIFICATE + "', not '" + objToTimestamp + "'.",
                                     400);
        }

        // An entry may lack the chosen object, e.g. no stored OCSP response; this is reported as
        // 400 instead of timestamping nothing.
        if (null == digestedObject)
        {
            throw new RestException ("The object to timestamp (" + objToTimestamp + ") is null in the entry '" + certOcspRespId + "' in the table CertOcspResp.",
                                     400);
        }

        HashAlgorithm hashAlg;

        try
        {
            // Any lookup failure, not only an unknown name, is reported as an unknown hash
            // algorithm with 400.
            hashAlg = HashAlgorithmRegistry.lookupHashAlgorithm (hashAlgName);
        }
        catch (Exception e1)
        {
            throw new RestException ("Unknown hash algorithm \"" + hashAlgName + "\" for the timestamp to generate specified.",
                                     400, e1);
        }

        TimestampToken timestampToken;

        try
        {
            // generate the timestamp, optionally with the software key given in PKCS#12 format
            timestampToken = TimestampFactory.generate (digestedObject, hashAlg, softkeyPkcs12, softkeyPwd, con);
        }
        catch(Exception e)
        {
            // Every generation error, including ones caused by the soft key or its password, is
            // mapped to 400.
            throw new RestException ("Could not generate a timestamp: " + e.getMessage(), 400, e);
        }

        // save the timestamp
        try
        {
        // Stores the token's generation time, serial, policy OID and signature bytes with the hash
        // algorithm OID, keyed by the entry's serial number and issuer ID; the flag records
        // whether the certificate or the OCSP response was timestamped.
        dao.saveTimestampResult (timestampToken.getGenTime(), timestampToken.getSerial(), timestampToken.getPolicyOid(),
                                 hashAlg.getOid(), timestampToken.getSignatureBytes(), certOcspResp.getSerialNumber(),
                                 certOcspResp.getIssuerId(), generateForCertificate, con);
        }
        catch (SQLException e)
        {
            // A failing store gives 500 with the SQL message.
            throw new RestException ("Could not store the timestamp: " + e.getMessage(), 500, e);
        }
    }
}
