package welroren.secsignerext;

/**
 * Gives the number of runs per week of a schedule whose rate is set elsewhere than in its periods;
 * the schedule then runs at even intervals of a week divided by that number.
 */
public interface ScheduleRateProvider {

	/** Runs per week, at least 1. */
	long getRunsPerWeek();
}
