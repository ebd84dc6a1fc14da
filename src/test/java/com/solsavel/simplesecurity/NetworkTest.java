/*
 * Checks the network side of MainActivity: the Wake-on-LAN packet, and scans that find PCs by UDP
 * broadcast, through the relay over TCP, and by multicast. Peers from AppHost run on their own
 * threads, take one request and answer once. Each test reads the request from the peer's task,
 * lets await poll until activity.computers changes, then calls endScan so the scan's closing toast
 * or dialog shows.
 */
package com.solsavel.simplesecurity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppHost {
    /**
     * DESK ends after a comma so each use appends a port; LAPTOP ends at the MAC, so a port field
     * needs its own leading comma.
     */
    static final String REQUEST = "SSDISCOVERYREQUEST,user," + DIGEST;
    static final String DESK = "SSDISCOVERYRESPONSE,Desk,127.0.0.1," + MAC + ",";
    static final String LAPTOP = "SSDISCOVERYRESPONSE,Laptop,127.0.0.2,66:77:88:99:AA:BB"; // a response with no port

    @Test
    public void wakeSendsTheMagicPacketToTheBroadcastAddress() throws Exception {
        storePC(0, false);
        start();
        // the broadcast address of the test JVM's network namespace (src/test/bin/java)
        try (DatagramSocket pc = new DatagramSocket(new InetSocketAddress("10.9.0.255", MainActivity.PORT))) {
            pc.setSoTimeout(5000);
            click(R.id.btnTurnOn);
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            pc.receive(packet);
            // A magic packet is six 0xff bytes then the six MAC bytes sixteen times: 6 + 16 × 6 =
            // 102 bytes, with the loop filling offsets 6, 12 and so on up to 96.
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xff);
            for (int i = 6; i < 102; i += 6) {
                System.arraycopy(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55}, 0, expected, i, 6);
            }
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
        assertTrue(await(() -> toasted(R.string.toastWakingUp, "Desk")));
        // A MAC with three groups instead of six is refused with toastPC, and an empty one with
        // noMAC.
        activity.selectedComputer.MAC = "00:11:22";
        click(R.id.btnTurnOn);
        assertTrue(await(() -> toasted(R.string.toastPC)));
        activity.selectedComputer.MAC = "";
        click(R.id.btnTurnOn);
        assertTrue(await(() -> toasted(R.string.noMAC)));
    }

    @Test
    public void scanByBroadcastAddsNewPCsAndUpdatesTheKnownOnesPort() throws Exception {
        start();
        click(R.id.btnScan);
        assertTrue(toasted(R.string.toastNoLoginInfo));
        login();
        start();
        click(R.id.btnScan);
        // With a login but no peer or relay, the scan shows noConnectionToRelay, and once its time
        // passes the troubleshooting dialog carries the cannotFindTitle title.
        await(() -> toasted(R.string.noConnectionToRelay));
        endScan();
        assertTrue(toasted(R.string.noConnectionToRelay));
        assertEquals(R.string.cannotFindTitle, ((HelpDialogFragment) dialog("troubleshooting")).titleStringID);

        FutureTask<String> pc = udpPeer(new DatagramSocket(8888), DESK + 5000, null);
        click(R.id.btnScan);
        assertEquals(REQUEST, pc.get(5, SECONDS));
        await(() -> activity.computers.size() == 1);
        endScan();
        assertTrue(toasted(R.string.toastPCFound));
        assertEquals("Desk", ((Spinner) activity.findViewById(R.id.spnPC)).getSelectedItem());

        // A second answer from the same PC with a new port updates the stored entry rather than
        // adding one, so the scan ends with toastNoNewPCFound.
        pc = udpPeer(new DatagramSocket(8888), DESK + 5001, null);
        click(R.id.btnScan);
        pc.get(5, SECONDS);
        await(() -> activity.computers.get(0).port == 5001);
        endScan();
        assertEquals(1, activity.computers.size());
        assertTrue(toasted(R.string.toastNoNewPCFound));

        pc = udpPeer(new DatagramSocket(8888), LAPTOP + ",none", null);
        click(R.id.btnScan);
        pc.get(5, SECONDS);
        assertTrue(await(() -> activity.computers.size() == 2));
        assertEquals(0, activity.computers.get(1).port);
    }

    @Test
    public void scanThroughTheRelayAddsItsPCsAndShowsItsRefusals() throws Exception {
        login();
        start();
        // Three responses then allPCsSent: Desk keeps port 5000, while Laptop's port none and
        // Study's missing port field both leave port 0.
        FutureTask<String> relay = tcpPeer(new ServerSocket(MainActivity.relayPort),
                DESK + 5000, LAPTOP + ",none", "SSDISCOVERYRESPONSE,Study,127.0.0.3,66:77:88:99:AA:CC", "allPCsSent");
        click(R.id.btnScan);
        assertEquals(REQUEST, relay.get(5, SECONDS));
        await(() -> activity.computers.size() == 3);
        endScan();
        assertEquals(5000, activity.computers.get(0).port);
        assertEquals(0, activity.computers.get(1).port);
        assertEquals(0, activity.computers.get(2).port);

        // refusals and titles pair by index; each refusal shows the invalidLogin dialog with its
        // title, which is dismissed and the scan ended before the next round.
        String[] refusals = {"invalidPassword", "noPCsForUsername"};
        int[] titles = {R.string.invalidLoginTitle, R.string.noUserTitle};
        for (int i = 0; i < refusals.length; i++) {
            relay = tcpPeer(new ServerSocket(MainActivity.relayPort), refusals[i]);
            click(R.id.btnScan);
            relay.get(5, SECONDS);
            await(() -> dialog("invalidLogin") != null);
            HelpDialogFragment shown = (HelpDialogFragment) dialog("invalidLogin");
            assertEquals(titles[i], shown.titleStringID);
            shown.dismiss();
            endScan();
        }
    }

    @Test
    public void scanAddsAPCThatAnswersOnlyByMulticast() throws Exception {
        login();
        start();
        // The peer joins the request group on port 8989 and answers to the other group address
        // rather than to the sender, so the response is seen only if the app listens on that
        // group.
        MulticastSocket socket = new MulticastSocket(8989);
        socket.joinGroup(InetAddress.getByName("232.17.17.57"));
        FutureTask<String> pc = udpPeer(socket, DESK + 5000, new InetSocketAddress("232.17.17.56", 8989));
        click(R.id.btnScan);
        assertEquals(REQUEST, pc.get(5, SECONDS));
        await(() -> activity.computers.size() == 1);
        assertEquals("Desk", activity.computers.get(0).name);
        // A response sent to the answer group with no request of its own before it is still added
        // as a second PC.
        try (DatagramSocket older = new DatagramSocket()) {
            older.send(new DatagramPacket(LAPTOP.getBytes(), LAPTOP.length(), InetAddress.getByName("232.17.17.56"), 8989));
        }
        assertTrue(await(() -> activity.computers.size() == 2));
    }
}
