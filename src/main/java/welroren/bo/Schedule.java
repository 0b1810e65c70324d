/*
 * Holds a scheduled server process: which process and method run, for which organisation, in which
 * periods, whether a lock is used and how old it may get, timeouts, and alerting details.
 * alertAdmin and periods hold objects rather than plain values and are not among the attribute
 * names defAttributes returns. name and description are attributes not declared here. Every value
 * is a wrapper type, array or Date, and may be null.
 */
package welroren.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * A scheduled server process with its periods, lock and alerting settings.
 */
public class Schedule extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "active",
    "alertAdminName",
    "checkConcurrent",
    "description",
    "maxLockAgeMinutes",
    "message",
    "name",
    "note",
    "notifySuccess",
    "orgId",
    "processMethod",
    "serverProcess",
    "timeout",
    "useLock",
    "conflictTimeout",
    "lastRunDate"
  };

  private Boolean active;
  /**
   * Kept apart from alertAdminName: setting one never updates the other.
   */
  private AlertAdmin alertAdmin;
  private String alertAdminName;
  /**
   * Independent of useLock: this class lets the two flags take any combination.
   */
  private Boolean checkConcurrent;
  /**
   * No range check is made here, so zero, negative values and null are all stored as given.
   */
  private Integer maxLockAgeMinutes;
  private String message;
  private String note;
  private Boolean notifySuccess;
  private Long orgId;
  /**
   * The array is stored and returned as the same reference with no copy. Both null and an empty
   * array are accepted.
   */
  private SchedulePeriod[] periods;
  private String processMethod;
  private String serverProcess;
  /**
   * timeout and conflictTimeout are plain Integers with no unit or range enforced in this class.
   */
  private Integer timeout;
  private Boolean useLock;
  private Integer conflictTimeout;
  /**
   * The Date is stored and returned as the same reference, so calling setTime on it afterwards
   * also changes this schedule's value.
   */
  private Date lastRunDate;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Boolean getActive()
  {
    return active;
  }

  public void setActive(Boolean active)
  {
    this.active = active;
  }

  public AlertAdmin getAlertAdmin()
  {
    return alertAdmin;
  }

  public void setAlertAdmin(AlertAdmin alertAdmin)
  {
    this.alertAdmin = alertAdmin;
  }

  public String getAlertAdminName()
  {
    return alertAdminName;
  }

  public void setAlertAdminName(String alertAdminName)
  {
    this.alertAdminName = alertAdminName;
  }

  public Boolean getCheckConcurrent()
  {
    return checkConcurrent;
  }

  public void setCheckConcurrent(Boolean checkConcurrent)
  {
    this.checkConcurrent = checkConcurrent;
  }

  public String getDescription()
  {
    return description;
  }

  public Integer getMaxLockAgeMinutes()
  {
    return maxLockAgeMinutes;
  }

  public void setMaxLockAgeMinutes(Integer maxLockAgeMinutes)
  {
    this.maxLockAgeMinutes = maxLockAgeMinutes;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public String getNote()
  {
    return note;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public Boolean getNotifySuccess()
  {
    return notifySuccess;
  }

  public void setNotifySuccess(Boolean notifySuccess)
  {
    this.notifySuccess = notifySuccess;
  }

  public Long getOrgId()
  {
    return orgId;
  }

  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public SchedulePeriod[] getPeriods()
  {
    return periods;
  }

  public void setPeriods(SchedulePeriod[] periods)
  {
    this.periods = periods;
  }

  public String getProcessMethod()
  {
    return processMethod;
  }

  public void setProcessMethod(String processMethod)
  {
    this.processMethod = processMethod;
  }

  public String getServerProcess()
  {
    return serverProcess;
  }

  public void setServerProcess(String serverProcess)
  {
    this.serverProcess = serverProcess;
  }

  public Integer getTimeout()
  {
    return timeout;
  }

  public void setTimeout(Integer timeout)
  {
    this.timeout = timeout;
  }

  public Boolean getUseLock()
  {
    return useLock;
  }

  public void setUseLock(Boolean useLock)
  {
    this.useLock = useLock;
  }

  public Integer getConflictTimeout()
  {
    return conflictTimeout;
  }

  public void setConflictTimeout(Integer conflictTimeout)
  {
    this.conflictTimeout = conflictTimeout;
  }

  public Date getLastRunDate()
  {
    return lastRunDate;
  }

  public void setLastRunDate(Date lastRunDate)
  {
    this.lastRunDate = lastRunDate;
  }
}
