/*
 * Records that a server holds the lock on a schedule. scheduleId and serverId identify the pair,
 * and created holds the lock's creation time. Each value has a plain getter and setter, and
 * created is kept as a mutable java.util.Date reference.
 */
package welroren.bo;

import java.util.Date;
import welroren.secsignerext.BusinessObject;

/**
 * The lock a server holds while it runs a schedule.
 */
public class ScheduleLock extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "created",
    "serverId",
    "scheduleId"
  };

  private Date created;
  private Long serverId;
  private Long scheduleId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Date getCreated()
  {
    return created;
  }

  public void setCreated(Date created)
  {
    this.created = created;
  }

  public Long getServerId()
  {
    return serverId;
  }

  public void setServerId(Long serverId)
  {
    this.serverId = serverId;
  }

  public Long getScheduleId()
  {
    return scheduleId;
  }

  public void setScheduleId(Long scheduleId)
  {
    this.scheduleId = scheduleId;
  }
}
