/*
 * Fetches the user's computers from a relay server over TCP on a background thread and adds each
 * one to the activity. It connects to the relay IP and port taken from MainActivity, sends one
 * request containing the username and password, then reads messages until allPCsSent arrives,
 * passing each well-formed discovery response to activity.addPC. During an explicit scan,
 * invalidPassword or noPCsForUsername stops the loop and shows a dialog. Connection failures show
 * a toast, and every UI change is posted to the UI thread.
 */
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
	private MainActivity activity;
	/**
	 * Kept in a field so the catch blocks can close it; it stays null if the connection fails
	 * before it is assigned.
	 */
	private Socket socket;

	PCRetriever(MainActivity activity){
		this.activity = activity;
	}

    @Override
	public void run() {
		InetAddress relay;
		try {
			relay = InetAddress.getByName(activity.getRelayIP());
			socket = new Socket(relay, MainActivity.relayPort);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// writeUTF and readUTF frame each message with a two-byte length prefix and modified
			// UTF-8, so the relay must use the same framing.
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());

			//send request
			out.writeUTF("SSDISCOVERYREQUEST," + activity.username + "," + activity.password);

			//receive PC info
			String input;
			do {
				input = in.readUTF();
				if (!input.equals("allPCsSent")) {
					// When explicitScan is false, these two replies fall through to the split
					// below, fail the prefix check and are ignored, and the loop keeps reading.
					if (input.equals("invalidPassword") && activity.explicitScan) {
						if (!activity.isFinishing()) {
							// Dialogs must be shown on the UI thread, and are skipped if the
							// activity is already finishing.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HelpDialogFragment invalidLoginMsg = HelpDialogFragment.newInstance(R.string.invalidLogin, R.string.invalidLoginTitle, android.R.drawable.ic_dialog_alert);
									invalidLoginMsg.show(activity.getFragmentManager(), "invalidLogin");
								}
							});
						}
						// Leaves the do-while without reading further, so the socket is closed at
						// the normal close below.
						break;
					}
					else if (input.equals("noPCsForUsername") && activity.explicitScan) {
						if (!activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HelpDialogFragment noUserMsg = HelpDialogFragment.newInstance(R.string.noUser, R.string.noUserTitle, android.R.drawable.ic_dialog_alert);
									noUserMsg.show(activity.getFragmentManager(), "invalidLogin");
								}
							});
						}
						break;
					}
					String[] messageSplit = input.split(",");
					System.out.println("MESSAGE:   " + input);
					// Checking length > 3 guarantees that indexes 1 to 3 exist; for example,
					// "SSDISCOVERYRESPONSE,Den" splits into 2 parts and is skipped. Reading the
					// port is left to replyPort.
					if (messageSplit[0].equals("SSDISCOVERYRESPONSE") && messageSplit.length > 3){ //<PC NAME>,<IP>,<MAC>,<PORT#>
						activity.addPC(messageSplit[1], messageSplit[2], messageSplit[3], MainActivity.replyPort(messageSplit), false, R.string.toastPCFound, R.string.toastNoNewPCFound);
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
			// Other I/O failures, such as an unknown host or a refused connection, tell the user
			// that the relay could not be reached.
			if (!activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, R.string.noConnectionToRelay, Toast.LENGTH_LONG).show();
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
