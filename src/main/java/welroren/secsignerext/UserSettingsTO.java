package welroren.secsignerext;

/**
 * Transfer object holding user settings.
 */
public class UserSettingsTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250828001L;

    /**
     * Holds value of {@code flagA}.
     */
    private Boolean flagA;

    /**
     * Holds value of {@code flagB}.
     */
    private Boolean flagB;

    /**
     * Holds value of {@code flagC}.
     */
    private Boolean flagC;

    /**
     * Holds value of {@code flagD}.
     */
    private Boolean flagD;

    /**
     * Holds value of {@code flagE}.
     */
    private Boolean flagE;

    /**
     * Holds value of {@code idE}.
     */
    private Long idE;

    /**
     * Holds value of {@code idF}.
     */
    private Long idF;

    /**
     * Holds value of {@code text1}.
     */
    private String text1;

    /**
     * Holds value of {@code flagI}.
     */
    private Boolean flagI;

    /**
     * Holds value of {@code idJ}.
     */
    private Long idJ;

    /**
     * Holds value of {@code idK}.
     */
    private Long idK;

    /**
     * Holds value of {@code idL}.
     */
    private Long idL;

    /**
     * Holds value of {@code idM}.
     */
    private Long idM;


    /**
     * Holds value of {@code idN}.
     */
    private Long idN;

    /**
     * Holds value of {@code text2}.
     */
    private String text2;


    /**
     * Holds value of {@code text3}.
     */
    private String text3;

    /**
     * Holds value of {@code text4}.
     */
    private String text4;

    /**
     * Holds value of {@code idR}
     */
    private Long idR;

    /**
     * Holds value of {@code idS}.
     */
    private Long idS;


    /**
     * Set the value of {@code idJ}.
     *
     * @param idJ The value.
     */
    public void setIdJ(Long idJ) {
        // Plain setter with no range or null check. The same holds for the other setters of this
        // class.
        this.idJ = idJ;
    }


    /**
     * Set the value of {@code idK}.
     *
     * @param idK The value.
     */
    public void setIdK(Long idK) {
        this.idK = idK;
    }


    /**
     * Set the value of {@code idL}.
     *
     * @param idL The value.
     */
    public void setIdL(Long idL) {
        this.idL = idL;
    }


    /**
     * Set the value of {@code idM}.
     *
     * @param idM The value.
     */
    public void setIdM(Long idM) {
        this.idM = idM;
    }


    /**
     * Get the value of {@code flagA}.
     *
     * @return The value.
     */
    public Boolean getFlagA() {
        // Boxed, so null means the value was never set, which is distinct from false.
        return flagA;
    }


    /**
     * Set the value of {@code flagA}.
     *
     * @param flagA The value.
     */
    public void setFlagA(Boolean flagA) {
        this.flagA = flagA;
    }


    /**
     * Get the value of {@code flagB}.
     *
     * @return The value.
     */
    public Boolean getFlagB() {
        return flagB;
    }


    /**
     * Set the value of {@code flagB}.
     *
     * @param flagB The value.
     */
    public void setFlagB(Boolean flagB) {
        this.flagB = flagB;
    }


    /**
     * Get the value of {@code flagC}.
     *
     * @return The value.
     */
    public Boolean getFlagC() {
        return flagC;
    }


    /**
     * Set the value of {@code flagC}.
     *
     * @param flagC The value.
     */
    public void setFlagC(Boolean flagC) {
        this.flagC = flagC;
    }


    /**
     * Get the value of {@code flagD}.
     *
     * @return The value.
     */
    public Boolean getFlagD() {
        return flagD;
    }


    /**
     * Set the value of {@code flagD}.
     *
     * @param flagD The value.
     */
    public void setFlagD(Boolean flagD) {
        this.flagD = flagD;
    }


    /**
     * Get the value of {@code idE}.
     *
     * @return The value.
     */
    public Long getIdE() {
        // Null when the value was never set.
        return idE;
    }


    /**
     * Set the value of {@code idE}.
     *
     * @param idE The value.
     */
    public void setIdE(Long idE) {
        this.idE = idE;
    }


    /**
     * Get the value of {@code idF}.
     *
     * @return The value.
     */
    public Long getIdF() {
        return idF;
    }


    /**
     * Set the value of {@code flagE}.
     *
     * @param flagE The value.
     */
    public void setFlagE(Boolean flagE) {
        this.flagE = flagE;
    }


    /**
     * Set the value of {@code idF}.
     *
     * @param idF The value.
     */
    public void setIdF(Long idF) {
        this.idF = idF;
    }


    /**
     * Get the value of {@code text1}.
     *
     * @return The value.
     */
    public String getText1() {
        // Returned as stored, without trimming.
        return text1;
    }


    /**
     * Set the value of {@code idN}.
     *
     * @param idN The value.
     */
    public void setIdN(Long idN) {
        this.idN = idN;
    }


    /**
     * Set the value of {@code text1}.
     *
     * @param text1 The value.
     */
    public void setText1(String text1) {
        // Stored as given. Null and empty are both accepted.
        this.text1 = text1;
    }


    /**
     * Get the value of {@code flagI}.
     *
     * @return The value.
     */
    public Boolean getFlagI() {
        return flagI;
    }

    /**
     * Set the value of {@code idR}.
     *
     * @param idR The value.
     */
    public void setIdR(Long idR) {
        this.idR = idR;
    }


    /**
     * Set the value of {@code flagI}.
     *
     * @param flagI The value.
     */
    public void setFlagI(Boolean flagI) {
        this.flagI = flagI;
    }


    /**
     * Get the value of {@code flagE}.
     *
     * @return The value.
     */
    public Boolean getFlagE() {
        return flagE;
    }


    /**
     * Set the value of {@code idS}.
     *
     * @param idS The value.
     */
    public void setIdS(Long idS) {
        this.idS = idS;
    }


    /**
     * Set the value of {@code text2}.
     *
     * @param text2 The value.
     */
    public void setText2(String text2) {
        this.text2 = text2;
    }


    /**
     * Set the value of {@code text3}.
     *
     * @param text3 The value.
     */
    public void setText3(String text3) {
        this.text3 = text3;
    }


    /**
     * Set the value of {@code text4}.
     *
     * @param text4 The value.
     */
    public void setText4(String text4) {
        this.text4 = text4;
    }

}
