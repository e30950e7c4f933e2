package b2b.platform.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

	/** A caller waiting on t in a thread of its own; its failure goes to fallo[0]. */
	static Thread espera(IsoCmdTransport t, Exception[] fallo) {
		Thread w = new Thread(() -> {
			try {
				t.waitTransaction(5000);
			} catch (Exception e) {
				fallo[0] = e;
			}
		});
		w.start();
		return w;
	}

	@Test(timeout = 20000)
	public void slotsReleasedOutOfOrderAreTakenAgain() throws Exception {
		Log.setRuta("target/");
		IsoCmdTransport t = new IsoCmdTransport();
		Thread[] w = new Thread[3];
		int[] ix = new int[1];
		Exception[] fallo = new Exception[1];
		for (int i = 0; i < 3; i++) {
			w[i] = espera(t, fallo);
			IsoCmdTransport.getIsoCmd(t, 2000, ix);
			assertEquals(i, ix[0]);
		}
		for (int i : new int[] {1, 2, 0}) t.ready(i);
		for (Thread x : w) x.join();
		Thread otro = espera(t, fallo);
		IsoCmdTransport.getIsoCmd(t, 2000, ix);
		t.ready(ix[0]);
		otro.join();
		assertEquals(0, ix[0]);
		assertNull(fallo[0]);
	}

	@Test(timeout = 10000)
	public void aWakeUpMeantForAnotherThreadDoesNotEndTheWait() throws Exception {
		Log.setRuta("target/");
		IsoCmdTransport t = new IsoCmdTransport();
		Exception[] fallo = new Exception[1];
		Thread w = espera(t, fallo);
		Thread.sleep(300); // w waits for a component to take t
		synchronized (t) {
			t.notifyAll(); // as getIsoCmd or another waiter on t does
		}
		Thread.sleep(300);
		int[] ix = new int[1];
		IsoCmdTransport.getIsoCmd(t, 2000, ix);
		t.ready(ix[0]);
		w.join();
		assertNull(fallo[0]);
	}
}
