/*
 * Declares a class with no fields or methods.
 */
package com.obdalix.fxretailhub.cbs.communication;

public class TCPClient{

}
