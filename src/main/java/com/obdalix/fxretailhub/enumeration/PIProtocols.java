/*
 * Lists three protocol choices; HTTP's name is compared as a string when picking the server port.
 */
package com.obdalix.fxretailhub.enumeration;

public enum PIProtocols {
NONE,
HTTP,
TCPIP
}
