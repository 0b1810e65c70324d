/*
 * Builds a fixed view of one found external contact for the participant search. It copies the
 * contact's e-mail, names, mobile number and company, and derives a display name. It marks every
 * entry as an external signer and keeps an AddressBookTO of the contact as its origin. No field
 * can change after construction.
 */
package welroren.secsignerext;

/**
 * The attributes of an external signer found in the address book or among the external users of
 * the org, as the participant search lists them.
 */
public final class AddressBookEntryView extends BaseTransferObject {

    private static final long serialVersionUID = 20261217001L;

    private final String emailAddress;

    private final String firstName;

    private final String lastName;

    private final String cn;

    private final String mobileNumber;

    private final String company;

    private final String type;

    private final Integer typeId;

    private final AddressBookTO origin;

    /**
     * @param contact the found external contact; must not be null
     */
    public AddressBookEntryView(ContactResultTO contact) {
        emailAddress = contact.getEmailAddress();
        firstName = contact.getFirstName();
        lastName = contact.getLastName();
        // Builds the display name. Both names present are joined by one space, and a single
        // present name stands alone. With neither name the e-mail is used, so a first name "Ada"
        // with no last name gives "Ada".
        StringBuilder name = new StringBuilder();
        if (firstName != null) {
            name.append(firstName);
        }
        if (lastName != null) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastName);
        }
        cn = name.length() > 0 ? name.toString() : emailAddress;
        mobileNumber = contact.getMobileNumber();
        company = contact.getCompany();
        // Both type fields are constant, so they are the same for every entry built here.
        type = "externalsigner";
        typeId = Integer.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode());
        origin = new AddressBookTO(contact);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCn() {
        return cn;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getCompany() {
        return company;
    }

    public String getType() {
        return type;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public AddressBookTO getOrigin() {
        return origin;
    }
}
