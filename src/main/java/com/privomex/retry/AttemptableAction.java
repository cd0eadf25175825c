package com.privomex.retry;

/**
 * Defines the behavior needed to attempt an action that supports 
 * run once and then verifies success.  Consuming object implement
 * this interface must implement methods to attempt the action and 
 * verify the action was a success.
 */
public interface AttemptableAction {
	/**
	 * Determines if the attempt completed successfully.  It is 
	 * expected that system state, altered as a result of the
	 * attempt() method, will be interrogated to determine success 
	 * or failure.
	 * 
	 * @return True if we determine that the attempt was a success, 
	 *         and false otherwise.
	 */
	public boolean attemptWasSuccessful();
	
	/**
	 * Makes an attempt to apply a change to the state of the system.
	 *
	 */
	public void attempt();
}
