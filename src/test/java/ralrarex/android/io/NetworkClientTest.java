package ralrarex.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import ralrarex.net.ServerUrls;

public class NetworkClientTest {

	/** Offline (key 2 on the boot screen) a request fails at once as a failed connection: status -1. */
	@Test
	public void offlineRequestsFailAsNoConnection() {
		ServerUrls.forceOffline = true;
		try {
			NetworkClient.request("http://games.example/files/gm82/regist.php?uid=1", null, false);
			fail();
		} catch (IoException expected) {
			assertEquals(-1, NetworkClient.getStatus());
		} finally {
			ServerUrls.forceOffline = false;
		}
	}
}
