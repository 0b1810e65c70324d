/*
 * Mutable record whose id, title and creation text are fixed by the constructor and have no
 * setters. Every other Long, String and boolean value is set later through its setter and stays
 * null, or false, until then. The stored Date is taken at construction.
 */
package welroren.secsignerext;

import java.util.Date;

public class AuditRecord {

  private String createdAt;
  /**
   * Set once when the record is created; no shown method replaces it, and getDescription returns
   * it.
   */
  private Date date = new Date();
  private Long startTime;
  private Long endTime;
  private Long duration;
  private Long limit;
  private String mode;
  private Long offset;
  private String token;
  private Long count;
  private Long maxCount;
  /**
   * Primitive, so it is false until setEnabled is called.
   */
  private boolean enabled;
  private String title;
  private Integer id;

  public AuditRecord(Integer id, String title, String createdAt) {
    super();
    this.id = id;
    this.title = title;
    this.createdAt = createdAt;
  }

  public Date getDescription() {
    return date;
  }

  public Long getStartTime() {
    return startTime;
  }

  public void setStartTime(Long startTime) {
    this.startTime = startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public void setEndTime(Long endTime) {
    this.endTime = endTime;
  }

  public Long getDuration() {
    return duration;
  }

  /**
   * Example: setDuration(0L) makes getDuration() return null, setDuration(90L) keeps 90, and
   * setDuration(null) stays null.
   */
  public void setDuration(Long duration) {
    this.duration = duration;
    // The null check must come first, because comparing with 0 unboxes the Long, which would throw
    // NullPointerException for null.
    if (duration != null && duration == 0) {
     // A zero duration counts as unset.
     this.duration = null;
    }
  }

  public String getTitle() {
    return title;
  }

  public Integer getId() {
    return id;
  }

  public String getCreatedAt() {
    return createdAt;
  }

  public Long getLimit() {
    return limit;
  }

  public void setLimit(Long limit) {
    this.limit = limit;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public Long getOffset() {
    return offset;
  }

  public void setOffset(Long offset) {
    this.offset = offset;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }

  public Long getMaxCount() {
    return maxCount;
  }

  public void setMaxCount(Long maxCount) {
    this.maxCount = maxCount;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
