package oracle.cloud.cpi.common.core;

import java.util.Map;

/** The message that the agent hands to an invocation: its headers name the endpoint. */
public interface CpiMessage {

    /**
     * Callers add headers by writing to the returned map, so it must be the message's own map.
     */
    Map<String, Object> getHeaders();

    void setHeaders(Map<String, Object> headers);
}
