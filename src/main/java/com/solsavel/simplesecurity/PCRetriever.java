package com.solsavel.simplesecurity;

import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/*
	Used to retrieve PCs from the relay server via TCP.

	Request format:
	SSDISCOVERYREQUEST,<username>,<password>

	Responses:
	SSDISCOVERYRESPONSE,<PC NAME>,<IP>,<MAC>,<PORT#>
	OR if all PCs are sent...
	allPCsSent
	OR if the user does not exist on the server
	noPCsForUsername
	OR if the password is invalid
	invalidPassword
*/

public class PCRetriever extends Thread {
	private MainActivity bob;
	private Socket socket;

	PCRetriever(MainActivity bob){
		this.bob = bob;
	}

    @Override
	public void run() {
		InetAddress relay;
		try {
			relay = InetAddress.getByName(bob.getRelayIP());
			socket = new Socket(relay, MainActivity.relayPort);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			//send request
			out.writeUTF("SSDISCOVERYREQUEST," + bob.username + "," + bob.password);

			//receive PC info
			String input;
			do {
				input = in.readUTF();
				if (!input.equals("allPCsSent")) {
					if (input.equals("invalidPassword") && bob.explicitScan) {
						if (!bob.isFinishing()) {
							bob.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HelpDialogFragment invalidLoginMsg = HelpDialogFragment.newInstance(R.string.invalidLogin, R.string.invalidLoginTitle, android.R.drawable.ic_dialog_alert);
									invalidLoginMsg.show(bob.getFragmentManager(), "invalidLogin");
								}
							});
						}
						break;
					}
					else if (input.equals("noPCsForUsername") && bob.explicitScan) {
						if (!bob.isFinishing()) {
							bob.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HelpDialogFragment invalidLoginMsg = HelpDialogFragment.newInstance(R.string.noUser, R.string.noUserTitle, android.R.drawable.ic_dialog_alert);
									invalidLoginMsg.show(bob.getFragmentManager(), "invalidLogin");
								}
							});
						}
						break;
					}
					String[] messageSplit = input.split(",");
					System.out.println("MESSAGE:   " + input);
					if (messageSplit[0].equals("SSDISCOVERYRESPONSE") && messageSplit.length > 3){ //<PC NAME>,<IP>,<MAC>,<PORT#>
						int port;
						try {
							port = Integer.parseInt(messageSplit[4]);
						}
						catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
							port = 123456789;
						}
						bob.addPC(messageSplit[1], messageSplit[2], messageSplit[3], port, false, R.string.toastPCFound, R.string.toastNoNewPCFound);
					}
				}
			} while (!input.equals("allPCsSent"));

			socket.close();
		}
		catch (EOFException e) {
			e.printStackTrace();
			try {
				if (socket != null)
					socket.close();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			if (!bob.isFinishing()) {
				bob.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(bob, R.string.noConnectionToRelay, Toast.LENGTH_LONG).show();
					}
				});
			}
			try {
				if (socket != null)
					socket.close();
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
