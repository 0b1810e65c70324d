package welroren.secsignerext;

import java.util.List;

/**
 * The keys of the workflow configuration that hold an org's deletion settings: how long finished,
 * expired and archived portfolios are kept, and after how many days inactive or unused remote
 * signature accounts are removed. The deletion schedules read these values.
 */
public final class DeletionSettingKeys {

    private static final List<String> KEYS = List.of(
            "finishedPortfolioRetention",
            "expiredPortfolioRetention",
            "archivePortfolioRetention",
            "remSigAccntInactiveDays",
            "remSigAccntUnusedDays");

    private DeletionSettingKeys() {
    }

    public static List<String> getKeys() {
        return KEYS;
    }
}
