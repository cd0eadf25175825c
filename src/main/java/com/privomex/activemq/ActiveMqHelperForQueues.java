/*
 * Starts an embedded ActiveMQ broker and gives callers a single session on it, through which they
 * create queues by name and send text messages to any of them. The constructor deletes this
 * broker's scheduler directory, starts the broker on the URI, and opens a started connection with
 * a non-transacted auto-acknowledge session over that URI. createQueue and sendMessage both depend
 * on that session, so they work only after construction succeeds and before close. close closes
 * the connection, then stops the broker. Checked failures are rethrown as RuntimeException.
 */
package com.privomex.activemq;

import java.io.File;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;

public class ActiveMqHelperForQueues {
	
	private String name;
	private String uri;
	private BrokerService broker;
	private Session session;
	private Connection connection;
	
	public ActiveMqHelperForQueues(String name, String uri){
		this.name = name;
		this.uri = uri;
		// Only activemq-data/localhost/<name>/scheduler is removed, the same path later given to
		// setSchedulerDirectory, so data under other broker names stays.
		cleanup();
		broker = createBrokerService();
		session = createSession();
	}
	
	public Queue createQueue(String queueName){
		try{
			// The queue is created through the shared session, so it must be called before close.
			return session.createQueue(queueName);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public void sendMessage(Queue queue, String clientId, String requestId, String messageText) {
		try{
			// A new producer is created on every call, bound to the queue passed in, and closed
			// after the send.
			MessageProducer producer = session.createProducer(queue);
			sendMessageToProducer(clientId, requestId, messageText, producer);
			producer.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * The producer is not closed here; sendMessage closes it after this returns.
	 */
	private void sendMessageToProducer(String clientId, String requestId, String messageText, MessageProducer producer) throws JMSException{
			Message message = session.createTextMessage(messageText);
			message.setStringProperty("serviceclientid", clientId);
			message.setStringProperty("servicerequestid", requestId);
			producer.send(message);
	}
	
	private Session createSession() {
		try{
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(uri);
			connection = connectionFactory.createConnection();
			connection.start();
			// Non-transacted, so each send takes effect at once without a commit.
			return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		}catch(JMSException jmse){
			throw new RuntimeException(jmse);
		}
	}

	private void cleanup() {
		try{
			File activemqDirectory = new File("activemq-data/localhost/" + name + "/scheduler");
			FileUtils.deleteDirectory(activemqDirectory);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	private BrokerService createBrokerService() {
		try{
			BrokerService broker = new BrokerService();
			broker.setBrokerName(name);
			broker.setSchedulerDirectory("activemq-data/localhost/" + name + "/scheduler");
			broker.addConnector(uri);
			broker.start();	
			return broker;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public void close(){
		try{
			// The connection goes first so the broker is stopped only after its client has
			// disconnected.
			connection.close();
			if(null != broker){
				broker.stop();
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}
