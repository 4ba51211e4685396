/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif;

public class WSIFException extends Exception {

    public boolean isRetryable() {
        return false;
    }
}
