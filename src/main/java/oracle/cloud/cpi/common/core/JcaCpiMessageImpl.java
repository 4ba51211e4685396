/*
 * A mutable message whose getHeaders returns the live map, so callers add headers by putting into
 * it, while setHeaders swaps in a different map.
 */
package oracle.cloud.cpi.common.core;

import java.util.HashMap;
import java.util.Map;

public class JcaCpiMessageImpl implements JcaCpiMessage {

    private Map<String, Object> headers = new HashMap<>();
    private Object data;

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
