/*
 * Runs Tomcat 6 through Cargo under the container ID of Tomcat6xWithJmxInstalledLocalContainer.
 * One test checks that every Cargo factory resolves that ID to the standard Tomcat 6
 * configuration, capability, deployer, packager and WAR classes. The other test starts the Tomcat
 * in ./tomcat6 with the my.jmx.port system property and checks that HTTP answers and that Tomcat's
 * MBeans can be reached over JMX on that port. It then stops the container and waits for both
 * ports to close.
 */
package com.privomex.cargo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Random;
import java.util.jar.JarOutputStream;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.codehaus.cargo.container.ContainerType;
import org.codehaus.cargo.container.InstalledLocalContainer;
import org.codehaus.cargo.container.configuration.ConfigurationType;
import org.codehaus.cargo.container.configuration.LocalConfiguration;
import org.codehaus.cargo.container.deployable.DeployableType;
import org.codehaus.cargo.container.deployer.DeployerType;
import org.codehaus.cargo.container.internal.ServletContainerCapability;
import org.codehaus.cargo.container.packager.PackagerType;
import org.codehaus.cargo.container.tomcat.Tomcat6xStandaloneLocalConfiguration;
import org.codehaus.cargo.container.tomcat.TomcatCopyingInstalledLocalDeployer;
import org.codehaus.cargo.container.tomcat.TomcatDirectoryPackager;
import org.codehaus.cargo.container.tomcat.TomcatWAR;
import org.codehaus.cargo.container.tomcat.internal.TomcatStandaloneLocalConfigurationCapability;
import org.codehaus.cargo.generic.DefaultContainerCapabilityFactory;
import org.codehaus.cargo.generic.DefaultContainerFactory;
import org.codehaus.cargo.generic.configuration.DefaultConfigurationCapabilityFactory;
import org.codehaus.cargo.generic.configuration.DefaultConfigurationFactory;
import org.codehaus.cargo.generic.deployable.DefaultDeployableFactory;
import org.codehaus.cargo.generic.deployer.DefaultDeployerFactory;
import org.codehaus.cargo.generic.packager.DefaultPackagerFactory;
import org.junit.Test;

public class Tomcat6xWithJmxTest {

	private static final String ID = Tomcat6xWithJmxInstalledLocalContainer.ID;

	/**
	 * A free port below the ephemeral range, so that neither the forked JVM's own port-0 binds nor
	 * Cargo's pings from ephemeral ports can take it before Tomcat binds it.
	 */
	private static int freePort() {
		// Starts at a random port from 20000 to 31999 and counts upward until a bind succeeds;
		// try-with-resources closes the probe socket before the port is returned, so Tomcat can
		// bind it.
		for (int port = 20000 + new Random().nextInt(12000);; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException busy) {
			}
		}
	}

	/**
	 * Reconnects every 200 ms up to 50 times, about ten seconds in all; the first refused
	 * connection returns true, and a port still accepting after 50 tries gives false.
	 */
	private static boolean closedWithinTenSeconds(int port) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				Thread.sleep(200);
			} catch (IOException closed) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void idResolvesInEveryFactory() throws IOException {
		// Each factory must know the ID, or Cargo cannot build the matching configuration,
		// capability, deployer, packager or deployable.
		assertEquals(Tomcat6xWithJmxInstalledLocalContainer.class, new DefaultContainerFactory().getContainerClass(ID, ContainerType.INSTALLED));
		assertEquals(Tomcat6xStandaloneLocalConfiguration.class,
				new DefaultConfigurationFactory().getConfigurationClass(ID, ContainerType.INSTALLED, ConfigurationType.STANDALONE));
		assertTrue(new DefaultConfigurationCapabilityFactory().createConfigurationCapability(ID, ContainerType.INSTALLED,
				ConfigurationType.STANDALONE) instanceof TomcatStandaloneLocalConfigurationCapability);
		assertTrue(new DefaultContainerCapabilityFactory().createContainerCapability(ID) instanceof ServletContainerCapability);
		assertEquals(TomcatCopyingInstalledLocalDeployer.class, new DefaultDeployerFactory().getDeployerClass(ID, DeployerType.INSTALLED));
		assertTrue(new DefaultPackagerFactory().createPackager(ID, PackagerType.DIRECTORY, "packaged") instanceof TomcatDirectoryPackager);
		// An empty jar named app.war gives the deployable factory a real file to wrap.
		new JarOutputStream(new FileOutputStream("app.war")).close();
		assertTrue(new DefaultDeployableFactory().createDeployable(ID, "app.war", DeployableType.WAR) instanceof TomcatWAR);
	}

	@Test
	public void startsTomcatWithJmxAndStops() throws Exception {
		int httpPort = freePort();
		int jmxPort = freePort();
		LocalConfiguration configuration = (LocalConfiguration) new DefaultConfigurationFactory().createConfiguration(ID,
				ContainerType.INSTALLED, ConfigurationType.STANDALONE, new File("cargo-tomcat6").getAbsolutePath());
		// Every port Tomcat opens is set to a probed free port, so the run does not collide with
		// default ports already in use.
		configuration.setProperty("cargo.servlet.port", String.valueOf(httpPort));
		configuration.setProperty("cargo.rmi.port", String.valueOf(freePort()));
		configuration.setProperty("cargo.tomcat.ajp.port", String.valueOf(freePort()));
		// Cargo 1.0.5 adds PermSize options unless this is set, and JDK 17 refuses them
		configuration.setProperty("cargo.jvmargs", "-XX:+IgnoreUnrecognizedVMOptions");
		InstalledLocalContainer container = (InstalledLocalContainer) new DefaultContainerFactory().createContainer(ID,
				ContainerType.INSTALLED, configuration);
		// Paths are made absolute against the working directory; tomcat6 must hold a Tomcat 6
		// installation, and the container output goes to cargo-tomcat6.log.
		container.setHome(new File("tomcat6").getAbsolutePath());
		container.setOutput(new File("cargo-tomcat6.log").getAbsolutePath());
		// The test reads my.jmx.port as the port where the container should open its JMX RMI
		// connector.
		container.setSystemProperties(Collections.singletonMap("my.jmx.port", String.valueOf(jmxPort)));
		try {
			container.start();
			HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/").openConnection();
			// Any positive status passes, even a 404 for the empty root, because the check only
			// proves that Tomcat answers on the HTTP port.
			assertTrue(http.getResponseCode() > 0);
			JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi"));
			try {
				// The Catalina:type=Server MBean shows that the JMX connection reaches the MBean
				// server Tomcat registers into.
				assertTrue(jmx.getMBeanServerConnection().isRegistered(new ObjectName("Catalina:type=Server")));
			} finally {
				jmx.close();
			}
		} finally {
			// Stopping in finally shuts the forked Tomcat down even when a check above fails.
			container.stop();
		}
		// Both the HTTP port and the JMX port must refuse connections within ten seconds of stop.
		assertTrue(closedWithinTenSeconds(httpPort));
		assertTrue(closedWithinTenSeconds(jmxPort));
	}
}
