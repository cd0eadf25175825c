/*
 * Exercises the JMS helpers against one ActiveMQ broker that is started on a free port for the
 * whole class. Each test uses its own queue names, so no test picks up another's messages. Senders
 * return the JMS message ID of each message, and receivers select messages by selector, by message
 * ID or by a single property. The tests also cover the retry action built on a selective receive,
 * a selective listener that stops when closed, and request and reply matched through the
 * correlation ID.
 */
package com.privomex.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import com.privomex.activemq.ActiveMqHelperForQueues;
import com.privomex.activemq.ActiveMqHelperTest;
import com.privomex.retry.LimitedDelayedRetryAction;

public class JmsTest {

	private static ActiveMqHelperForQueues broker;
	private static ConnectionFactory connectionFactory;

	@BeforeClass
	public static void startBroker() throws Exception {
		String uri = ActiveMqHelperTest.freeUri();
		broker = new ActiveMqHelperForQueues("jmsTest", uri);
		connectionFactory = new ActiveMQConnectionFactory(uri);
	}

	@AfterClass
	public static void stopBroker() {
		broker.close();
	}

	private static JmsAsynchronousReceiver receiver(String queue) {
		// A one-second timeout makes a receive that finds nothing matching return within that
		// time.
		JmsAsynchronousReceiver receiver = new JmsAsynchronousReceiver(connectionFactory, queue);
		receiver.setTimeout(1000);
		return receiver;
	}

	@Test
	public void sendReturnsIdOfArrivingMessageWithItsProperties() throws Exception {
		JmsAsynchronousSender sender = new JmsAsynchronousSender(connectionFactory, "send");
		JmsAsynchronousReceiver receiver = receiver("send");
		// Each send returns the message ID, used below in selectors to fetch that exact message.
		String plainId = sender.send("plain");
		String propertyId = sender.send("with property", "color", "red");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("shape", "round");
		properties.put("size", "big");
		String mapId = sender.send("with map", properties);

		// The messages are taken in the reverse of send order, so each match comes from the
		// selector and not from queue position.
		assertEquals("with map", receiver.receive("JMSMessageID = '" + mapId + "' AND shape = 'round' AND size = 'big'"));
		assertEquals("with property", receiver.receive("JMSMessageID = '" + propertyId + "' AND color = 'red'"));
		assertEquals("plain", receiver.receiveUsingJmsMessageId(plainId));

		sender.send("to consumer", "APP1");
		assertEquals("to consumer", receiver("queue:///send").receive());
	}

	@Test
	public void receiveTakesOnlyTheMatchingMessage() throws Exception {
		JmsAsynchronousSender sender = new JmsAsynchronousSender(connectionFactory, "receive");
		JmsAsynchronousReceiver receiver = receiver("receive");
		// The apostrophe in o'brien must be quoted correctly for the property lookup below to
		// match it.
		sender.send("first", "owner", "o'brien");
		sender.send("second", "owner", "smith");
		String thirdId = sender.send("third");

		assertEquals("third", receiver.receiveUsingJmsMessageId(thirdId));
		assertEquals("second", receiver.receive("owner = 'smith'"));
		assertEquals("first", receiver.receiveUsingJmsMessageProperty("owner", "o'brien"));
		// Nothing left matches owner smith, so the receive times out and returns an empty string
		// rather than null.
		assertEquals("", receiver.receiveUsingJmsMessageProperty("owner", "smith"));
		sender.send("any");
		assertEquals("any", receiver.receive());
		// The queue is now empty, so the result is an empty string again.
		assertEquals("", receiver.receive());
	}

	@Test
	public void retryStopsOnReceiveAndGivesUpWhenReceiveThrows() throws Exception {
		new JmsAsynchronousSender(connectionFactory, "retry").send("wanted", "key", "1");
		final int[] calls = new int[1];
		// Counts calls to receive(String), the method the selected-receive action is expected to
		// use.
		JmsAsynchronousReceiver countingReceiver = new JmsAsynchronousReceiver(connectionFactory, "retry") {
			@Override
			public String receive(String selector) throws JMSException {
				calls[0]++;
				return super.receive(selector);
			}
		};
		countingReceiver.setTimeout(1000);

		JmsAsynchronousReceiveSelectedAction found = new JmsAsynchronousReceiveSelectedAction(countingReceiver, "key = '1'");
		// Up to 3 tries, 10 ms apart; the message is already waiting, so a single call suffices.
		LimitedDelayedRetryAction retry = new LimitedDelayedRetryAction(3, 10, found);
		retry.attempt();
		assertTrue(retry.attemptWasSuccessful());
		assertEquals("wanted", found.getMessage());
		assertEquals(1, calls[0]);

		calls[0] = 0;
		// key = = 1 is not a valid selector, so every receive throws; the retry still spends all 3
		// tries and reports failure.
		JmsAsynchronousReceiveSelectedAction broken = new JmsAsynchronousReceiveSelectedAction(countingReceiver, "key = = 1");
		retry = new LimitedDelayedRetryAction(3, 10, broken);
		retry.attempt();
		assertFalse(retry.attemptWasSuccessful());
		assertEquals(3, calls[0]);
	}

	@Test
	public void listenerGetsOnlySelectedMessagesUntilClosed() throws Exception {
		// A copy-on-write list, because the listener adds from the JMS delivery thread while the
		// test thread reads.
		final List<String> heard = new CopyOnWriteArrayList<String>();
		JmsMessageListener listener = new JmsMessageListener(connectionFactory, "listen");
		listener.setTimeout(200);
		listener.createQueueListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					heard.add(((TextMessage) message).getText());
				} catch (JMSException e) {
					throw new RuntimeException(e);
				}
			}
		}, "color = 'red'");
		JmsAsynchronousSender sender = new JmsAsynchronousSender(connectionFactory, "listen");
		sender.send("blue one", "color", "blue");
		sender.send("red one", "color", "red");
		// Polls every 100 ms, for up to five seconds, until the listener has heard something.
		for (int i = 0; i < 50 && heard.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Closed before red two is sent, so that message stays on the queue; blue one never
		// matched the selector and stays there too.
		listener.closeConnection();
		sender.send("red two", "color", "red");

		assertEquals("[red one]", heard.toString());
		assertEquals("red two", receiver("listen").receive("color = 'red'"));
		assertEquals("blue one", receiver("listen").receive());
	}

	@Test
	public void requestReplyTakesTheReplyCorrelatedToTheRequest() throws Exception {
		final JmsTemplate replier = new JmsTemplate(connectionFactory);
		JmsMessageListener responder = new JmsMessageListener(connectionFactory, "request");
		responder.setTimeout(200);
		responder.createQueueListener(new MessageListener() {
			public void onMessage(Message request) {
				try {
					// Builds the reply as re:text:p, where p is the request's p property or null,
					// and copies the request's message ID into the correlation ID.
					JmsMessageCreator reply = new JmsMessageCreator("re:" + ((TextMessage) request).getText() + ":" + request.getStringProperty("p"));
					reply.setCorrelationId(request.getJMSMessageID());
					// Sent to the JMSReplyTo destination that the sender set on the request.
					replier.send(request.getJMSReplyTo(), reply);
				} catch (JMSException e) {
					throw new RuntimeException(e);
				}
			}
		}, null);
		try {
			// A reply with a foreign correlation ID is queued first, so sendAndReceive must pick
			// its reply by correlation and not take whatever arrives first.
			JmsMessageCreator stray = new JmsMessageCreator("stray");
			stray.setCorrelationId("another");
			replier.send("reply", stray);

			JmsSynchronousSender sender = new JmsSynchronousSender(connectionFactory, "request", "reply");
			assertEquals("re:one:null", sender.sendAndReceive("one"));
			assertEquals("re:two:x", sender.sendAndReceive("two", "p", "x"));
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("p", "y");
			assertEquals("re:three:y", sender.sendAndReceive("three", properties));
			sender.send("four", "p", "z");
			// Sending and receiving as two separate calls still yields the reply for that request.
			assertEquals("re:four:z", sender.receive("four", "p", "z"));
			// The stray message is still on the queue, so none of the calls above consumed it.
			assertEquals("stray", receiver("reply").receive("JMSCorrelationID = 'another'"));
		} finally {
			responder.closeConnection();
		}

		JmsSynchronousSender unanswered = new JmsSynchronousSender(connectionFactory, "nobody", "reply");
		unanswered.setTimeout(300);
		// Nothing serves the queue nobody, so after the 300 ms timeout the reply is an empty
		// string.
		assertEquals("", unanswered.sendAndReceive("lost"));
	}
}
