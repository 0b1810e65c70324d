package welroren.secsignerext;

/**
 * Runs the cleanup of an {@link IpBlocker} periodically for as long as it is the configured one.
 */
public class CleanupTask implements Runnable {

    private final IpBlocker blocker;

    public CleanupTask(IpBlocker blocker) {
        this.blocker = blocker;
    }

    @Override
    public void run() {
        while (blocker != null && blocker == IpBlocker.getBlocker()) {
            try {
                Thread.sleep(blocker.getCleanupPeriodMs());
            } catch (InterruptedException e) {
                return;
            }
            blocker.cleanup();
        }
    }
}
