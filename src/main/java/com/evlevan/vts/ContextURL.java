/*
 * Server display name and base address used to build request URLs.
 */
package com.evlevan.vts;

public interface ContextURL 
{
	String SERVER_NAME = "RouteWorks";
	
	public String sURL		= "http://www.fleet-server.example";
	public String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
