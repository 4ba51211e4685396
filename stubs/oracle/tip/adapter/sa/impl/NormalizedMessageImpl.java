/* Stand-in for the JCA binding framework, a host runtime that cannot be had here (see README). */
package oracle.tip.adapter.sa.impl;

import oracle.tip.adapter.sa.api.NormalizedMessage;

import org.w3c.dom.Element;

public class NormalizedMessageImpl implements NormalizedMessage {

    private Element payload;

    public void setPayload(Element payload) {
        this.payload = payload;
    }

    public Element getPayload() {
        return payload;
    }
}
