/*
 * Checks how SignatureProcessRegistry ties a failed process to a follow-up. The follow-up must be
 * registered for the same org and carry a document of the same portfolio, and it stops counting
 * once it is finished. Each process registered here has one one-byte document.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SignatureProcessChainTest {

    private static SignatureProcess register(Long orgId, Long portfolioId) {
        SignatureProcess process = new SignatureProcess(orgId);
        SignatureDocument document = new SignatureDocument(new byte[] {1}, "a.pdf");
        document.setPortfolioId(portfolioId);
        process.setDocuments(List.of(document));
        SignatureProcessRegistry.registerProcess(process, orgId);
        return process;
    }

    @Test
    void aFailedProcessHasARunningFollowUpOfTheSamePortfolio() {
        SignatureProcess first = register(9001L, 77L);
        first.setError("provider failed");
        assertFalse(first.hasNextProcess());

        // Another portfolio in the same org, and the same portfolio in another org, are not
        // follow-ups.
        register(9001L, 78L);
        register(9002L, 77L);
        assertFalse(first.hasNextProcess());

        SignatureProcess next = register(9001L, 77L);
        assertTrue(first.hasNextProcess());

        SignatureProcessRegistry.finishProcess(next.getSignProcId(), 9001L);
        assertFalse(first.hasNextProcess());
    }
}
