package welroren.secsignerext;

/**
 * A document that a template step asks its signer to upload, as offered to the step: the request
 * (setting) ID, whether it is enabled, its label, and the interval and reminder with which the
 * signer is reminded of it.
 */
public class ReminderSettings {

    private Long settingId;
    private Boolean enabled;
    private String label;
    private Integer interval;
    private Long reminderId;

    public Long getSettingId() {
        return settingId;
    }

    public void setSettingId(Long settingId) {
        this.settingId = settingId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Long getReminderId() {
        return reminderId;
    }

    public void setReminderId(Long reminderId) {
        this.reminderId = reminderId;
    }
}
