package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Transfer object holding a person with validity and verification status
 */
public class PersonValidityTO extends BaseTransferObject
{

    /**
     * Person properties. Mandatory
     */
    @NotNull
    private final PersonData person;

    /**
     * End of validity
     */
    private final Date validUntil;

    /**
     * Verification status. Mandatory
     */
    @NotNull
    private final VerificationStatus status;


    /**
     * Constructor
     *
     * @param person the person properties
     * @param validUntil  end of validity
     * @param status  the verification status
     */
    public PersonValidityTO(
            @NotNull PersonData person, Date validUntil,
            @NotNull VerificationStatus status)
    {
        // The values are stored as passed, with no run-time null check. validUntil may be null,
        // and the Date is not copied.
        this.person = person;
        this.validUntil = validUntil;
        this.status = status;
    }


    /**
     * Get the value of {@code person}.
     *
     * @return The value.
     */
    @NotNull
    public PersonData getPerson()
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
     * Get the value of {@code status}.
     *
     * @return The value.
     */
    @NotNull
    public VerificationStatus getStatus()
    {
        return status;
    }

}
