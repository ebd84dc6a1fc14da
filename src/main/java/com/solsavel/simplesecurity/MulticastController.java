package com.solsavel.simplesecurity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

/*
	PC discovery over multicast:

	Requests are sent to the send multicast group; responses are received on the receive multicast group.
	Simple Security PCs on the same network respond with their name, IP, MAC and the port their TCP server
	is listening on.

	Response format:
	SSDISCOVERYRESPONSE,<PC NAME>,<IP>,<MAC>,<PORT# Simple Security TCP server is listening on>
*/

public class MulticastController extends Thread {
	private MainActivity activity;
	private MulticastSocket multicastSocket = null;
	private byte[] buf = new byte[256];
	private InetAddress group;
	private volatile boolean exit = false;
	private String sendMulticastIP = "232.17.17.57";
	private String receiveMulticastIP = "232.17.17.56";
	private int multicastPort = 8989;

	MulticastController(MainActivity activity){
		super("MulticastController Thread");
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			multicastSocket = new MulticastSocket(multicastPort);
			group = InetAddress.getByName(receiveMulticastIP);
			multicastSocket.joinGroup(group);
			while (!exit) {
				System.out.println(this.getClass().getName() + "Ready to receive multicast packets!");

				//receive request
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				multicastSocket.receive(packet);
				System.out.println(this.getClass().getName() + ">>> Multicast response from server: " + packet.getAddress().getHostAddress());
				String message = new String(packet.getData(), 0, packet.getLength()).trim();
				String[] messageSplit = message.split(",");
				System.out.println("MESSAGE:   " + message);
				if (messageSplit[0].equals("SSDISCOVERYRESPONSE") && messageSplit.length > 3) { //<PC NAME>,<IP>,<MAC>,<PORT#>
					activity.addPC(messageSplit[1], messageSplit[2], messageSplit[3], MainActivity.replyPort(messageSplit), false, R.string.toastPCFound, R.string.toastNoNewPCFound);
				}
			}

			multicastSocket.leaveGroup(group);
			multicastSocket.close();
		}
		catch (SocketException e) {
			System.out.println("closing multicast receiver");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	void multicastSend(String dataToSend){
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress group = InetAddress.getByName(sendMulticastIP);
			byte[] buf = dataToSend.getBytes();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, group, multicastPort);
			socket.send(packet);
			System.out.println(this.getClass().getName() + "Sent multicast packet to: " + packet.getAddress().getHostAddress());
			System.out.println("Multicast message Said: " + dataToSend);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	void closeMulticastController(){
		exit = true;
		try {
			multicastSocket.leaveGroup(group);
			multicastSocket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
