/*
 * Mutable holder of eight string properties, each with a plain getter and setter and no checks, so
 * any of them may be null or empty until set, and nothing ties the values to one another.
 */
package welroren.secsignerext;

/**
 * The signer data given for a placeholder step signer: who is to sign in place of the placeholder.
 */
public class SignerPlaceholder {

    /**
     * Names the placeholder being replaced, while the remaining fields describe the replacing
     * signer; nothing here requires it to be set.
     */
    private String placeholderName;
    private String name;
    /**
     * Kept as free text; no set of allowed signer types is enforced by this class.
     */
    private String signerType;
    private String title;
    private String firstName;
    private String lastName;
    /**
     * Contact details are stored exactly as given, without format checks or normalising.
     */
    private String emailAddress;
    private String mobilePhoneNr;

    public String getPlaceholderName() {
        return placeholderName;
    }

    public void setPlaceholderName(String placeholderName) {
        this.placeholderName = placeholderName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSignerType() {
        return signerType;
    }

    public void setSignerType(String signerType) {
        this.signerType = signerType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }
}
