package com.privomex.retry;

/**
 * Manages the action of applying a retry pattern to an attempt action 
 * that essentially performs the action once only. Establishes a limit
 * to the number of retries to attempt and a delay in between retires 
 * if success cannot be determined.
 */
public class LimitedDelayedRetryAction implements AttemptableAction {	
	
	protected int maxAttempts;
	protected int delayInMilliseconds;
	protected AttemptableAction action;
	
	private int attemptCount;
	
	/**
	 * Construct an instance of the LimitedDelayedRetryAction class 
	 * that will performa the specified number of attempts on the 
	 * action specified with the specified time delay in milliseconds
	 * between attempts, in case of failure.
	 * 
	 * @param maxAttempts - The maximum number of times to retry the action
	 * @param delayInMilliseconds - The number of milliseconds to delay between retry attempts
	 * @param action - The action to apply, implemented as an AttemptableAction
	 */
	public LimitedDelayedRetryAction(int maxAttempts, int delayInMilliseconds, AttemptableAction action) {
		this.maxAttempts          = maxAttempts;
		this.delayInMilliseconds  = delayInMilliseconds;
		this.action               = action;
	}

	/**
	 * Determines if the attempt completed successfully.  It is 
	 * expected that system state, altered as a result of the
	 * attempt() method, will be interrogated to determine success 
	 * or failure.
	 * 
	 * @return True if we determine that the attempt was a success, 
	 *         and false otherwise.
	 */
	@Override
	public boolean attemptWasSuccessful() {
		return action.attemptWasSuccessful();
	}
	
	/**
	 * Performs the action as many times as necessary to ensure success,
	 * up to the maximum number of retry attempts specified in the class 
	 * constructor.
	 */
	@Override
	public void attempt() {
		
		// Reset on every call, so each attempt() run gets the full maxAttempts budget.
		attemptCount = 0;
		
		// Success is checked before the first try, so an action that already reports success is
		// never attempted. With maxAttempts of zero or less nothing runs.
		while(continueAttempts()) {
			
			attemptCount++;

			try {
				
				action.attempt();
				
			} catch (Exception e) {
				// print the failure and keep trying until the maximum
				// number of attempts has been achieved
				e.printStackTrace();
			}
			// The sleep sits outside the try, so an attempt that threw is delayed too. An
			// interrupted sleep keeps the interrupt status and ends the retries.
			try {
				sleepIfAttemptFailed();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// predicate used to determine if more attempts should be made
	private boolean continueAttempts() {
		// Example: maxAttempts 3 allows calls at counts 1, 2 and 3, then stops whether or not the
		// action succeeded.
		return attemptCount < maxAttempts && !action.attemptWasSuccessful();
	}
	
	// sleep current thread for the specified delay time if the attempt failed
	private void sleepIfAttemptFailed() throws InterruptedException {

		if(!action.attemptWasSuccessful()) {
			Thread.sleep(delayInMilliseconds);
		}
	}
}
