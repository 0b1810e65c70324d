package welroren.secsignerext;

/**
 * CntngntUserType list object for SecSignerExtension rest api.<br>
 */
public final class CntngntUserType2 extends BaseTransferObject {

    /**
     * The serial version uid
     */
    private static final long serialVersionUID = 20250715001L;

    /**
     * the title in German
     */
    private String titleGerman;

    /**
     * the title in English
     */
    private String titleEnglish;

    /**
     * the name
     */
    private String name;

    /**
     * the order by
     */
    private Long orderby;

    /**
     * uses starter cntgngt
     */
    private Boolean usesStarterCntgngt;

    /**
     * The id
     */
    private Long id;

    /**
     * Returns the id
     *
     * @return the id
     */
    public Long getId() {
        // Returns the same field as getUserTypeId, so the two getters always agree.
        return id;
    }

    /**
     * Get id
     *
     * @return User type id
     */
    public Long getUserTypeId() {
        // Alias of getId for callers that ask for a user type id. Keep both getters reading the
        // same field.
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitleGerman() {
        return titleGerman;
    }

    public String getTitleEnglish() {
        return titleEnglish;
    }

    public Boolean getUsesStarterCntgngt() {
        return usesStarterCntgngt;
    }

    @Override
    public String toString() {

        // Lists all six fields. orderby appears only here, because this class has no getter for
        // it.
        final StringBuilder sb = new StringBuilder("CntngntUserType{");
        sb.append(", titleGerman='").append(titleGerman).append('\'');
        sb.append(", titleEnglish='").append(titleEnglish).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", orderby=").append(orderby);
        sb.append(", usesStarterCntgngt=").append(usesStarterCntgngt);
        sb.append(", id=").append(id);
        sb.append('}');

        return sb.toString();
    }
}
