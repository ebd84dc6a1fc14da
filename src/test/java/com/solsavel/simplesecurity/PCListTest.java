/*
 * Checks how stored PCs are added, edited, deleted and kept. Tests open the add and edit dialogs
 * from the toolbar menu, fill their fields and press the positive button. They then read the
 * spinner, activity.computers and the computers preferences, and a later start() shows what was
 * saved.
 */
package com.solsavel.simplesecurity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PCListTest extends AppHost {
    /**
     * Add and edit both open an AddPCDialogFragment, found here by its fragment tag.
     */
    AddPCDialogFragment openPCDialog(int menuItem, String tag) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        return (AddPCDialogFragment) dialog(tag);
    }

    Spinner spinner() {
        return activity.findViewById(R.id.spnPC);
    }

    @Test
    public void addPCByHandStoresItAndNeedsNameIPAndMAC() {
        start();
        AddPCDialogFragment add = openPCDialog(R.id.addPCMenuBtn, "addPC");
        add.nameTxt.setText("Desk");
        add.ipTxt.setText("127.0.0.1");
        add.macTxt.setText(MAC);
        add.portTxt.setText("5000");
        pressPositive(add);
        assertEquals("Desk", spinner().getSelectedItem());
        assertEquals(1, prefs("computers").getInt("count", 0));
        assertTrue(activity.computers.get(0).manuallyAdded);
        add = openPCDialog(R.id.addPCMenuBtn, "addPC");
        add.nameTxt.setText("Laptop");
        // A name alone is refused with addPCFillFields and nothing is added.
        pressPositive(add);
        assertTrue(toasted(R.string.addPCFillFields));
        assertEquals(1, activity.computers.size());
    }

    @Test
    public void editShowsTheSelectedPCAndSavesItsChanges() {
        start();
        // With nothing stored, editing shows the noPCsStored toast.
        shadowOf(activity).clickMenuItem(R.id.editPCMenuBtn);
        assertTrue(toasted(R.string.noPCsStored));
        storePC(5000, true);
        start();
        AddPCDialogFragment edit = openPCDialog(R.id.editPCMenuBtn, "editPC");
        assertEquals("Desk", edit.nameTxt.getText().toString());
        assertEquals("127.0.0.1", edit.ipTxt.getText().toString());
        assertEquals("5000", edit.portTxt.getText().toString());
        assertEquals(MAC, edit.macTxt.getText().toString());
        edit.nameTxt.setText("Study");
        edit = recreate("editPC"); // the phone turns while the dialog is open
        // The name typed before the turn, though not yet saved, is still in the rebuilt dialog's
        // field.
        assertEquals("Study", edit.nameTxt.getText().toString());
        // Saving with an empty port is accepted and stores manuallyAdded as false, as the check on
        // manuallyAdded_0 shows.
        edit.portTxt.setText("");
        pressPositive(edit);
        assertEquals("Study", prefs("computers").getString("name_0", null));
        assertFalse(prefs("computers").getBoolean("manuallyAdded_0", true));
        edit = openPCDialog(R.id.editPCMenuBtn, "editPC");
        // An empty IP is refused with editPCFillFields and the selected PC keeps its IP.
        edit.ipTxt.setText("");
        pressPositive(edit);
        assertTrue(toasted(R.string.editPCFillFields));
        assertEquals("127.0.0.1", activity.selectedComputer.IP);
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedPC() {
        start();
        // Delete with nothing selected gives toastPC; with a PC it asks first, and only the
        // positive button removes it and stores a count of 0.
        click(R.id.btnDelete);
        assertTrue(toasted(R.string.toastPC));
        storePC(0, false);
        start();
        click(R.id.btnDelete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Desk?", shadowOf(ask).getMessage());
        ask.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.computers.isEmpty());
        assertTrue(toasted(R.string.toastDeleted));
        assertEquals(0, prefs("computers").getInt("count", -1));
    }

    @Test
    public void pcsTheirPortsAndTheSelectionSurviveARestart() throws Exception {
        login();
        start();
        ServerSocket server = new ServerSocket(0);
        // Desk gets the live socket's port so a command can still reach it after the restart;
        // Laptop is stored with port 0 and not added by hand.
        activity.addPC("Desk", "127.0.0.1", MAC, server.getLocalPort(), true, R.string.toastPCFound, R.string.toastPCNotFound);
        activity.addPC("Laptop", "127.0.0.2", "66:77:88:99:AA:BB", 0, false, R.string.toastPCFound, R.string.toastPCNotFound);
        // idle lets the selection of Desk at index 0 be handled before start() replaces the
        // activity, so the restart shows whether it was kept.
        spinner().setSelection(0);
        idle();
        start();
        assertEquals(2, activity.computers.size());
        Computer desk = activity.selectedComputer;
        assertEquals("Desk", desk.name);
        assertEquals("127.0.0.1", desk.IP);
        assertEquals(MAC, desk.MAC);
        assertTrue(desk.manuallyAdded);
        // The lock message reaching the saved port shows the port itself survived the restart, not
        // only the fields checked above.
        FutureTask<String> pc = tcpPeer(server, "success");
        click(R.id.btnLock);
        assertTrue(pc.get(5, SECONDS).startsWith("lock,"));
        assertTrue(await(() -> toasted(R.string.success)));
    }
}
