/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

public class JCABindingException extends Exception {

    private boolean retryable;

    public JCABindingException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setIsRetryable(boolean retryable) {
        this.retryable = retryable;
    }
}
