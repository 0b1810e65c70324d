/*
 * Builds a RequestContext from ServerConfig properties and checks two address rules: which clients
 * may send serialized objects, and which clients are served in maintenance mode. Each rule is
 * tried with its setting absent, matching and not matching.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

class ClientAddressRulesTest {

	/**
	 * Arguments come as key, value pairs; an odd count throws on settings[i + 1].
	 */
	private static RequestContext context(String... settings) {
		PropertyUtil props = new PropertyUtil();
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		return new RequestContext(new ServerConfig(props));
	}

	@Test
	void onlyListedClientsMaySendSerializedObjects() throws Exception {
		InetAddress client = InetAddress.getByName("10.1.2.3");
		assertFalse(context().isSerializedObjectClientAllowed(client));
		// The list is comma-separated, and a space after the comma still matches.
		assertTrue(context("serializedObjectClients", "192.168.0.1, 10.1.2.3").isSerializedObjectClientAllowed(client));
		assertFalse(context("serializedObjectClients", "10.1.2.4").isSerializedObjectClientAllowed(client));
	}

	@Test
	void inMaintenanceModeOnlyListedClientsAreServed() throws Exception {
		InetAddress client = InetAddress.getByName("10.1.2.3");
		// Without maintenanceMode every client passes, even when no allowed addresses are set.
		assertTrue(context().isAllowedDuringMaintenance(client));
		assertFalse(context("maintenanceMode", "true").isAllowedDuringMaintenance(client));
		assertTrue(context("maintenanceMode", "true", "maintenanceAllowedAddresses", "10.1.2.3").isAllowedDuringMaintenance(client));
	}
}
