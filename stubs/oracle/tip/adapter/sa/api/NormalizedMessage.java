/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.api;

import org.w3c.dom.Element;

public interface NormalizedMessage {

    void setPayload(Element payload);

    Element getPayload();
}
