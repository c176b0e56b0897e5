/*
 * Starts the launcher once, for all tests, on a free port. Through a java.rmi client of the
 * registry on that port, it checks what the CLIF registry and server bind and how their life cycle
 * reacts to a repeated start and to an unresolvable registry host.
 */
package org.objectweb.jasmine.jade.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.jasmine.jade.service.clif.server.Server;

/**
 * The CLIF registry and server components, started as the launcher starts them.
 */
public class ClifTest {

    private static Launcher launcher;
    private static java.rmi.registry.Registry rmiRegistry;

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 lets the system pick a free port; the socket is closed so the launcher's registry can
	// take it.
	ServerSocket socket = new ServerSocket(0);
	System.setProperty("jade.registry.port", String.valueOf(socket.getLocalPort()));
	socket.close();
	launcher = Launcher.start();
	rmiRegistry = LocateRegistry.getRegistry("localhost", Integer.getInteger("jade.registry.port"));
    }

    private static List<String> boundNames() throws Exception {
	return Arrays.asList(rmiRegistry.list());
    }

    @Test
    public void registryBindsLocalHostOncePerStart() throws Exception {
	assertTrue(boundNames().contains("local host"));
	rmiRegistry.unbind("local host");
	// A start on an already started registry is expected not to bind again; only a stop then a
	// start restores the name.
	launcher.registry.startFc();
	assertFalse(boundNames().contains("local host"));
	launcher.registry.stopFc();
	assertEquals("STOPPED", launcher.registry.getFcState());
	launcher.registry.startFc();
	assertTrue(boundNames().contains("local host"));
    }

    @Test
    public void serverBindsHostNameOrFailsStopped() throws Exception {
	assertEquals("STARTED", launcher.server.getFcState());
	assertTrue(boundNames().contains(InetAddress.getLocalHost().getHostName()));

	Server server = new Server();
	// Names under .invalid never resolve, so the server's start must fail.
	System.setProperty("jade.registry.host", "no-such-host.invalid");
	try {
	    server.startFc();
	    fail("started on a registry host that does not resolve");
	} catch (Error e) {
	    assertEquals("Could not instantiate Clif server", e.getMessage());
	} finally {
	    // Both host properties are cleared so the unresolvable name does not reach later starts in
	    // this JVM.
	    System.clearProperty("jade.registry.host");
	    System.clearProperty("fractal.registry.host");
	}
	assertEquals("STOPPED", server.getFcState());
    }
}
