/*
 * Data access object for RemSigHstryView rows that also builds a filled-in sample view in memory,
 * without any database access.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.secpki.bo.RemSigHstryView;

public class RemSigHstryViewDao extends BaseDao<RemSigHstryView> {

    public RemSigHstryViewDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected RemSigHstryView newEntity() {
        return new RemSigHstryView();
    }

    public RemSigHstryView sampleView() {
        // Each call returns a new instance with every listed field set: 1 for the ids, status and
        // signatureMode, the empty string for all text fields, and the current time for
        // createdDate.
        RemSigHstryView view = newEntity();
        view.setId(1L);
        view.setUserName("");
        view.setOrgId(1L);
        view.setFirstName("");
        view.setCreatedDate(new Date());
        view.setLastName("");
        view.setDepartment("");
        view.setEmailAddress("");
        view.setSignUserId(1L);
        view.setStatus(1L);
        view.setSignatureType("");
        view.setRecipient("");
        view.setTransactId("");
        view.setHash("");
        view.setCertificateName("");
        view.setTimestamp("");
        view.setRefId(1L);
        view.setProviderId(1L);
        view.setMessageId(1L);
        view.setSecPkiAdminId(1L);
        view.setErrorCode("");
        view.setSignatureMode(1);

        return view;
    }
    
}
