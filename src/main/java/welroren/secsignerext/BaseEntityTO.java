package welroren.secsignerext;

/**
 * Transfer object of an entity shown in lists and forms: id, name and label, and for a form field
 * its place in the form (sequence), whether it must be filled, its definition and metadata and its
 * position on the PDF page (page number, x, y, width, height in PDF units, y measured from the top).
 */
public class BaseEntityTO extends BaseTransferObject {

    private static final long serialVersionUID = 20261217001L;

    private Integer id;
    private String name;
    private String label;
    private Integer sequence;
    private boolean required;
    private FormFieldMetadata fieldDefinition;
    private FormFieldMetadata metadata;
    private Integer page;
    private Double x;
    private Double y;
    private Double width;
    private Double height;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public FormFieldMetadata getFieldDefinition() {
        return fieldDefinition;
    }

    public void setFieldDefinition(FormFieldMetadata fieldDefinition) {
        this.fieldDefinition = fieldDefinition;
    }

    public FormFieldMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(FormFieldMetadata metadata) {
        this.metadata = metadata;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }
}
