/*
 * Starts a single Hazelcast member on loopback, configured from ics.properties, and checks
 * HazelcastMapAsserter against the idempotent cache map named there. Each assertMapExpandedBy call
 * compares the map size with the size recorded at the previous call, or at construction for the
 * first call. Once the member is shut down, creating an asserter must fail quickly instead of
 * retrying for long.
 */
package com.privomex.hazelcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

public class HazelcastMapAsserterTest {

	/**
	 * The asserter keeps its client in the private hazelClient field; it is read here by
	 * reflection and shut down so it stops trying to reach the member after the test.
	 */
	private static void shutdownClient(HazelcastMapAsserter asserter) throws Exception {
		Field client = HazelcastMapAsserter.class.getDeclaredField("hazelClient");
		client.setAccessible(true);
		((HazelcastClient) client.get(asserter)).shutdown();
	}

	@Test
	public void assertsGrowthOfTheIdempotentCache() throws Exception {
		Properties settings = HazelcastMapAsserter.loadPropertyFile("ics.properties");
		Config config = new Config();
		config.getGroupConfig().setName(settings.getProperty("HazelcastCluster.ClusterName"));
		config.getGroupConfig().setPassword(settings.getProperty("HazelcastCluster.ClusterPassword"));
		config.setPort(Integer.parseInt(settings.getProperty("HazelcastCluster.LocalClusterCommunicationsBasePort")));
		// Auto-increment is off, so the member binds exactly the configured base port.
		config.setPortAutoIncrement(false);
		config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
		config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
		HazelcastInstance member = Hazelcast.newHazelcastInstance(config);
		try {
			Map<String, String> cache = member.getMap(settings.getProperty("IdempotentCache.Name"));
			// Put before the asserter exists, so it is not counted.
			cache.put("before", "x");
			HazelcastMapAsserter asserter = new HazelcastMapAsserter();
			try {
				cache.put("a", "1");
				cache.put("b", "2");
				// Two puts since construction give a growth of 2.
				asserter.assertMapExpandedBy(2);
				cache.put("c", "3");
				asserter.assertMapExpandedBy(1);
				cache.put("d", "4");
				try {
					// Only d was added since the last check, a growth of 1, so expecting 3 must
					// fail.
					asserter.assertMapExpandedBy(3);
					fail("wrong count passed");
				} catch (AssertionError expected) {
				}
				// Zero passes because the failed check above still recorded the size that included
				// d.
				asserter.assertMapExpandedBy(0);
			} finally {
				shutdownClient(asserter);
			}
		} finally {
			member.getLifecycleService().shutdown();
		}
		// The 1.9 client tries 5 times, 5 s apart, by default; these client settings shorten it.
		System.setProperty("hazelcast.client.init.connection.attempts.limit", "2");
		System.setProperty("hazelcast.client.reconnection.timeout", "500");
		long start = System.currentTimeMillis();
		try {
			new HazelcastMapAsserter();
			fail("connected with no member");
		} catch (RuntimeException expected) {
			// The failure must arrive in under five seconds.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}
}
