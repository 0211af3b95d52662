/*
 * Groups three transports (primary, data and heartbeat) with an optional reply timer so they can
 * be torn down together. The name constructor records mode 1 and the id constructor records mode
 * 0. close cancels the timer before it closes any transport.
 */
package com.renlalio.comm.data;

import java.util.Arrays;
import java.util.Iterator;

import unnamed.ReplyTimer;
import unnamed.Transport;

public class PortBundle
{
	private int mode = 1;
	private String name = null;
	private int id = -1;
	private Transport primary = null;
	private Transport data = null;
	private Transport heartbeat = null;
	private ReplyTimer disconnectHandler = null;

	public PortBundle(String name, Transport primary, Transport data, Transport heartbeat) {
		this.mode = 1;
		this.name = name;
		this.primary = primary;
		this.data = data;
		this.heartbeat = heartbeat;
	}

	public PortBundle(int id, Transport primary, Transport data, Transport heartbeat) {
		this.mode = 0;
		this.id = id;
		this.primary = primary;
		this.data = data;
		this.heartbeat = heartbeat;
	}

	public Transport getPrimary() {
		return this.primary;
	}

	public Transport getData() {
		return this.data;
	}

	public Transport getHeartbeat() {
		return this.heartbeat;
	}

	public ReplyTimer getDisconnectHandler() {
		return this.disconnectHandler;
	}

	public void setDisconnectHandler(ReplyTimer disconnectHandler) {
		this.disconnectHandler = disconnectHandler;
	}

	public void close()
	{
		if (this.disconnectHandler != null) {
			this.disconnectHandler.cancel();
		}

		// Putting the three fields in one list lets a single loop close them. Null entries are
		// skipped, so a bundle built with only some transports still closes cleanly.
		for(Iterator<Transport> it = Arrays.asList(new Transport[]{this.primary, this.data, this.heartbeat}).iterator(); it.hasNext();) {
			Transport stream = it.next();
			if (stream != null) {
				stream.close();
			}
		}

		// With every reference cleared, a second close finds nothing to cancel or close and does
		// nothing.
		this.data = null;
		this.heartbeat = null;
		this.primary = null;
		this.disconnectHandler = null;
	}
}
