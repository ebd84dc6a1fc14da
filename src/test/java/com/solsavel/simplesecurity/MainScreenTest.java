package com.solsavel.simplesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHost {
    @Test
    public void opensWithToolbarLogoFieldsSpinnerButtonsAndMenu() {
        start();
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
}
