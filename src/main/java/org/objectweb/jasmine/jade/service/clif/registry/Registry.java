/*
 * Starts a CLIF registry inside this Fractal node as a component with a lifecycle. startFc sets up
 * the execution context and the system properties, then binds the Fractal bootstrap component in a
 * ClifRegistry under the name "local host". One started flag turns repeated starts into no-ops and
 * is what getFcState reports. stopFc only clears that flag and logs; the binding made at start is
 * left in place.
 */
package org.objectweb.jasmine.jade.service.clif.registry;

import org.objectweb.clif.deploy.ClifRegistry;
import org.objectweb.clif.util.ExecutionContext;
import org.objectweb.fractal.api.Fractal;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.jasmine.jade.osgi.JadeProperties;

public class Registry
    implements LifeCycleController{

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
    
    public void startFc()
	throws IllegalLifeCycleException {

	if(started) {
	    return;
	}

	ExecutionContext.init("./");
	    
	// The properties are set before the ClifRegistry is built so that it sees them: the registry
	// port comes from the Jade properties, while the code server host and port are fixed values.
	System.setProperty("fractal.registry.port", JadeProperties.getInstance().getJadeRegistryPort());
	System.setProperty("clif.codeserver.host", "localhost");
	System.setProperty("clif.codeserver.port", "1357");

	ClifRegistry reg = new ClifRegistry(false);
	try{
	    // An instantiation failure aborts the start as an Error; started stays false, so a later
	    // start tries again.
	    reg.bindServer("local host", Fractal.getBootstrapComponent());
	}catch (org.objectweb.fractal.api.factory.InstantiationException ie){
	    throw new Error("Could not instantiate Clif registry", ie);
	}
	
	// The flag is set only after a successful bind, so a failed start can be retried.
	started = true;
	org.objectweb.jasmine.jade.util.Logger.println("[ClifRegistry] started");

    }
        
    public void stopFc()
	throws IllegalLifeCycleException {
        
        if (started) {
	    started = false;
	    org.objectweb.jasmine.jade.util.Logger.println("[ClifRegistry] stopped");
	}
            
    }  
}
