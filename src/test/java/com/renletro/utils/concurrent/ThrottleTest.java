/*
 * Checks that a Throttle admits one call per interval, and that a zero interval and ALLOW_ALL
 * never refuse a call.
 */
package com.renletro.utils.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThrottleTest {

	@Test
	public void allowsOncePerInterval() throws Exception {
		Throttle throttle = new Throttle(300, TimeUnit.MILLISECONDS);
		assertTrue(throttle.allow());
		assertFalse(throttle.allow());
		// Sleeping 350 ms outlasts the 300 ms interval, so the next allow call is admitted again.
		Thread.sleep(350);
		assertTrue(throttle.allow());
		Throttle open = new Throttle(0, TimeUnit.SECONDS);
		assertTrue(open.allow() && open.allow());
		assertTrue(Throttle.ALLOW_ALL.allow() && Throttle.ALLOW_ALL.allow());
	}
}
