/*
 * Wraps one selector-based receive on a JmsAsynchronousReceiver as a retryable attempt, so retry
 * code can call attempt repeatedly and check attemptWasSuccessful after each call. getMessage
 * returns the text from the last successful attempt.
 */
package com.privomex.jms;

import com.privomex.retry.AttemptableAction;

/**
 * Attempts to receive a message matching the selector; each attempt records whether it succeeded.
 * 
 */
public class JmsAsynchronousReceiveSelectedAction implements AttemptableAction {
    
	private JmsAsynchronousReceiver receiver;
    private String selector;
    private String message;
    private boolean messageReceived = false;

    public JmsAsynchronousReceiveSelectedAction(JmsAsynchronousReceiver receiver, String selector) {
        super();
        this.receiver = receiver;
        this.selector = selector;
    }

    public boolean attemptWasSuccessful() {
        return messageReceived;
    }

	public void attempt() {
		// Cleared first so a failed attempt never reports an earlier success.
		messageReceived = false;
		try {
			message = receiver.receive(selector);
			messageReceived = true;
		} catch (Exception e) {
			//do nothing
		}
	} 

    public String getMessage() {
        return message;
    }

}
