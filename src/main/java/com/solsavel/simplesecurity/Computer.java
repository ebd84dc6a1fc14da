/*
 * Holds one computer's name, IP, MAC, port and whether it was added by hand.
 */
package com.solsavel.simplesecurity;

public class Computer {
	public String name;
	String IP;
	String MAC;
	int port;
	boolean manuallyAdded;
	
	Computer(String name, String IP, String MAC, int port, boolean manuallyAdded){
		this.name = name;
		this.IP = IP;
		this.MAC = MAC;
		this.port = port;
		this.manuallyAdded = manuallyAdded;
	}
}
