package welroren.secsignerext;

import java.util.Locale;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * A parsed phone number: its E.164 form (e.g. "+4917112345678"), its calling code (49), its
 * region ("DE") and the international display form ("+49 171 12345678").
 */
public class PhoneNumberInfo {

    private final PhoneNumber phoneNumber;

    PhoneNumberInfo(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The number in E.164 form, as stored and compared. */
    public String getNumber() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberFormat.E164);
    }

    public String getNormalizedNumber() {
        return getNumber();
    }

    /** The number in international display form. */
    public String getFormatted() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
    }

    public String getFormattedNumber() {
        return getFormatted();
    }

    public Integer getCallingCode() {
        return phoneNumber.getCountryCode();
    }

    /** The ISO region code of the number, e.g. "DE"; "ZZ" when the number belongs to no region. */
    public String getCountryCode() {
        return PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
    }

    public String getCountryName() {
        return new Locale("", getCountryCode()).getDisplayCountry(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return getNumber();
    }
}
