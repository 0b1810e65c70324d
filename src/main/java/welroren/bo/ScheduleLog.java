/*
 * Records one run of a schedule on a server, with the planned start, the actual start and the end
 * as SQL timestamps. getStart and getEnd return the same fields as getStartTimestamp and
 * getEndTimestamp. toLogString joins the server, planned start, start and end into one line.
 */
package welroren.bo;

import java.sql.Timestamp;
import welroren.secsignerext.BusinessObject;

/**
 * A schedule log record.
 */
public class ScheduleLog extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "endTimestamp",
    "plannedStart",
    "serverId",
    "startTimestamp",
    "scheduleId"
  };

  private Timestamp endTimestamp;
  private Timestamp plannedStart;
  private Long serverId;
  private Timestamp startTimestamp;
  private Long scheduleId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Timestamp getEndTimestamp()
  {
    return endTimestamp;
  }

  public void setEndTimestamp(Timestamp endTimestamp)
  {
    this.endTimestamp = endTimestamp;
  }

  public Timestamp getPlannedStart()
  {
    return plannedStart;
  }

  public void setPlannedStart(Timestamp plannedStart)
  {
    this.plannedStart = plannedStart;
  }

  public Long getServerId()
  {
    return serverId;
  }

  public void setServerId(Long serverId)
  {
    this.serverId = serverId;
  }

  public Timestamp getStartTimestamp()
  {
    return startTimestamp;
  }

  public void setStartTimestamp(Timestamp startTimestamp)
  {
    this.startTimestamp = startTimestamp;
  }

  public Long getScheduleId()
  {
    return scheduleId;
  }

  public void setScheduleId(Long scheduleId)
  {
    this.scheduleId = scheduleId;
  }

  public Timestamp getStart()
  {
    return startTimestamp;
  }

  public Timestamp getEnd()
  {
    return endTimestamp;
  }

  /** One line for the log: server, planned start, start and end. */
  public String toLogString()
  {
    // String concatenation prints a null field as the word null. With serverId 3 and endTimestamp
    // unset, the line starts "schedule run on server 3" and ends ", ended null". Timestamps print
    // via Timestamp.toString.
    return "schedule run on server " + serverId + ", planned " + plannedStart + ", started " + startTimestamp
        + ", ended " + endTimestamp;
  }
}
