package com.obdalix.fxretailhub.enumeration;

/**
 * The business messages a BIS client may send. Each value is the PI message type code of that
 * message.
 */
public enum MessageType {
    Trades("FX01"),
SwapQuotes("FX02"),
Markup("FX03"),
Limits("FX04"),
CustomerApproval("FX08");
    private String value;

    MessageType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
