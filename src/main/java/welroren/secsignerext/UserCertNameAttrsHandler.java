/*
 * Lists the configured user certificate name attribute types over REST; only read methods are
 * allowed, and update and delete throw method-not-allowed. A GET without URL parameters checks the
 * list right, loads the attributes through the DAO in ascending order and returns a map keyed by
 * each attribute's OID as text, each value holding the attribute map plus the raw and formatted
 * OID.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.UsrCrtNameAttr;

/*****************************************************************************
 The REST resource for the supported user certificate name attribute types. It
 implements a GET method to retrieve the configured name attribute types.
 *****************************************************************************/
public class UserCertNameAttrsHandler extends AbstractCertRegistryHandler
{
    private static final Set<Integer> ALLOWED_METHODS_CERT_NAME = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return ALLOWED_METHODS_CERT_NAME;
    }


    @Override
    protected void handleRequest (RequestContext requestContext, Connection con)
        throws SQLException, RestException
    {
        // URL parameters are rejected with 400 before the data right is checked.
        if (hasUrlParams())
        {
            throw new RestException ("Wrong number of parameter in url for this request.",
                                     400);
        }

        result = getCertNameAttrs (requestContext, con);
    }


    private final Map<String, Object> getCertNameAttrs (RequestContext requestContext, Connection con)
        throws SQLException, RestException
    {
        if ( !hasDataRight ("welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList") )
        {
            throw new RestException ("User '" + serverSession.getUserName() + "' is not allowed to get list of user certificate name attributes.",
                                     403);
        }

        Map<String, Object> ret = new HashMap<> ();
        // load all name attributes
        UserCertNameAttrDao dao = new UserCertNameAttrDao (requestContext, getConnection());
        UsrCrtNameAttr searchCond = new UsrCrtNameAttr();

        searchCond.setName ("");

        // The search condition is wrapped in a separate ordering object, and that object is what
        // find receives with ascending order.
        UsrCrtNameAttr order = new UsrCrtNameAttr();

        order.setSearchCondition (searchCond);
        order.setOrderAscending();

        for (UsrCrtNameAttr attr : dao.find (order, con))
        {
            Map<String, Object> certNameAttrInfo = toNameAttrMap (attr);

            certNameAttrInfo.put ("oid", attr.getOid());
            certNameAttrInfo.put ("oidstr", OidFormatter.format (attr.getOid()));
            // Entries are keyed by the OID's string form in a HashMap, so the response does not
            // keep the ascending load order, and two attributes with the same OID leave only the
            // later one.
            ret.put (String.valueOf (attr.getOid()), certNameAttrInfo);
        }

        return ret;
    }


    @Override
    protected void handleUpdate (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }


    @Override
    protected void handleDelete (RequestContext requestContext, Connection con)
        throws RestException
    {
        throw methodNotAllowed();
    }
}
