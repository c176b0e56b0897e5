// Stand-in for CLIF's registry, which no reachable registry serves: a plain java.rmi registry in
// which servers are bound by name.
package org.objectweb.clif.deploy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.factory.InstantiationException;

public class ClifRegistry {

    /** An exported object stands for each bound server; kept here so it stays exported. */
    private static final List<Remote> servers = new ArrayList<Remote>();

    private Registry registry;

    /**
     * Looks up the registry at fractal.registry.host and fractal.registry.port; when nothing
     * answers there and that host is this machine, the registry is created in this JVM. The flag
     * is ignored by this stand-in.
     */
    public ClifRegistry(boolean flag) {
	String host = System.getProperty("fractal.registry.host", "localhost");
	int port = Integer.parseInt(System.getProperty("fractal.registry.port"));
	try {
	    registry = LocateRegistry.getRegistry(host, port);
	    registry.list();
	} catch (IOException unanswered) {
	    try {
		InetAddress address = InetAddress.getByName(host);
		if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
		    registry = LocateRegistry.createRegistry(port);
		}
	    } catch (IOException e) {
		// The registry stays unreachable; bindServer reports it.
	    }
	}
    }

    public void bindServer(String name, Component server) throws InstantiationException {
	try {
	    Remote stub = new Remote() {};
	    registry.rebind(name, UnicastRemoteObject.exportObject(stub, 0));
	    servers.add(stub);
	} catch (IOException e) {
	    InstantiationException ie = new InstantiationException("Could not bind " + name + ": " + e);
	    ie.initCause(e);
	    throw ie;
	}
    }
}
