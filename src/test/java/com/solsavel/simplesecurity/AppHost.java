package com.solsavel.simplesecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/* Starts MainActivity as Android does, and plays the PCs and the relay on the test JVM's own network namespace */
abstract class AppHost {
    static final String DIGEST = "Xr4ilOzQ4PCOq3aQ0qbuaQ=="; // the app's digest of "secret"
    static final String MAC = "00:11:22:33:44:55";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start() {
        stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /* A stored login, and the relay on this machine */
    static void login() {
        prefs("userPrefs").edit().putString("username", "user").putString("pass", DIGEST).putString("relayIP", "127.0.0.1").commit();
    }

    /* One stored PC on this machine, selected */
    static void storePC(int port, boolean manuallyAdded) {
        prefs("computers").edit().putInt("count", 1).putString("name_0", "Desk").putString("ip_0", "127.0.0.1").putString("mac_0", MAC)
                .putInt("port_0", port).putBoolean("manuallyAdded_0", manuallyAdded).commit();
        prefs("userPrefs").edit().putInt("selectedItem", 0).commit();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Lets the scan's two seconds pass */
    static void endScan() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /* Runs the main looper until the condition holds, for five seconds at the most; tells whether it holds */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    static void pressPositive(DialogFragment shown) {
        ((AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static boolean toasted(int stringID, Object... formatArgs) {
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(stringID, formatArgs));
    }

    Fragment dialog(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /* Turns the phone: Android makes the activity and its dialogs anew; gives the dialog with the tag */
    <T extends Fragment> T recreate(String tag) {
        activity = controller.recreate().get();
        idle();
        return (T) dialog(tag);
    }

    /* A PC or relay on TCP: takes one message and gives the answers; the task holds the message */
    static FutureTask<String> tcpPeer(ServerSocket server, String... answers) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (ServerSocket listener = server; Socket socket = listener.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                for (String answer : answers) out.writeUTF(answer);
                return message;
            }
        });
        new Thread(task).start();
        return task;
    }

    /* A PC on UDP: takes one request and sends the response to the given address, or to the sender; the task holds the request */
    static FutureTask<String> udpPeer(DatagramSocket socket, String response, SocketAddress to) {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (DatagramSocket peer = socket) {
                DatagramPacket request = new DatagramPacket(new byte[256], 256);
                peer.receive(request);
                byte[] data = response.getBytes();
                peer.send(new DatagramPacket(data, data.length, to != null ? to : request.getSocketAddress()));
                return new String(request.getData(), 0, request.getLength());
            }
        });
        new Thread(task).start();
        return task;
    }
}
