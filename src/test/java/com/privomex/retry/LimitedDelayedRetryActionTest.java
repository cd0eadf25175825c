/*
 * Checks LimitedDelayedRetryAction with a stub action that counts its tries and reports success
 * from a chosen try onward, optionally throwing on the tries before that. The tests pin down how
 * many tries the retry makes, the delay between them, that thrown tries count toward the limit,
 * and that an action already successful is not tried.
 */
package com.privomex.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LimitedDelayedRetryActionTest {

	/**
	 * Reports success from the given try on; when throwing, the tries before it throw.
	 */
	private static class CountingAction implements AttemptableAction {
		int tries;
		final int succeedOn;
		final boolean throwing;

		CountingAction(int succeedOn, boolean throwing) {
			this.succeedOn = succeedOn;
			this.throwing = throwing;
		}

		public boolean attemptWasSuccessful() {
			// With succeedOn 0 the action reports success before its first try.
			return tries >= succeedOn;
		}

		public void attempt() {
			tries++;
			if (throwing && tries < succeedOn) {
				throw new IllegalStateException("try " + tries + " failed");
			}
		}
	}

	@Test
	public void retriesWithDelayUntilSuccess() {
		CountingAction action = new CountingAction(3, false);
		// At most 5 tries, 100 ms apart; success comes on try 3.
		LimitedDelayedRetryAction retry = new LimitedDelayedRetryAction(5, 100, action);
		long start = System.currentTimeMillis();
		retry.attempt();
		assertTrue(retry.attemptWasSuccessful());
		assertEquals(3, action.tries);
		// Three tries leave two 100 ms waits between them, so at least 200 ms.
		assertTrue(System.currentTimeMillis() - start >= 200);
	}

	@Test
	public void thrownTriesCountAndLimitStopsTheLoop() {
		CountingAction action = new CountingAction(3, true);
		LimitedDelayedRetryAction retry = new LimitedDelayedRetryAction(2, 100, action);
		long start = System.currentTimeMillis();
		retry.attempt();
		// Two tries, both thrown, must still take at least 200 ms.
		assertTrue(System.currentTimeMillis() - start >= 200);
		assertFalse(retry.attemptWasSuccessful());
		assertEquals(2, action.tries);
		// A second attempt gets a fresh limit: the action's third try succeeds and the retry stops
		// there.
		retry.attempt();
		assertTrue(retry.attemptWasSuccessful());
		assertEquals(3, action.tries);
	}

	@Test
	public void successfulActionIsNotTried() {
		CountingAction action = new CountingAction(0, false);
		new LimitedDelayedRetryAction(3, 1, action).attempt();
		// No try is made.
		assertEquals(0, action.tries);
	}
}
