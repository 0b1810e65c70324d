/*
 * Checks that, with no licence loaded in the current RequestContext, checkLicence throws
 * ServiceException with error code 15, and that every gated feature switch reached through the
 * context reads false.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenceTest {

	@Test
	void withoutALicenceTheCheckRefusesAndTheGatedFeaturesAreOff() {
		RequestContext context = RequestContext.current();
		License licence = context.getLicence();

		// checkLicence is static and takes no arguments; it refuses by throwing, not by returning
		// a result.
		ServiceException refused = assertThrows(ServiceException.class, RequestContext::checkLicence);
		assertEquals(15, refused.getErrorCode());
		assertFalse(licence.isLicenceSet());
		assertFalse(licence.isAllowed("welroren.secsignerext.DefaultOrgSchedule.run", false, true));
		assertFalse(licence.hasSignaturePortal());
		assertFalse(licence.isPaymentEnabled());
		assertFalse(context.getFeatures().isAllAddonsEnabled());
		assertFalse(context.getSettings().isIdentityServerEnabled());
	}
}
