package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Transfer object holding a person with validity and certificate information
 */
public class PersonValidityTO extends BaseTransferObject
{

    /**
     * Person properties. Mandatory
     */
    @NotNull
    private final PersonInfo person;

    /**
     * End of validity
     */
    private final Date validUntil;

    /**
     * Certificate properties. Mandatory
     */
    @NotNull
    private final CertificateRef certificate;


    /**
     * Constructor
     *
     * @param person the person properties
     * @param validUntil  end of validity
     * @param certificate  the certificate properties
     */
    public PersonValidityTO(
            @NotNull PersonInfo person, Date validUntil,
            @NotNull CertificateRef certificate)
    {
        // The values are stored as passed, with no run-time null check. validUntil may be null,
        // and the Date is not copied.
        this.person = person;
        this.validUntil = validUntil;
        this.certificate = certificate;
    }


    /**
     * Get the value of {@code person}.
     *
     * @return The value.
     */
    @NotNull
    public PersonInfo getPerson()
    {
        return person;
    }


    /**
     * Get the value of {@code validUntil}.
     *
     * @return The value.
     */
    public Date getValidUntil()
    {
        // May be null. Returns the stored Date instance itself.
        return validUntil;
    }


    /**
     * Get the value of {@code certificate}.
     *
     * @return The value.
     */
    @NotNull
    public CertificateRef getCertificate()
    {
        return certificate;
    }

}
