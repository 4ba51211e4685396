/*
 * Holds one JcaInvocation per key that JcaUtils derives from a message, so the artifact resolution
 * in the JcaInvocation constructor runs once per key. getJcaInvocation returns the cached instance
 * or builds and stores a new one. removeJcaInvocation drops the entry, so the next request for
 * that key builds a fresh invocation from the stored artifacts.
 */
package oracle.cloud.cpi.invoke.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.invoke.util.JcaUtils;

public enum JcaInvocationFactory {

    INSTANCE;
    private static final Logger LOGGER = 
    Logger.getLogger(JcaInvocationFactory.class.getName());

    /**
     * Synchronized map, so single get, put and remove calls are atomic; getJcaInvocation also
     * locks it to keep its get-then-put together.
     */
    private Map<String, JcaInvocation> invocationMap;
    
    private JcaInvocationFactory(){
        invocationMap = 
        Collections.synchronizedMap(new HashMap<String, JcaInvocation>());
    }    

    public JcaInvocation getJcaInvocation (JcaCpiMessage message) throws Exception {
        String name = 
        JcaUtils.getKey(message);
        JcaInvocation invocation = 
        null;
        // A message whose key is null gets null back, and nothing is created or cached.
        if (name!=null) {
            synchronized(invocationMap) {
                // Lookup and creation happen under one lock so that concurrent
                // callers for the same key do not each create a new invocation.
                if (invocationMap == null || (invocation = invocationMap.get(name))==null) {
                    LOGGER.log(Level.INFO, "No matching runtime invocation entry found for key [{0}]. A new one will be created instead." , name);
                    // If the constructor throws, nothing is stored and the exception reaches the
                    // caller, so the next call for the key tries again.
                    invocation = new JcaInvocation(message);
                    invocationMap.put(name, invocation);
                }
            }
        }
        return invocation;
    }

    public void removeJcaInvocation (JcaCpiMessage message) {
        String name = 
        JcaUtils.getKey(message);
        LOGGER.log(Level.INFO, "Removing runtime invocation cache entry for key [{0}]", new Object[]{name});
        // A null key only produces the log line; no entry is touched.
        if (name!=null) {
            invocationMap.remove(name);
        }
    }
}
