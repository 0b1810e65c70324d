package welroren.secsignerext;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable transfer object to update an identified user
 */
public class IdentifiedUserUpdateTO extends BaseTransferObject
{

    /**
     * The ID of the organization. Mandatory
     */
    @NotNull
    private final Long orgId;


    /**
     * The ID of the user. Can be set or not
     */
    @Nullable
    private final Long userId;


    /**
     * The ID of the external user. Can be set or not
     */
    @Nullable
    private final Long externalUserId;


    /**
     * The user person data. Mandatory
     */
    @NotNull
    private final PersonData person;


    /**
     * The user validity. Mandatory
     */
    @NotNull
    private final Date validUntil;


    /**
     * Constructor. Ensures that
     * -orgId is given
     * -person is given
     * -validUntil is given
     *
     * @param orgId          the organization ID
     * @param userId         the user ID
     * @param externalUserId the external user ID
     * @param person         the person
     * @param validUntil     the validUntil
     */
    private IdentifiedUserUpdateTO(@NotNull Long orgId, @Nullable Long userId, @Nullable Long externalUserId, @NotNull PersonData person,
                                   @NotNull Date validUntil)
    {
        // Only orgId, person and validUntil are checked here. The factories decide which of userId
        // and externalUserId is set.
        this.orgId = Objects.requireNonNull(orgId, "IdentifiedUserUpdateTO: orgId must not be null");
        this.userId = userId;
        this.externalUserId = externalUserId;
        this.person = Objects.requireNonNull(person, "IdentifiedUserUpdateTO: person must not be null");
        // The Date is kept without copying, so a caller that changes it later also changes this
        // object.
        this.validUntil = Objects.requireNonNull(validUntil, "IdentifiedUserUpdateTO: validUntil must not be null");
    }


    /**
     * Get a IdentifiedUserUpdateTO to update an internal user.
     * Ensures that
     * -orgId is given
     * -userId is given
     *
     * @param orgId      the organization ID
     * @param userId     the user ID
     * @param person     the person
     * @param validUntil the validUntil
     *
     * @return the IdentifiedUserUpdateTO for an internal user
     */
    public static IdentifiedUserUpdateTO forInternalUser(@NotNull Long orgId, @NotNull Long userId, @NotNull PersonData person,
                                                         @NotNull Date validUntil)
    {
        // The checks are repeated here so that a failure names the factory. userId is also
        // required here, although the constructor would accept null.
        Objects.requireNonNull(orgId, "forInternalUser: orgId must not be null");
        Objects.requireNonNull(userId, "forInternalUser: userIdId must not be null");
        Objects.requireNonNull(person, "forInternalUser: person must not be null");
        Objects.requireNonNull(validUntil, "forInternalUser: validUntil must not be null");
        // externalUserId is forced to null, so an internal-user update never carries both ids.
        return new IdentifiedUserUpdateTO(orgId, userId, null, person, validUntil);
    }


    /**
     * Get a IdentifiedUserUpdateTO to update an external user.
     * Ensures that
     * -orgId is given
     * -externalUserId is given
     *
     * @param orgId          the organization ID
     * @param externalUserId the external user ID
     * @param person         the person
     * @param validUntil     the validUntil
     *
     * @return the IdentifiedUserUpdateTO for an external user
     */
    public static IdentifiedUserUpdateTO forExternalUser(@NotNull Long orgId, @NotNull Long externalUserId, @NotNull PersonData person,
                                                         @NotNull Date validUntil)
    {
        // externalUserId is required here, although the constructor would accept null.
        Objects.requireNonNull(orgId, "forExternalUser: orgId must not be null");
        Objects.requireNonNull(externalUserId, "forExternalUser: externalUserId must not be null");
        Objects.requireNonNull(person, "forExternalUser: person must not be null");
        Objects.requireNonNull(validUntil, "forExternalUser: validUntil must not be null");
        // userId is forced to null, so an external-user update never carries both ids.
        return new IdentifiedUserUpdateTO(orgId, null, externalUserId, person, validUntil);
    }


    /**
     * Get the value of {@code orgId}. Is not null
     *
     * @return The value.
     */
    @NotNull
    public Long getOrgId()
    {
        return orgId;
    }


    /**
     * Get the value of {@code userId}. Can be null
     *
     * @return The value.
     */
    @Nullable
    public Long getUserId()
    {
        // Always null for objects built by forExternalUser.
        return userId;
    }


    /**
     * Get the value of {@code externalUserId}. Can be null
     *
     * @return The value.
     */
    @Nullable
    public Long getExternalUserId()
    {
        // Always null for objects built by forInternalUser.
        return externalUserId;
    }


    /**
     * Get the value of {@code person}. Is not null
     *
     * @return The value.
     */
    @NotNull
    public PersonData getPerson()
    {
        return person;
    }


    /**
     * Get the value of {@code validUntil}. Is not null
     *
     * @return The value.
     */
    @NotNull
    public Date getValidUntil()
    {
        // Returns the stored Date instance itself.
        return validUntil;
    }
}
