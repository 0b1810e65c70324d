package welroren.secsignerext;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import welroren.bo.SchedulePeriod;

/**
 * The thread that runs a ScheduleThread at its times, until shutdown(). The times come from, in
 * this order: a rate provider (runs per week at even intervals), the schedule's periods (weekly
 * windows from start day and time to end day and time, days 1 = Monday to 7 = Sunday, 0 also
 * Sunday, with a run every interval minutes, or one run at the start without interval), or else
 * one run a day. The start time of configure() is the offset in milliseconds after midnight of the
 * daily and rate-based runs. The first run after the server start may remove a lock of this server
 * left by an interrupted run.
 */
public class ScheduleTimer extends Thread {

	private static final long MINUTE = 60_000L;
	private static final long DAY = 24 * 60 * MINUTE;
	private static final long WEEK = 7 * DAY;

	private final ScheduleThread owner;
	private ScheduleRateProvider rateProvider;
	private long startOffset;
	private volatile boolean shutdown = false;
	private volatile long lastStartTime = 0L;

	public ScheduleTimer(String name, ScheduleThread owner) {
		super(name);
		this.owner = owner;
		setDaemon(true);
	}

	/**
	 * @param rateProvider null, unless the runs per week are given by it
	 * @param startOffset milliseconds after midnight of the daily and rate-based runs
	 */
	public void configure(ScheduleRateProvider rateProvider, long startOffset) {
		this.rateProvider = rateProvider;
		this.startOffset = Math.floorMod(startOffset, DAY);
	}

	/** When the current or last run started (milliseconds since the epoch); 0 before the first. */
	public long getLastStartTime() {
		return this.lastStartTime;
	}

	/** Ends the thread; a running execution finishes first. */
	public void shutdown() {
		this.shutdown = true;
		interrupt();
	}

	@Override
	public void run() {
		boolean first = true;
		while (!this.shutdown) {
			long now = System.currentTimeMillis();
			long next = nextRun(now);
			try {
				if (next > now) {
					sleep(next - now);
				}
			} catch (InterruptedException e) {
				continue;
			}
			if (this.shutdown) {
				break;
			}
			this.lastStartTime = System.currentTimeMillis();
			this.owner.execute(first);
			first = false;
		}
		Logger.logInfo("Schedule timer '" + getName() + "' stopped.");
	}

	/** The first run time after now. */
	long nextRun(long now) {
		ZoneId zone = ZoneId.systemDefault();
		long midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
		if (this.rateProvider != null) {
			long period = Math.max(MINUTE, WEEK / Math.max(1L, this.rateProvider.getRunsPerWeek()));
			long base = midnight + this.startOffset;
			return base + (Math.floorDiv(now - base, period) + 1) * period;
		}
		SchedulePeriod[] periods = this.owner.getSchedule().getPeriods();
		if (periods != null && periods.length > 0) {
			long best = Long.MAX_VALUE;
			for (SchedulePeriod period : periods) {
				best = Math.min(best, nextRunIn(period, now, zone));
			}
			if (best != Long.MAX_VALUE) {
				return best;
			}
		}
		long today = midnight + this.startOffset;
		return today > now ? today : today + DAY;
	}

	/** The first run of the weekly window after now (this week's or next week's window). */
	private static long nextRunIn(SchedulePeriod period, long now, ZoneId zone) {
		LocalDateTime monday = LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay();
		long weekStart = monday.atZone(zone).toInstant().toEpochMilli();
		long start = weekOffset(period.getStartDay(), period.getStartHour(), period.getStartMinute());
		long end = weekOffset(period.getEndDay(), period.getEndHour(), period.getEndMinute());
		if (end < start) {
			end += WEEK;
		}
		Integer interval = period.getInterval();
		for (long week = weekStart - WEEK; week <= weekStart + WEEK; week += WEEK) {
			long from = week + start;
			long to = week + end;
			if (interval == null || interval <= 0) {
				if (from > now) {
					return from;
				}
			} else if (to > now) {
				long step = interval * MINUTE;
				long candidate = from > now ? from : from + ((now - from) / step + 1) * step;
				if (candidate <= to) {
					return candidate;
				}
			}
		}
		return Long.MAX_VALUE;
	}

	/** Milliseconds after Monday 0:00 of a day (1 = Monday .. 7 = Sunday, 0 = Sunday) and time. */
	static long weekOffset(Long day, Integer hour, Integer minute) {
		long d = day == null ? 1 : day;
		long index = d == 0 ? 6 : Math.floorMod(d - 1, 7);
		return index * DAY + (hour == null ? 0 : hour) * 60 * MINUTE + (minute == null ? 0 : minute) * MINUTE;
	}
}
