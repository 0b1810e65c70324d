package welroren.secsignerext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running signature processes of this server, by org and process id. An expired process is
 * dropped when it is looked up.
 */
public final class SignatureProcessRegistry {

    private static final Map<String, BaseSignatureProcess> processes = new ConcurrentHashMap<>();

    private SignatureProcessRegistry() {
    }

    /** Registers the process under a new id, which it also gets as its process id. */
    public static String registerProcess(BaseSignatureProcess process, Long orgId) {
        final String processId = UUID.randomUUID().toString();
        process.setSignProcId(processId);
        processes.put(orgId + "/" + processId, process);
        return processId;
    }

    /** The process of the org with the id, or null if there is none or it has expired. */
    public static BaseSignatureProcess loadProcess(String processId, Long orgId) {
        final String key = orgId + "/" + processId;
        final BaseSignatureProcess process = processes.get(key);
        if (process != null && process.isExpired()) {
            processes.remove(key);
            process.release();
            return null;
        }
        return process;
    }

    /**
     * Whether a later process of the same org and portfolio is registered that still runs (not
     * done, failed, cancelled or expired): the follow-up of the given process.
     */
    public static boolean hasNextProcess(BaseSignatureProcess process) {
        if (process.getPortfolioId() == null) {
            return false;
        }
        final String prefix = process.getOrgId() + "/";
        for (Map.Entry<String, BaseSignatureProcess> entry : processes.entrySet()) {
            final BaseSignatureProcess other = entry.getValue();
            if (other != process && entry.getKey().startsWith(prefix)
                    && process.getPortfolioId().equals(other.getPortfolioId())
                    && other.getCreationTime() >= process.getCreationTime()
                    && !other.isDone() && !other.isExpired() && !other.hasError() && !other.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    /** Removes the process and marks it done. */
    public static void finishProcess(String processId, Long orgId) {
        final BaseSignatureProcess process = processes.remove(orgId + "/" + processId);
        if (process != null) {
            process.markDone();
        }
    }
}
