/*
 * Describes one subtask of a workflow action by a name taken from a fixed list, with many settable
 * display and state properties. The static ORDER map both defines which names are allowed and
 * gives each name a position used to sort subtasks. The constructor rejects any name outside that
 * map, so every instance has a position. Identity rests on the name alone.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkflowSubTask {

    // position of each allowed subtask name, used for ordering
    final static Map<String,Integer> ORDER;

    static {
        // The counter is an AtomicInteger because the lambda cannot change a local int. Being a
        // sequential stream, it numbers names in listed order, from Info 0 up to Verify 18.
        AtomicInteger position = new AtomicInteger(0);
        // Collectors.toMap throws IllegalStateException on a repeated key, so listing a name twice
        // makes class initialization fail.
        ORDER = Stream.of(
                "Info",
                "PermalinkSignUp",
                "AlternativeAccessOptions",
                "OtpAccess",    // OTP-Zugang
                "EidAccess",    // EID-Zugang
                "AlternativeActions",
                "Delegate",    // Zugang mit Delegation
                "Preview",     // Vorschau

                "Ident",       // Identifikation
                "OtpSig",      // OTP-Signatur
                "EidSig",      // EID-Signatur

                "CheckDocument", // Dokumentendetails prüfen
                "Form",        // Formulare-Ausfüllen
                "Download",    // Herunterladen
                "Upload",      // Hochladen
                "Sign",        // Signatur Prozess
                "Done",        // Vorgang ist erledigt
                "Error",

                "Verify"       // Prüfen
        ).collect(Collectors.toMap(Function.identity(), s -> position.getAndIncrement()));
    }

    public static boolean isKnownName(String subTaskName) {
        // A null name is reported as unknown rather than looked up. Matching is case-sensitive.
        if (subTaskName == null) return false;
        return ORDER.containsKey(subTaskName);
    }

    public static int compareOrder(WorkflowSubTask left, WorkflowSubTask right) {
        // Compares list positions. For example, Ident (8) against Sign (15) gives a negative
        // result. It is usable as a Comparator through a method reference.
        return ORDER.get(left.getName()).compareTo(ORDER.get(right.getName()));
    }

    private final String name;
    private Long taskId;
    private boolean visible;
    private boolean readOnly;
    private String label;
    private String description;
    private String url;
    private String hint;
    private String message;
    private Integer count;
    private String text;
    private boolean mandatory;
    private boolean skippable;
    private Long deadline;
    private String code;

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    private String ref;
    private String uri;
    private String mode;
    private String kind;

    private Boolean active;
    private List<Long> ids;

    private boolean locked;

    private boolean archived;

    private String note;

    public WorkflowSubTask(String subTaskName) throws RestException {
        // Fails with RestException for a name flagged by StringUtil.isNullOrEmpty, then for any
        // name not in ORDER.
        if (StringUtil.isNullOrEmpty(subTaskName)) {
            throw new RestException("Cannot create workflow action subtask. Subtask name is null or empty.");
        }
        if (!isKnownName(subTaskName)) {
            throw new RestException("Cannot create workflow action subtask. Subtask name is not in the list " +
                    "of allowed subtask names: " + subTaskName);
        }
        this.name = subTaskName;
    }

    @Override
    public int hashCode() {
        // Uses only the name, consistent with equals.
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class and compares names only. Two subtasks with the same name
        // but different settings are equal, so a hash set keeps just the first.
        if (o == null || getClass() != o.getClass()) return false;
        return this.name.equals(((WorkflowSubTask) o).name);
    }

    @Override
    public String toString() {
        return "SubTask(" + getName() + ")";
    }

    public String getName() {
        return name;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String uri) {
        this.url = uri;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setDeadline(Long deadline) {
        this.deadline = deadline;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns the stored list itself, and setIds stores the caller's list, so changes to it made
     * elsewhere show through here.
     */
    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean getArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
