/*
 * FIFO hand-off of connections between threads: addConnection pushes at the head of an unbounded
 * deque and getConnection blocks on the tail, so the oldest entry leaves first.
 */
package com.belrora.qahttpd;

import java.util.concurrent.LinkedBlockingDeque;

public class HTTPdConnectionQueue
{		 
	private LinkedBlockingDeque<HTTPdConnection> linkedBlockingDeque = null;
	
	public HTTPdConnectionQueue()
	{
		linkedBlockingDeque = new LinkedBlockingDeque<HTTPdConnection>();
	}
	
	public void addConnection(HTTPdConnection connection)
	{
		linkedBlockingDeque.addFirst(connection);
	}
	
	public HTTPdConnection getConnection() throws InterruptedException
	{				
		return linkedBlockingDeque.takeLast();
	}
	
	public int getSize()
	{
		return linkedBlockingDeque.size();
	}
}
