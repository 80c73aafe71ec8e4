/*
 * Gives MRN the index 0 and APIKey the index 1, read through getNumVal.
 */
package com.obdalix.fxretailhub.enumeration;

public enum MRNFileValue {
MRN(0),
APIKey(1);
private int numVal;

        MRNFileValue(int numVal) {
                this.numVal = numVal;
        }

public final int getNumVal() {
        return numVal;
        }

}
