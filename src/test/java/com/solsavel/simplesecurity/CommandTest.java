/*
 * Checks how MainActivity sends a command to the selected PC and handles each answer. Each test
 * stores a login and one PC whose port is a fresh local ServerSocket, then starts the activity and
 * clicks a button. It reads the one message the app sent from the peer's task, then polls the main
 * looper with await until the expected toast or tagged dialog shows.
 */
package com.solsavel.simplesecurity;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends AppHost {
    /* A logged-in app whose selected PC listens on the returned socket */
    ServerSocket startWithPC(boolean manuallyAdded) throws Exception {
        ServerSocket server = new ServerSocket(0);
        login();
        storePC(server.getLocalPort(), manuallyAdded);
        start();
        return server;
    }

    @Test
    public void lockGoesStraightToThePCAndShutdownAsksFirst() throws Exception {
        ServerSocket server = startWithPC(true);
        FutureTask<String> pc = tcpPeer(server, "success");
        click(R.id.btnLock);
        String message = pc.get(5, SECONDS);
        // Only the second field, a number, may vary from run to run, so the message is matched by
        // a pattern rather than compared.
        assertTrue(message, message.matches("lock,\\d+,15,user," + DIGEST + ",127.0.0.1," + MAC + ",false"));
        assertTrue(await(() -> toasted(R.string.success)));

        // tcpPeer closed its socket after the one connection, so the same port is opened again for
        // the shutdown command.
        pc = tcpPeer(server = new ServerSocket(server.getLocalPort()), "success");
        click(R.id.btnShutdown);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shut down Desk?", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pc.get(5, SECONDS).startsWith("shutdown,"));
    }

    @Test
    public void eachAnswerOfThePCGivesItsToastOrDialog() throws Exception {
        // answers and shown pair by index: shown[i] tells whether the outcome of answers[i] has
        // appeared, so both arrays must keep one order and length.
        String[] answers = {"invalidUsername", "passIncorrect", "lostConnection", "noSuchPC", "PCOffline", "updateApp", "updateServer"};
        BooleanSupplier[] shown = {
                () -> dialog("invalidLogin") != null,
                () -> toasted(R.string.incorrectPassword),
                () -> toasted(R.string.lostConnection),
                () -> dialog("cannotConnect") != null, // the relay is not there either
                () -> dialog("cannotConnect") != null,
                () -> dialog("updateApp") != null,
                () -> dialog("updateServer") != null};
        // startWithPC restarts the activity each round, so each check looks at a fresh fragment
        // manager.
        for (int i = 0; i < answers.length; i++) {
            FutureTask<String> pc = tcpPeer(startWithPC(true), answers[i]);
            click(R.id.btnLock);
            pc.get(5, SECONDS);
            assertTrue(answers[i], await(shown[i]));
        }
    }

    @Test
    public void aFailedDirectConnectionGoesThroughTheRelay() throws Exception {
        // The PC's socket is closed at once, so the direct connection is refused and the lock
        // command has to reach the relay port on the loopback address that login stored.
        startWithPC(true).close();
        FutureTask<String> relay = tcpPeer(new ServerSocket(MainActivity.relayPort), "externalConnectionNoPayment");
        click(R.id.btnLock);
        assertTrue(relay.get(5, SECONDS).startsWith("lock,"));
        await(() -> dialog("externalConnectionNoPayment") != null);
        pressPositive((HelpDialogFragment) dialog("externalConnectionNoPayment"));
        assertEquals("market://details?id=com.solsavel.simplesecurity.pro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPCFoundByScanningGetsTheCommandAfterTheScan() throws Exception {
        // A PC not added by hand makes the lock click run a scan first; the command arrives only
        // once endScan lets the scan's time pass.
        FutureTask<String> pc = tcpPeer(startWithPC(false), "success");
        click(R.id.btnLock);
        await(() -> activity.magellan.isRunning);
        endScan();
        assertTrue(pc.get(5, SECONDS).startsWith("lock,"));
    }

    @Test
    public void commandsNeedAPCALoginAndNoScanRunning() throws Exception {
        // Each restart adds one precondition: no PC gives toastPC, a PC without a login gives
        // toastNoLoginInfo, and both with a scan running give scanInProgress.
        start();
        click(R.id.btnLock);
        assertTrue(toasted(R.string.toastPC));
        storePC(1, true);
        start();
        click(R.id.btnLock);
        assertTrue(await(() -> toasted(R.string.toastNoLoginInfo)));
        login();
        start();
        click(R.id.btnScan);
        click(R.id.btnLock);
        assertTrue(toasted(R.string.scanInProgress));
    }
}
