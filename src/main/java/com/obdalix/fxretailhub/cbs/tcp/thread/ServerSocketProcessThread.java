/*
 * Defines a Thread subclass whose run method does nothing and returns at once; it never reads its
 * host, port and server fields.
 */
package com.obdalix.fxretailhub.cbs.tcp.thread;

import com.obdalix.fxretailhub.cbs.communication.TCPServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketProcessThread extends Thread {
	
	private Logger log = LoggerFactory.getLogger(ServerSocketProcessThread.class);

	private String host;
	
	private Integer port;
	
	private TCPServer tcpServer;

    @Override
    public void run() {
    }
}
