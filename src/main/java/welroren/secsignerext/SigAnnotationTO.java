package welroren.secsignerext;

import welroren.bo.SigAnnotation;

/**
 * Transfer object of signature annotation.
 *
 *
 */
public class SigAnnotationTO extends BaseTransferObject {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 20230418001L;

    /**
     * Holds value of {@code annotation}.
     */
    private SigAnnotation annotation;


    /**
     * Holds flag.
     */
    private Boolean flag;


    /**
     * Holds value of {@code id}.
     */
    private Long id;


    /**
     * Get the value of {@code annotation}.
     *
     * @return The value.
     */
    public SigAnnotation getAnnotation() {
        // Null until setAnnotation is called.
        return annotation;
    }


    /**
     * Set the value of {@code annotation}.
     *
     * @param annotation The value.
     */
    public void setAnnotation(SigAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the flag.
     *
     * @return The boolean value
     */
    public Boolean getFlag() {
        // Null means the flag was never set, which is distinct from false.
        return flag;
    }

    /**
     * Set the flag
     *
     * @param flag The boolean value
     */
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }


    /**
     * Get the value of {@code id}.
     *
     * @return The value.
     */
    public Long getId() {
        // Null when the value was never set.
        return id;
    }


    /**
     * Set the value of {@code id}.
     *
     * @param id The value.
     */
    public void setId(Long id) {
        this.id = id;
    }

}
