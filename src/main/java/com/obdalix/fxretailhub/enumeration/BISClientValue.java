/*
 * Gives five named positions the indices 0 to 4, read through getNumVal; port, for example,
 * returns 3.
 */
package com.obdalix.fxretailhub.enumeration;

public enum BISClientValue {
    messageType(0),
apiKey(1),
ipaddress(2),
port(3),
cerDirectory(4);
    private int numVal;

    BISClientValue(int numVal) {
        this.numVal = numVal;
    }

    public final int getNumVal() {
        return numVal;
    }

}
