package welroren.secsignerext;

/**
 * How far ahead the certificate source looks for certificates that end.
 */
public class CertificateCheckSettings {

    private final int warningDays;

    public CertificateCheckSettings() {
        this(30);
    }

    public CertificateCheckSettings(int warningDays) {
        this.warningDays = warningDays;
    }

    public int getWarningDays() {
        return warningDays;
    }
}
