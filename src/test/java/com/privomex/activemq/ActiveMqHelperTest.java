/*
 * Checks the two ActiveMQ helpers against a real broker that each one starts on a free local port.
 * Messages published or queued through a helper must reach a plain JMS consumer with their text
 * and their serviceclientid and servicerequestid properties intact. The topic test also requires
 * that closing the helper stops the broker. The queue test requires that constructing the helper
 * clears files left in its scheduler directory.
 */
package com.privomex.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class ActiveMqHelperTest {

	public static String freeUri() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "tcp://localhost:" + socket.getLocalPort();
		}
	}

	private static void assertReceived(MessageConsumer consumer, String text, String clientId, String requestId) throws JMSException {
		// Waits up to five seconds for the next message and expects a TextMessage.
		TextMessage message = (TextMessage) consumer.receive(5000);
		assertEquals(text, message.getText());
		assertEquals(clientId, message.getStringProperty("serviceclientid"));
		assertEquals(requestId, message.getStringProperty("servicerequestid"));
	}

	@Test
	public void publishesToTopicAndStopsBrokerOnClose() throws Exception {
		String uri = freeUri();
		ActiveMqHelper helper = new ActiveMqHelper("helperTopic", uri);
		Connection connection = new ActiveMQConnectionFactory(uri).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The subscriber exists before anything is sent, because a plain topic consumer only
			// gets messages published while it is subscribed.
			MessageConsumer subscriber = session.createConsumer(session.createTopic("helperTopic"));
			helper.sendMessage("client1", "request1", "first");
			helper.sendMessage("client2", "request2", "second");
			assertReceived(subscriber, "first", "client1", "request1");
			assertReceived(subscriber, "second", "client2", "request2");
		} finally {
			connection.close();
			helper.close();
		}
		try {
			// With the broker stopped, connecting to the same address must throw JMSException;
			// reaching fail means something still accepts connections there.
			new ActiveMQConnectionFactory(uri).createConnection().start();
			fail("broker still listening after close");
		} catch (JMSException expected) {
		}
	}

	@Test
	public void sendsToQueuesAndStartsWithCleanScheduler() throws Exception {
		// A leftover file under the scheduler directory named after the broker name queueHelper.
		File stale = new File("activemq-data/localhost/queueHelper/scheduler/stale");
		stale.getParentFile().mkdirs();
		assertTrue(stale.createNewFile());
		String uri = freeUri();
		ActiveMqHelperForQueues helper = new ActiveMqHelperForQueues("queueHelper", uri);
		Connection connection = new ActiveMQConnectionFactory(uri).createConnection();
		try {
			// This is checked before any message is sent, so the removal must happen during
			// construction.
			assertFalse(stale.exists());
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			helper.sendMessage(helper.createQueue("one"), "c1", "r1", "to one");
			helper.sendMessage(helper.createQueue("two"), "c2", "r2", "to two");
			// Queue two is read before queue one, showing that each queue keeps its own message
			// until it is consumed, whatever the send order.
			assertReceived(session.createConsumer(session.createQueue("two")), "to two", "c2", "r2");
			assertReceived(session.createConsumer(session.createQueue("one")), "to one", "c1", "r1");
		} finally {
			connection.close();
			helper.close();
		}
	}
}
