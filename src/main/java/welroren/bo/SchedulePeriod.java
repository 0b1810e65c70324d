/*
 * Holds one time window of a schedule, from a start day, hour and minute to an end day, hour and
 * minute, together with an interval. scheduleId ties it to its schedule. Every field matches one
 * of the attribute names defAttributes returns.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A period (days and hours) in which a schedule runs, and its interval.
 */
public class SchedulePeriod extends BusinessObject
{
  private static final long serialVersionUID = 20261217001L;

  private static final String[] attributeNames = {
    "endDay",
    "endHour",
    "endMinute",
    "interval",
    "startDay",
    "startHour",
    "startMinute",
    "scheduleId"
  };

  /**
   * Days are Long while hours and minutes are Integer. No range check is made, so values such as
   * hour 25 or minute -1 are stored as given.
   */
  private Long endDay;
  private Integer endHour;
  private Integer endMinute;
  /**
   * No unit or lower bound is enforced here; zero and null are accepted.
   */
  private Integer interval;
  private Long startDay;
  private Integer startHour;
  private Integer startMinute;
  private Long scheduleId;

  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }

  public Long getEndDay()
  {
    return endDay;
  }

  public void setEndDay(Long endDay)
  {
    this.endDay = endDay;
  }

  public Integer getEndHour()
  {
    return endHour;
  }

  public void setEndHour(Integer endHour)
  {
    this.endHour = endHour;
  }

  public Integer getEndMinute()
  {
    return endMinute;
  }

  public void setEndMinute(Integer endMinute)
  {
    this.endMinute = endMinute;
  }

  public Integer getInterval()
  {
    return interval;
  }

  public void setInterval(Integer interval)
  {
    this.interval = interval;
  }

  public Long getStartDay()
  {
    return startDay;
  }

  public void setStartDay(Long startDay)
  {
    this.startDay = startDay;
  }

  public Integer getStartHour()
  {
    return startHour;
  }

  public void setStartHour(Integer startHour)
  {
    this.startHour = startHour;
  }

  public Integer getStartMinute()
  {
    return startMinute;
  }

  public void setStartMinute(Integer startMinute)
  {
    this.startMinute = startMinute;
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
