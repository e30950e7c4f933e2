package b2b.platform.base;

import static org.junit.Assert.fail;

import b2b.util.log.Log;

import org.junit.Test;

/** B2: the hand-over between a caller waiting for its reply and the component that serves it. */
public class IsoCmdTransportTest {

	@Test(timeout = 10000)
	public void aWaitThatTimedOutLeavesTheIsoCmdUsable() throws Exception {
		Log.setRuta("target/");
		IsoCmdTransport t = new IsoCmdTransport();
		try {
			t.waitTransaction(200); // nobody serves it
			fail();
		} catch (B2BException e) {
		}
		Thread servidor = new Thread(() -> {
			try {
				int[] ix = new int[1];
				IsoCmdTransport.getIsoCmd(t, 2000, ix);
				t.ready(ix[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		servidor.start();
		t.waitTransaction(2000);
		servidor.join();
	}
}
