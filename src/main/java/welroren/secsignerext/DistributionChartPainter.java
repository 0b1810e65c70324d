package welroren.secsignerext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.SchedulePeriod;

/**
 * Draws the distribution of the planned starts of a schedule over the week as a bar chart. The
 * week, Monday 0:00 to Sunday 24:00, is split into one slot per hour; each bar shows the starts in
 * its slot relative to the busiest slot, and thin lines separate the days. The starts of the
 * periods are those the {@link ScheduleTimer} makes: every interval minutes from the start to the
 * end of the period, or one at the start of a period without interval.
 */
public final class DistributionChartPainter {

	/** The slots of the week: one per hour. */
	public static final int SLOTS = 7 * 24;

	private static final long MINUTE = 60_000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long WEEK = SLOTS * HOUR;

	private static final Color BACKGROUND = Color.WHITE;
	private static final Color DAY_LINE = Color.LIGHT_GRAY;
	private static final Color ACTIVE_BAR = new Color(0x1F, 0x6F, 0xB4);
	private static final Color INACTIVE_BAR = Color.GRAY;

	private DistributionChartPainter() {
	}

	/**
	 * Counts the planned starts of the periods per hour of the week (index 0 = Monday 0:00 to
	 * 1:00).
	 */
	public static ArrayList<Integer> countStarts(List<SchedulePeriod> periods) {
		int[] counts = new int[SLOTS];
		for (SchedulePeriod period : periods) {
			long start = ScheduleTimer.weekOffset(period.getStartDay(), period.getStartHour(), period.getStartMinute());
			long end = ScheduleTimer.weekOffset(period.getEndDay(), period.getEndHour(), period.getEndMinute());
			// A period ending before its start runs over the end of the week.
			if (end < start) {
				end += WEEK;
			}
			Integer interval = period.getInterval();
			if (interval == null || interval <= 0) {
				counts[slotOf(start)]++;
			} else {
				long step = interval * MINUTE;
				for (long t = start; t <= end; t += step) {
					counts[slotOf(t)]++;
				}
			}
		}
		ArrayList<Integer> list = new ArrayList<Integer>(SLOTS);
		for (int count : counts) {
			list.add(count);
		}
		return list;
	}

	private static int slotOf(long weekOffset) {
		return (int) (Math.floorMod(weekOffset, WEEK) / HOUR);
	}

	/**
	 * Draws the planned starts of the periods over the week.
	 *
	 * @param active true draws the bars in colour, false in grey
	 */
	public static BufferedImage paintPeriods(int width, int height, List<SchedulePeriod> periods, boolean active) {
		return createChart(width, height, countStarts(periods), active);
	}

	/**
	 * Draws one bar per count, from left to right, scaled to the largest count. A list whose size
	 * is a multiple of 7 (one part per day) gets a line between the days.
	 *
	 * @param active true draws the bars in colour, false in grey
	 */
	public static BufferedImage createChart(int width, int height, List<Integer> counts, boolean active) {
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(BACKGROUND);
			g.fillRect(0, 0, w, h);

			int n = counts.size();
			if (n == 0) {
				return image;
			}
			if (n % 7 == 0) {
				g.setColor(DAY_LINE);
				for (int day = 1; day < 7; day++) {
					int x = day * w / 7;
					g.drawLine(x, 0, x, h - 1);
				}
			}

			int max = 0;
			for (Integer count : counts) {
				if (count != null && count > max) {
					max = count;
				}
			}
			if (max == 0) {
				return image;
			}
			g.setColor(active ? ACTIVE_BAR : INACTIVE_BAR);
			for (int i = 0; i < n; i++) {
				Integer count = counts.get(i);
				if (count == null || count <= 0) {
					continue;
				}
				int x0 = i * w / n;
				int x1 = (i + 1) * w / n;
				// Every slot with a start shows at least one pixel, however small it is.
				int barHeight = Math.max(1, (int) ((long) count * h / max));
				g.fillRect(x0, h - barHeight, Math.max(1, x1 - x0), barHeight);
			}
			return image;
		} finally {
			g.dispose();
		}
	}
}
