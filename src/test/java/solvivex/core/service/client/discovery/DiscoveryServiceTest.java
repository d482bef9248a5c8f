/*
 * Feeds DiscoveryService two announcements, each with one bad or missing field, and checks that
 * neither reaches the known-client list.
 */
package solvivex.core.service.client.discovery;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import solvivex.core.formatter.SimpleXML;
import solvivex.messenger.message.KnownClient;

public class DiscoveryServiceTest {

	@Test
	public void anAnnouncementWithAMissingOrBadFieldIsSkipped() {
		List<KnownClient> clients = new ArrayList<KnownClient>();
		DiscoveryService service = new DiscoveryService();
		service.init(TimeZone.getTimeZone("GMT"), clients);
		// The first announcement carries a non-numeric filelist index. The second has a numeric
		// index but no client-timestamp field. Each must be skipped rather than added to the list.
		for (String index : new String[] { "one", "1" }) {
			SimpleXML announcement = new SimpleXML("announcement");
			announcement.append("client-id", "abc");
			announcement.append("client-name", "Peer");
			announcement.append("client-version", "0.6.29");
			announcement.append("client-address", "SSK@abc,def,AQACAAE/");
			announcement.append("client-filelist-index", index);
			if (index.equals("one")) {
				announcement.append("client-timestamp", "1");
			}
			service.parseClient("KSK@SolviVex/announcement/2026-12-17-16/0", announcement.getDocument());
		}
		assertTrue(clients.isEmpty());
	}
}
