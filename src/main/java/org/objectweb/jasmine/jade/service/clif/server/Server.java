/*
 * Registers this node as a CLIF server. startFc installs a security manager and initialises the
 * execution context. It then points the Fractal registry host and port at the values from the Jade
 * properties and binds the Fractal bootstrap component in a ClifRegistry under the local host
 * name. The started flag makes repeated starts no-ops and drives getFcState; stopFc clears it and
 * logs without unbinding anything.
 */
package org.objectweb.jasmine.jade.service.clif.server;

import java.net.InetAddress;

import org.objectweb.clif.deploy.ClifRegistry;
import org.objectweb.clif.util.ExecutionContext;
import org.objectweb.fractal.api.Fractal;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.jasmine.jade.osgi.JadeProperties;

public class Server implements LifeCycleController {

    // Internal Variables
    private boolean started = false;

    //---------------------------------------------------------
    // Specific methods
    //---------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public String getFcState() {
	return started ? "STARTED" : "STOPPED";
    }

    public void startFc() throws IllegalLifeCycleException {

	if(started) {
	    return;
	}
	// The security manager is installed once, on the first successful path into startFc, before
	// any registry or network access; it replaces whatever manager was set before.
	System.setSecurityManager(new SecurityManager());

	ExecutionContext.init("./");
    
	try {
	    System.setProperty("fractal.registry.host",JadeProperties.getInstance().getJadeRegistryHost());
	    System.setProperty("fractal.registry.port",JadeProperties.getInstance().getJadeRegistryPort());

	    System.setProperty("clif.codeserver.host","localhost");
	    System.setProperty("clif.codeserver.port","1357");
	    ClifRegistry clifReg = new ClifRegistry(false);
	    // The binding name is the host name that InetAddress reports for this machine, so each
	    // node registers under its own name.
	    String name = InetAddress.getLocalHost().getHostName();
	    clifReg.bindServer(name, Fractal.getBootstrapComponent());
	}
	catch (Exception ex) {
	    // Any exception in the block, including a failed host lookup or bind, becomes an Error and
	    // leaves started false.
	    throw new Error("Could not instantiate Clif server", ex); 
	}
 
	started = true;
	org.objectweb.jasmine.jade.util.Logger.println("[ClifServer] started");
    }
        
    public void stopFc() throws IllegalLifeCycleException {
        if (started) {
	    started = false;
	    org.objectweb.jasmine.jade.util.Logger.println("[ClifServer] stopped");
	}
            
    }      
}
