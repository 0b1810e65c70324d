/*
 * Inserts two schedules through ScheduleDao and saves periods for each with savePeriods. It then
 * saves a second list for one of them and loads it back by name and by id. The loaded periods go
 * through DistributionChartPainter.countStarts, which yields one start count per hour slot of the
 * week, and startSchedule is checked to set the schedule active.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * The periods of a server schedule are stored under its id, replaced as one list and loaded with
 * the schedule; their planned starts are counted per hour of the week for the period chart.
 */
class ScheduleDaoTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUp() throws Exception {
        database = TestDatabase.create("t_sched_");
        context = database.getContext();
    }

    @AfterAll
    static void tearDown() throws Exception {
        database.drop();
    }

    /**
     * Days run from 1 upward, and a null interval means a single start at the start time, as the
     * counts below show.
     */
    private static SchedulePeriod period(long startDay, int startHour, int startMinute, long endDay, int endHour,
            int endMinute, Integer interval) {
        SchedulePeriod p = new SchedulePeriod();
        p.setStartDay(startDay);
        p.setStartHour(startHour);
        p.setStartMinute(startMinute);
        p.setEndDay(endDay);
        p.setEndHour(endHour);
        p.setEndMinute(endMinute);
        p.setInterval(interval);
        return p;
    }

    @Test
    void periodsAreSavedPerScheduleAndCountedOverTheWeek() throws Exception {
        Connection c = context.acquireConnection();
        try {
            ScheduleDao dao = new ScheduleDao(context, DaoConfig.getInstance());
            Schedule cleanup = new Schedule();
            cleanup.setName("Cleanup");
            cleanup.setDescription("Nightly cleanup");
            // Stored inactive, so startSchedule has a change to make.
            cleanup.setActive(false);
            dao.insert(cleanup, c);
            Schedule other = new Schedule();
            other.setName("Other");
            dao.insert(other, c);

            // savePeriods takes the schedule as loaded. Other's single period checks that
            // replacing cleanup's list leaves other alone.
            dao.savePeriods(c, Arrays.asList(period(3, 12, 0, 3, 12, 0, null)), dao.loadSchedule(cleanup.getId(), c));
            dao.savePeriods(c, Arrays.asList(period(2, 6, 0, 2, 6, 0, null)), dao.loadSchedule(other.getId(), c));
            // Monday 8:00 to 17:30 every 15 minutes, and Sunday 23:00 once, replace the Wednesday run.
            dao.savePeriods(c, Arrays.asList(period(1, 8, 0, 1, 17, 30, 15), period(7, 23, 0, 7, 23, 0, null)),
                    dao.loadSchedule(cleanup.getId(), c));

            Schedule loaded = dao.loadScheduleByName("Cleanup", c);
            assertEquals(2, loaded.getPeriods().length);
            // The loaded periods carry the schedule's id.
            assertEquals(cleanup.getId(), loaded.getPeriods()[0].getScheduleId());
            assertEquals(15, loaded.getPeriods()[0].getInterval());
            assertNull(loaded.getPeriods()[1].getInterval());
            assertEquals(1, dao.findSchedule(other.getId(), c).getPeriods().length);

            List<Integer> starts = DistributionChartPainter.countStarts(Arrays.asList(loaded.getPeriods()));
            assertEquals(DistributionChartPainter.SLOTS, starts.size());
            // Slot (day-1)*24+hour: Monday 8:00, 8:15, 8:30 and 8:45 give 4 at slot 8.
            assertEquals(4, starts.get(8));
            // 17:00, 17:15 and 17:30 give 3, so the end time is counted as a start.
            assertEquals(3, starts.get(17));
            assertEquals(1, starts.get(6 * 24 + 23));
            // Hours 8 to 16 give 9*4=36; adding 3 at hour 17 and 1 on Sunday makes 40. The
            // replaced Wednesday period adds nothing.
            assertEquals(40, starts.stream().mapToInt(Integer::intValue).sum());

            dao.startSchedule(cleanup.getId(), c);
            assertTrue(dao.findSchedule(cleanup.getId(), c).getActive());
        } finally {
            context.release(c);
        }
    }
}
