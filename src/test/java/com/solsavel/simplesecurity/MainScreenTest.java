/*
 * Checks the main screen's layout, the username and password fields, the help dialogs and the pro
 * check. Each test starts MainActivity, acts on its views or menu, then reads back view state,
 * saved preferences, shown toasts or the intent of the next started activity. A second start()
 * replaces the activity to check what is kept across a reopening.
 */
package com.solsavel.simplesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {
    static final String DOWNLOADS = "http://www.vendor.example/downloads.html";

    @Test
    public void opensWithToolbarLogoFieldsSpinnerButtonsAndMenu() {
        start();
        // isShown holds only if the view and every parent are visible, so each control must really
        // be on screen after setup.
        for (int id : new int[]{R.id.txtPseudo, R.id.edtUsername, R.id.edtPass, R.id.btnTurnOn, R.id.btnLock, R.id.btnSleep,
                R.id.btnHibernate, R.id.btnShutdown, R.id.btnRestart, R.id.btnScan, R.id.btnSave, R.id.btnDelete}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        Toolbar toolbar = activity.findViewById(R.id.appToolBar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getLogo());
        assertEquals("No PCs stored", ((Spinner) activity.findViewById(R.id.spnPC)).getSelectedItem());
        Menu menu = toolbar.getMenu();
        assertEquals("Instructions", menu.findItem(R.id.instructionsMenuBtn).getTitle());
        assertEquals("Troubleshooting", menu.findItem(R.id.troubleshootingMenuBtn).getTitle());
        assertEquals("Add PC", menu.findItem(R.id.addPCMenuBtn).getTitle());
        assertEquals("Edit PC", menu.findItem(R.id.editPCMenuBtn).getTitle());
    }

    @Test
    public void usernameIsKeptAndRefusesCommas() {
        start();
        EditText username = activity.findViewById(R.id.edtUsername);
        username.setText("bob");
        // Text with a comma leaves the former text in place and shows the noCommas toast; the
        // later start shows the accepted name was saved.
        username.setText("bo,b");
        assertEquals("bob", username.getText().toString());
        assertTrue(toasted(R.string.noCommas));
        start();
        assertEquals("bob", ((EditText) activity.findViewById(R.id.edtUsername)).getText().toString());
    }

    @Test
    public void passwordBecomesItsDigestIsSavedAndIsNotDigestedAgain() throws Exception {
        start();
        Thread.sleep(300); // the start's own text is let through undigested first
        ((EditText) activity.findViewById(R.id.edtPass)).setText("secret");
        // The digest is not set at once, so await polls until activity.password holds DIGEST.
        await(() -> DIGEST.equals(activity.password));
        assertEquals(DIGEST, activity.password);
        click(R.id.btnSave);
        assertTrue(toasted(R.string.toastPassSaved));
        assertEquals(DIGEST, prefs("userPrefs").getString("pass", null));
        // After a restart the saved digest fills the field, and the same value after the wait
        // shows text that is already a digest is not digested again.
        start();
        Thread.sleep(400);
        assertEquals(DIGEST, activity.password);
        assertEquals(DIGEST, ((EditText) activity.findViewById(R.id.edtPass)).getText().toString());
    }

    @Test
    public void helpDialogsAndTheDownloadsLabelOpenTheirPages() {
        start();
        HelpDialogFragment help = openHelp(R.id.instructionsMenuBtn);
        assertEquals("Instructions", help.titleLbl.getText().toString());
        // recreate rebuilds the activity as on rotation; the dialog under the troubleshooting tag
        // must still carry the Instructions title afterwards.
        help = recreate("troubleshooting");
        assertEquals("Instructions", help.titleLbl.getText().toString());
        // The positive button of this help dialog opens the downloads page, read back as the next
        // started activity's data.
        pressPositive(help);
        assertEquals(DOWNLOADS, shadowOf(activity).getNextStartedActivity().getDataString());
        help.dismiss();
        help = openHelp(R.id.troubleshootingMenuBtn);
        assertEquals("Troubleshooting", help.titleLbl.getText().toString());
        click(R.id.txtPseudo);
        assertEquals(DOWNLOADS, shadowOf(activity).getNextStartedActivity().getDataString());
        // An updateApp dialog built directly with newInstance leads to the store page of this free
        // package instead.
        HelpDialogFragment.newInstance(R.string.updateApp, R.string.updateAppTitle, 0).show(activity.getFragmentManager(), "updateApp");
        idle();
        pressPositive((HelpDialogFragment) dialog("updateApp"));
        assertEquals("market://details?id=com.solsavel.simplesecurity", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Both help menu items show their dialog under the same troubleshooting tag, so one lookup
     * serves either.
     */
    HelpDialogFragment openHelp(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        return (HelpDialogFragment) dialog("troubleshooting");
    }

    @Test
    public void onlyTheProPackageIsProAndThisFreeAppThanksNoOne() {
        start();
        // isPro answers with a String rather than a boolean and goes by the package name the
        // context reports, so a ContextWrapper reporting the pro package is enough to get true.
        assertEquals("false", MainActivity.isPro(activity));
        assertEquals("true", MainActivity.isPro(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.solsavel.simplesecurity.pro";
            }
        }));
        assertNull(dialog("thanksForPurchasing"));
    }
}
