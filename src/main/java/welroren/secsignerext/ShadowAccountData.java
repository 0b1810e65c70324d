package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The personal data of a shadow account: an account a remote signature provider keeps for a
 * signer who has none of their own there.
 */
public class ShadowAccountData {

    private String firstName;

    private String lastName;

    /** The birth date as the provider takes it, e.g. "1.1.1970". */
    private String birthDate;

    private String email;

    private String phone;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The fields under the names the provider's account API uses.
     */
    Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("firstName", firstName);
        map.put("lastName", lastName);
        map.put("birthDate", birthDate);
        map.put("email", email);
        map.put("phone", phone);
        return map;
    }
}
