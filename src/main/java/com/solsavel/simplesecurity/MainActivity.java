/*
 * Controls desktop computers from one screen: it sends lock, sleep, hibernate, shutdown and
 * restart commands, and it wakes a computer with Wake-on-LAN. The known computers, the username
 * and a digest of the password are kept in SharedPreferences. readComputerList loads them at
 * startup, and updateComputerList rewrites them and refreshes the spinner after a computer is
 * added, edited or deleted. An Explorer thread broadcasts a UDP discovery request and passes each
 * reply to addPC, and scanForPCs stops it after two seconds and may then start a CommandSender.
 * CommandSender reads the shared fields command, username, password and selectedComputer, so these
 * must be set before it starts.
 */
package com.solsavel.simplesecurity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.jasypt.util.password.ConfigurablePasswordEncryptor;

public class MainActivity extends AppCompatActivity implements AddPCDialogFragment.AddPCDialogListener {
    /**
     * UDP destination port of the Wake-on-LAN packet built in wakeup.
     */
    public static final int PORT = 9;
    /**
     * Shared by all instances. With plain digest turned on in onCreate, the digest carries no
     * salt, so the same text always gives the same value, which can be stored and sent as is.
     */
    public static ConfigurablePasswordEncryptor encryptor = new ConfigurablePasswordEncryptor();
    static String packageName;
    /**
     * Static, so the encryptor is configured only on the first onCreate in the process, even when
     * the activity is recreated.
     */
    static boolean hasInitialized = false;
    /**
     * Size of computers when a scan starts. The scan timeout compares it with the size afterwards
     * to tell whether anything was added.
     */
    public int pcCount;
    /**
     * True while a scan started from the scan button runs. It turns on scan toasts and makes every
     * command button refuse with a toast until the timeout in scanForPCs clears it.
     */
    public boolean explicitScan;
    /**
     * Command word of the last confirmed button. CommandSender reads it when it runs, not when it
     * is created.
     */
    public String command = "";
    public ArrayList<Computer> computers;
    /**
     * Sent as the third field of every command message.
     */
    public final int appVersion = 15;
    public PCRetriever retriever;
    /**
     * Computer shown in the spinner, or null when the list is empty. The buttons, the edit dialog
     * and CommandSender all act on it.
     */
    public Computer selectedComputer;
    Button btnSave;
    Button btnDelete;
    Button btnTurnOn;
    Button btnScan;
    Spinner spnPC;
    Context context;
    /**
     * Last scan toast, kept so the next result can cancel it or replace it instead of queueing
     * behind it.
     */
    Toast scanToast;
    /**
     * Holds the digest produced by encryptor, never the typed text. This value is what gets saved
     * and sent.
     */
    String password;
    String username;
    public Explorer magellan;
    MulticastController multicastController;
    /**
     * TCP port CommandSender connects to when it goes through the relay.
     */
    static int relayPort = 4588;
    /**
     * A password equal to this value is refused in the same way as an empty one, by both
     * scanForPCs and CommandSender.
     */
    public static final String BLANKPASS = "1B2M2Y8AsgTpgAmY7PhCfg==";
    private Button btnSleep;
    private Button btnLock;
    private Button btnHibernate;
    private Button btnRestart;
    private Button btnShutdown;
    private EditText edtUsername;
    private EditText edtPass;

    /*
     *
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////  MAIN FUNCTIONS  //////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        packageName = getPackageName();
        // The encryptor is static, so this configuration runs only once per process.
        if (!hasInitialized) {
            encryptor.setPlainDigest(true);
        }
        hasInitialized = true;

        //* Create a StrictMode ThreadPolicy and add it to the current thread's policy set */
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        // permitAll lifts StrictMode's checks for the main thread, so disk or network work done on
        // it is neither reported nor penalised.
        StrictMode.setThreadPolicy(threadPolicy);

        /* Set up buttons */
        btnLock = findViewById(R.id.btnLock);
        btnSleep = findViewById(R.id.btnSleep);
        btnHibernate = findViewById(R.id.btnHibernate);
        btnShutdown = findViewById(R.id.btnShutdown);
        btnRestart = findViewById(R.id.btnRestart);
        btnSave = findViewById(R.id.btnSave);
        btnDelete = findViewById(R.id.btnDelete);
        btnScan = findViewById(R.id.btnScan);

        /* Initialize EditText views */
        edtPass = findViewById(R.id.edtPass);
        edtUsername = findViewById(R.id.edtUsername);

        TextView txtPseudo = findViewById(R.id.txtPseudo);

        /* Set up the rest of the UI elements */
        btnTurnOn = findViewById(R.id.btnTurnOn);
        spnPC = findViewById(R.id.spnPC);

        /* Set up the custom toolbar */
        Toolbar appToolBar = findViewById(R.id.appToolBar);
        setSupportActionBar(appToolBar);
        appToolBar.setTitle("");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.simple_security_logo);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        /* Initialize values */
        context = MainActivity.this;
        selectedComputer = null;
        // The list must exist before readComputerList appends the stored computers to it.
        computers = new ArrayList<>();
        pcCount = 0;
        explicitScan = false;

        // Handle password encryption
        edtPass.addTextChangedListener(new TextWatcher() {
            // Pending digest job. Each keystroke cancels it and schedules a new one, so only the
            // last edit in a burst is digested.
            Timer timer = new Timer();

            @Override
            public void afterTextChanged(final Editable editable) {
                // Android calls onTextChanged before afterTextChanged, so the previous timer is
                // already cancelled here and this new one holds the only pending task. Example:
                // keys at 0 ms and 100 ms; the first task is cancelled at 100 ms and the second
                // runs at 350 ms, digesting both characters.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    // Runs on the Timer's own thread. A non-null tag marks text put there by
                    // readComputerList, which is already a digest and must not be digested a
                    // second time.
                    @Override
                    public void run() {
                        // Check to see if the view was setting the text from code or the user changed the text (timer was not canceled)
                        if (edtPass.getTag() == null) {

                            password = encryptor.encryptPassword(editable.toString());
                            Log.d("Password changing:", "password digest updated");
                        }
                        // Set the tag to null to allow the user to type normally
                        edtPass.setTag(null);
                    }
                }, 250); // Wait 250ms before encrypting the new text (LTE)
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel(); // Reset the timer because the last keystroke was less than 250ms ago
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* Does nothing */
            }
        });

        // Make sure username never has a comma (, as this is the delimeter within the protocol
        edtUsername.addTextChangedListener(new TextWatcher() {
            String tempText;

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().contains(",")) { // Username contains no comma
                    // Every accepted edit is saved at once; the username has no save button.
                    username = s.toString();

                    // Save the username (shared preferences)
                    SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("username", username);
                    editor.apply();
                } else { // Username contains a comma
                    // Restoring the previous text runs this watcher again with comma-free text,
                    // which then saves it. The cursor is moved to the end afterwards.
                    edtUsername.setText(tempText);
                    edtUsername.setSelection(edtUsername.getText().length());
                    Toast.makeText(MainActivity.this, R.string.noCommas, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tempText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* Does nothing */
            }
        });

        // Open up the downloads page when clicking on the label
        txtPseudo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the download page in whatever app handles ACTION_VIEW for a web address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/downloads.html"));
                startActivity(browserIntent);
            }
        });

        // Create a listener for when they use "WakeUp"
        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedComputer != null) {
                    // The MAC is read on the UI thread at click time, so the packet targets the
                    // computer that was selected when the button was pressed.
                    final String macStr = selectedComputer.MAC;
                    // wakeup does blocking network I/O, so it runs on a worker thread and posts
                    // its toasts back with runOnUiThread.
                    new Thread(new Runnable() {
                        public void run() {
                            // Turn on the selected PC and handle errors
                            if (selectedComputer != null && !selectedComputer.MAC.equals("")) {
                                // An empty MAC gets a toast instead of a packet.
                                wakeup(macStr);
                            } else if (selectedComputer.MAC.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MainActivity.this, R.string.noMAC, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    /* No PC selected from the Spinner */
                    Toast.makeText(MainActivity.this, R.string.toastPC, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Create a listener to save the password when the save button is pressed
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Store the password (shared preferences)
                SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Saves whatever digest the debounce last produced. Typing must pause for 250 ms
                // before pressing save, or the new text is not what gets stored.
                editor.putString("pass", password);
                editor.apply();

                Toast.makeText(MainActivity.this, R.string.toastPassSaved, Toast.LENGTH_SHORT).show();
            }
        });

        // Set up the OnClicks for each of the command buttons
        setCommandBtnListener(btnLock, "lock", 0, 0, 10000, false);
        // The last int is how many ms the button stays disabled after a command: 10 s for lock,
        // sleep and hibernate, 30 s for shutdown and restart. Lock, above, passes 0 ids and false
        // because it shows no confirmation dialog.
        setCommandBtnListener(btnSleep, "sleep", R.string.confirmSleepTitle, R.string.confirmSleep, 10000, true);
        setCommandBtnListener(btnHibernate, "hibernate", R.string.confirmHibernateTitle, R.string.confirmHibernate, 10000, true);
        setCommandBtnListener(btnShutdown, "shutdown", R.string.confirmShutdownTitle, R.string.confirmShutdown, 30000, true);
        setCommandBtnListener(btnRestart, "restart", R.string.confirmRestartTitle, R.string.confirmRestart, 30000, true);

        // Create a listener to scan the network for available PCs with the Simple Security server application
        magellan = new Explorer();
        // magellan, created just above but never started, lets the first scanForPCs read isRunning
        // as false. The multicast controller started here is closed again in onDestroy.
        multicastController = new MulticastController(this);
        multicastController.start();
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Find "Computers"
                scanForPCs(true, null);
            }
        });

        // Create a listener to delete the currently-selected PC
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is captured at click time, and the yes handler later removes by it.
                final int selected = spnPC.getSelectedItemPosition();
                if (selectedComputer != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.DialogTheme));
                    builder.setTitle(R.string.confirmDeleteTitle);
                    builder.setMessage(getString(R.string.confirmDelete, selectedComputer.name)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Remove the computer from the list and refresh
                            computers.remove(computers.get(selected));
                            // selectedComputer is cleared before the refresh, so no command can
                            // target the removed computer. updateComputerList then rewrites the
                            // stored list and rebuilds the spinner.
                            selectedComputer = null;
                            updateComputerList();
                            Toast.makeText(MainActivity.this, R.string.toastDeleted, Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /* Does nothing */
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    /* No PC selected from the Spinner */
                    Toast.makeText(MainActivity.this, R.string.toastPC, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Read in the stored data from previous uses of the application
        readComputerList();
        // The list must be loaded before updateSpinnerNames builds the adapter and before the
        // saved index is restored.
        updateSpinnerNames();
        SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        // -1 when no index was ever saved.
        int selectedItem = prefs.getInt("selectedItem", -1);
        spnPC.setSelection(selectedItem);

        // If the user did not have pro before, but now they do, show the message
        if (isPro(getApplicationContext()).equals("true")) {
            // isPro returns the string "true" or "false". The hasOpened flag makes the thanks
            // dialog appear only once for the pro package.
            boolean hasOpened = prefs.getBoolean("hasOpened", false);
            if (!hasOpened) {
                HelpDialogFragment thanksDialog = HelpDialogFragment.newInstance(R.string.thanksForPurchasing, R.string.thanksForPurchasingTitle, 0);
                thanksDialog.show(getFragmentManager(), "thanksForPurchasing");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("hasOpened", true);
                editor.apply();
            }
        }

        // Save the selected pc index each time it is changed or when first started (based on readComputerList)
        spnPC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                // A position of -1 or an empty list means the spinner shows only its placeholder,
                // so there is no computer to select.
                if (spnPC.getSelectedItemPosition() == -1 || computers.size() == 0) {
                    selectedComputer = null;
                } else if (selectedComputer != null) {
                    // IP plus MAC identifies a computer. When the choice really changes, all
                    // command buttons are re-enabled at once, which ends any lockout slowBtn set
                    // for the previous computer.
                    String previousIPAndMAC = selectedComputer.IP + selectedComputer.MAC;
                    selectedComputer = computers.get(spnPC.getSelectedItemPosition());
                    if (!previousIPAndMAC.equals(selectedComputer.IP + selectedComputer.MAC)) {
                        btnLock.setEnabled(true);
                        btnSleep.setEnabled(true);
                        btnRestart.setEnabled(true);
                        btnHibernate.setEnabled(true);
                        btnShutdown.setEnabled(true);
                        btnTurnOn.setEnabled(true);
                    }
                } else {
                    selectedComputer = computers.get(spnPC.getSelectedItemPosition());
                }

                // Save the selected index
                SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The index is saved on every change so the next onCreate can restore it.
                editor.putInt("selectedItem", spnPC.getSelectedItemPosition());
                editor.apply();
            }

            // Same selection rule as onItemSelected, but without re-enabling the buttons.
            public void onNothingSelected(AdapterView<?> parent) {
                if (spnPC.getSelectedItemPosition() == -1 || computers.size() == 0) {
                    selectedComputer = null;
                } else {
                    selectedComputer = computers.get(spnPC.getSelectedItemPosition());
                }

                // Save the selected index
                SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("selectedItem", spnPC.getSelectedItemPosition());
                editor.apply();
            }


        });

        // Sets selectedComputer directly from the restored position rather than relying on the
        // listener having run.
        if (spnPC.getSelectedItemPosition() == -1 || computers.size() == 0) {
            selectedComputer = null;
        } else {
            selectedComputer = computers.get(spnPC.getSelectedItemPosition());
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with multicastController.start() in onCreate.
        multicastController.closeMulticastController();
        super.onDestroy();
    }

    /**
     * Wires one command button. Clicks are refused with a toast while an explicit scan runs or
     * when no computer is selected. With warning true, the user must first confirm a yes/no dialog
     * built from title and message, with the computer's name formatted into message. Then the
     * command is stored in the shared command field. A manually added computer gets a
     * CommandSender started at once; otherwise the sender is handed to scanForPCs to start after
     * its scan. In both cases the button is disabled for delay ms.
     */
    private void setCommandBtnListener(final Button btn, final String inCommand, final int title, final int message, final int delay, final boolean warning) {
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!explicitScan) {
                    if (selectedComputer != null) {
                        if (warning) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.DialogTheme));
                            builder.setTitle(title);
                            builder.setMessage(MainActivity.this.getString(message, selectedComputer.name)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // command is shared state. Setting it before the sender starts
                                    // is what tells the sender which word to send.
                                    command = inCommand;
                                    CommandSender sender = new CommandSender();

                                    // Manually added PCs are contacted directly; others are looked up by a scan first
                                    if (selectedComputer.manuallyAdded) {
                                        sender.start();
                                    } else {
                                        // scanForPCs starts the sender only if its timeout finds
                                        // the scan running and a computer selected. If the login
                                        // details are missing, or a scan is already running, the
                                        // sender is never started.
                                        scanForPCs(false, sender);
                                    }
                                    slowBtn(btn, delay);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    /* Does nothing */
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            command = inCommand;
                            CommandSender sender = new CommandSender();

                            // Manually added PCs are contacted directly; others are looked up by a scan first
                            if (selectedComputer.manuallyAdded) {
                                sender.start();
                            } else {
                                scanForPCs(false, sender);
                            }
                            slowBtn(btn, delay);
                        }
                    } else {
                        /* No PC selected from the Spinner */
                        Toast.makeText(MainActivity.this, R.string.toastPC, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.scanInProgress, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each handled case returns true; unknown ids go to the superclass.
            case R.id.instructionsMenuBtn:
                HelpDialogFragment instructionsDialog = HelpDialogFragment.newInstance(R.string.instructionsMsg, R.string.instructions, 0);
                instructionsDialog.show(getFragmentManager(), "troubleshooting");
                return true;
            case R.id.troubleshootingMenuBtn:
                HelpDialogFragment troubleshootingDialog = HelpDialogFragment.newInstance(R.string.cannotConnect, R.string.troubleshooting, 0);
                troubleshootingDialog.show(getFragmentManager(), "troubleshooting");
                return true;
            case R.id.addPCMenuBtn:
                // The add dialog also receives the current selection, which may be null.
                AddPCDialogFragment addPCDialog = AddPCDialogFragment.newInstance(false, selectedComputer);
                addPCDialog.show(getFragmentManager(), "addPC");
                return true;
            case R.id.editPCMenuBtn:
                if (selectedComputer != null) {
                    AddPCDialogFragment editPCDialog = AddPCDialogFragment.newInstance(true, selectedComputer);
                    editPCDialog.show(getFragmentManager(), "editPC");
                } else {
                    Toast.makeText(this, R.string.noPCsStored, Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by AddPCDialogFragment for its positive button in add mode. Name, IP and MAC are
     * required and the port is optional.
     */
    public void onAddPCPositiveClick(AddPCDialogFragment dialog) {
        if (!dialog.nameTxt.getText().toString().equals("") && !dialog.ipTxt.getText().toString().equals("") && !dialog.macTxt.getText().toString().equals("")) {
            int port = 0;
            try {
                // A blank or non-numeric port leaves 0. A non-zero port marks the computer as
                // manually added, so commands connect to it directly instead of scanning first.
                // Example: "5000" gives port 5000 and manuallyAdded true; "" gives port 0 and
                // false.
                port = Integer.parseInt(dialog.portTxt.getText().toString());
            } catch (NumberFormatException nfe) {
                // Port was a blank field, use default port (0)
            }
            // addPC shows its toasts only while explicitScan is true, so adding a computer by hand
            // outside a scan shows none.
            addPC(dialog.nameTxt.getText().toString(), dialog.ipTxt.getText().toString(), dialog.macTxt.getText().toString(), port, port != 0, R.string.toastPCFound, R.string.toastPCNotFound);
        } else {
            Toast.makeText(this, R.string.addPCFillFields, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changes selectedComputer in place, so the same object inside computers changes too.
     * updateComputerList then saves the list and refreshes the spinner.
     */
    public void onEditPCPositiveClick(AddPCDialogFragment dialog) {
        if (!dialog.nameTxt.getText().toString().equals("") && !dialog.ipTxt.getText().toString().equals("") && !dialog.macTxt.getText().toString().equals("")) {
            selectedComputer.name = dialog.nameTxt.getText().toString();
            selectedComputer.IP = dialog.ipTxt.getText().toString();
            selectedComputer.MAC = dialog.macTxt.getText().toString();
            try {
                selectedComputer.port = Integer.parseInt(dialog.portTxt.getText().toString());
            } catch (NumberFormatException nfe) {
                // Port was a blank field, use default port (0)
                selectedComputer.port = 0;
            }
            // Same rule as when adding: a port other than 0 makes commands go straight to this
            // address.
            selectedComputer.manuallyAdded = selectedComputer.port != 0;
            updateComputerList();
        } else {
            Toast.makeText(this, R.string.editPCFillFields, Toast.LENGTH_SHORT).show();
        }
    }

    /* Search on another thread for available PCs */
    public void scanForPCs(boolean explicitScan, final CommandSender task) {
        // Starts one discovery scan and schedules its end. The scan button is disabled for 2 s on
        // every call, even when the scan is refused. Without a username and a usable password
        // nothing runs, and while an Explorer is running a second call does nothing. 2000 ms later
        // a callback stops the Explorer, reports the result and starts task if a computer is
        // selected.
        slowBtn(btnScan, 2000);

        if (username.equals("") || password.equals("") || password.equals(BLANKPASS)) {
            Toast.makeText(MainActivity.this, R.string.toastNoLoginInfo, Toast.LENGTH_SHORT).show();
            return;
        }

        // Start the Explorer thread if it is not already running
        if (!magellan.isRunning) {
            // The field, not the parameter, is what addPC and the timeout read, so it is set
            // before the thread starts.
            this.explicitScan = explicitScan;
            // Baseline for telling whether this scan added computers.
            pcCount = computers.size();
            // A Java Thread can be started only once, so every scan needs a new Explorer.
            magellan = new Explorer();
            magellan.start();
            if (this.explicitScan) {
                Toast.makeText(MainActivity.this, R.string.toastScanning, Toast.LENGTH_SHORT).show();
            }
            // View.postDelayed runs the callback on the UI thread, so it can touch views and
            // toasts directly.
            btnScan.postDelayed(new Runnable() {
                public void run() {
                    // Closing the socket makes the blocked receive in Explorer throw, which ends
                    // that thread. isRunning is reset here because Explorer never resets it
                    // itself.
                    if (magellan.isRunning) {
                        magellan.explorerSocket.close();
                        magellan.isRunning = false;
                        // Example: 2 computers before and 2 after an explicit scan show the
                        // no-new-PC toast. 0 before and 0 after skip this toast and show the help
                        // dialog below instead.
                        if (pcCount == computers.size() && computers.size() != 0 && MainActivity.this.explicitScan) {
                            // No new computers found
                            Toast.makeText(MainActivity.this, R.string.toastNoNewPCFound, Toast.LENGTH_SHORT).show();
                        }
                        // When the list was empty at the start and the scan filled it, the
                        // selection is taken from the spinner's position.
                        if (pcCount == 0 && computers.size() != 0) {
                            selectedComputer = computers.get(spnPC.getSelectedItemPosition());
                        }
                        // isFinishing stops the dialog from being shown on an activity that is
                        // closing.
                        if (computers.size() == 0 && MainActivity.this.explicitScan && !isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    HelpDialogFragment helpDialog = HelpDialogFragment.newInstance(R.string.cannotConnect, R.string.cannotFindTitle, android.R.drawable.ic_dialog_alert);
                                    helpDialog.show(getFragmentManager(), "troubleshooting");
                                }
                            });
                        }
                        // This is the only place where a command queued through a scan actually
                        // starts.
                        if ((selectedComputer != null) && (task != null)) {
                            task.start();
                        }
                    }
                    // Reset whether or not the branch above ran, so the command buttons work again
                    // after every scan.
                    MainActivity.this.explicitScan = false;
                }
            }, 2000);
        }
    }

    /**
     * Loads the credentials from "userPrefs" and the computers from "computers". Entry i uses the
     * keys name_i, ip_i, mac_i, port_i and manuallyAdded_i, as written by updateComputerList, and
     * count gives how many entries exist. It appends to computers, and onCreate calls it on a
     * fresh list.
     */
    public void readComputerList() {
        SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        SharedPreferences computerPrefs = getSharedPreferences("computers", MODE_PRIVATE);
        int count = computerPrefs.getInt("count", 0);
        username = prefs.getString("username", "");
        password = prefs.getString("pass", "");

        /* Set the EditText views to have their (stored or default) values */
        edtUsername.setText(username);
        // Set a tag so the afterTextChanged listener for the password EditText doesn't recalculate the password
        edtPass.setTag("Changing programatically");
        // The stored value is the digest, so the field shows the digest rather than the text the
        // user typed.
        edtPass.setText(password);

        for (int i = 0; i < count; i++) {
            // Defaults fill any missing key, so a gap in the keys produces a placeholder computer
            // rather than an error.
            Computer computer = new Computer(computerPrefs.getString("name_" + i, "PC"), computerPrefs.getString("ip_" + i, "192.168.0.1"), computerPrefs.getString("mac_" + i, "01-23-45-67-89-10"), computerPrefs.getInt("port_" + i, 0), computerPrefs.getBoolean("manuallyAdded_" + i, false));
            computers.add(computer);
        }
    }

    /**
     * Rebuilds the adapter from computers, using one placeholder entry and a disabled spinner when
     * the list is empty. The new selection is the old one shifted by the change in item count.
     * Example: an old adapter with 3 items at position 1 and a new list of 4 gives position 2. On
     * the first call there is no adapter, so the position is -1 and the baseline 0, and 3
     * computers give position 2, which onCreate then replaces with the saved index.
     */
    public void updateSpinnerNames() {
        int nameBaseline;
        ArrayList<String> names = new ArrayList<>();

        if (computers.size() != 0) {
            spnPC.setEnabled(true);
            for (Computer computer : computers)
                names.add(computer.name);
        } else {
            names.add(getString(R.string.noPCsStored));
            spnPC.setEnabled(false);
        }

        ArrayAdapter<String> spnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);

        int selected = spnPC.getSelectedItemPosition();
        if (spnPC.getAdapter() != null) {
            nameBaseline = spnPC.getAdapter().getCount();
        } else {
            nameBaseline = 0;
        }

        spnPC.setAdapter(spnAdapter);

        if (spnPC.getAdapter() != null) {
            spnPC.setSelection(selected + (spnPC.getAdapter().getCount() - nameBaseline));
        }
    }

    /**
     * Saves computers, then refreshes the spinner. clear removes every key first, so after a
     * deletion no stale entries remain above the new count, and the indices are rewritten densely
     * from 0. Example: deleting the middle one of three leaves the keys _0 and _1 and a count of
     * 2.
     */
    public void updateComputerList() {
        SharedPreferences computerPrefs = getSharedPreferences("computers", MODE_PRIVATE);
        int i = 0;


        SharedPreferences.Editor editor = computerPrefs.edit();
        editor.clear();

        for (Computer computer : computers) {
            editor.putString("name_" + i, computer.name);
            editor.putString("mac_" + i, computer.MAC);
            editor.putString("ip_" + i, computer.IP);
            editor.putInt("port_" + i, computer.port);
            editor.putBoolean("manuallyAdded_" + i, computer.manuallyAdded);

            i++;
        }
        editor.putInt("count", i);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        updateSpinnerNames();
    }

    /**
     * Disables button now and re-enables it after delay ms. The Timer fires on its own thread and
     * views may only be changed on the UI thread, hence runOnUiThread. Changing the spinner to
     * another computer can re-enable command buttons earlier.
     */
    public void slowBtn(final Button button, int delay) {
        button.setEnabled(false);
        Timer buttonTimer = new Timer();
        buttonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                    }
                });
            }
        }, delay);
    }

    /**
     * Adds a computer unless one with the same IP and MAC exists; names are not compared. A port
     * of 123456789 means the reply carried no port. For a match, a real port overwrites the stored
     * one in memory, and it is saved at the next updateComputerList. Called from the Explorer
     * thread and from the add dialog; saving and toasts go through runOnUiThread.
     */
    public void addPC(String nameTxt, String ipTxt, String macTxt, int port, boolean manuallyAdded, final int toastIfNew, final int toastIfExists) {
        boolean isNew;
        final Computer computer = new Computer(nameTxt, ipTxt, macTxt, port, manuallyAdded);

        // The PC is new only when no stored PC has the same IP and MAC
        isNew = true;
        for (Computer currComputer : computers) {
            if (computer.IP.equals(currComputer.IP) && computer.MAC.equals(currComputer.MAC)) {
                isNew = false;
                if (port != 123456789) {
                    currComputer.port = port;
                }
            }
        }

        if (isNew) {
            // A new computer never keeps the marker value; it gets 0, the same as a blank port in
            // the add dialog.
            if (port == 123456789) {
                computer.port = 0; // If the port was never specified in this message, set it to default
            }
            computers.add(computer);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateComputerList();
                    // Toasts show only during the user's own scan, and an id of 0 means no toast.
                    // The old toast is cancelled so a burst of replies shows one toast, not a
                    // queue.
                    if (explicitScan && (toastIfNew != 0)) {
                        if (scanToast != null) scanToast.cancel();
                        scanToast = Toast.makeText(context, toastIfNew, Toast.LENGTH_SHORT);
                        scanToast.show();
                    }
                }
            });
        } else {
            if (explicitScan && (toastIfExists != 0)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The "already known" toast only replaces a scan toast that is currently
                        // on screen; otherwise nothing is shown.
                        if (scanToast != null && scanToast.getView() != null && scanToast.getView().isShown()) {
                            scanToast = Toast.makeText(context, toastIfExists, Toast.LENGTH_SHORT);
                            scanToast.show();
                        }
                    }
                });
            }
        }
    }

    /* The port of a discovery reply (SSDISCOVERYRESPONSE,<PC NAME>,<IP>,<MAC>,<PORT#>), or 123456789 when it gives none */
    static int replyPort(String[] reply) {
        // Example: the fields SSDISCOVERYRESPONSE, <name>, <IP>, <MAC>, 5000 give 5000. With only
        // four fields, reply[4] throws and 123456789 is returned, and a non-numeric fifth field
        // returns the same value.
        try {
            return Integer.parseInt(reply[4]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return 123456789; // No port in this message, or not a number
        }
    }

    /**
     * Decides pro only from the package name of context. The result is a string that CommandSender
     * appends as is, as the last message field.
     */
    static public String isPro(Context context) {
        String packageName = context.getPackageName();
        return (packageName.equals("com.solsavel.simplesecurity.pro")) ? "true" : "false";
    }

    /**
     * Sends one Wake-on-LAN packet by UDP broadcast to PORT, on a worker thread. The target is the
     * broadcast address of the last non-loopback interface address that has one, in enumeration
     * order. A malformed MAC makes getMacBytes throw, and that lands in the catch below, which
     * shows a toast.
     */
    public void wakeup(String macStr) {
        String address = "";

        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.isLoopback()) {
                    for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                        if (interfaceAddress.getBroadcast() != null) {
                            System.out.println(interfaceAddress.getBroadcast().toString());
                            // InetAddress.toString starts with a slash when no host name is known,
                            // and substring(1) drops it. Each later match overwrites address.
                            address = interfaceAddress.getBroadcast().toString().substring(1);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        System.out.println(address);

        try {
            byte[] macBytes = getMacBytes(macStr);
            // The magic packet is 6 bytes of 0xFF followed by the 6-byte MAC 16 times: 6 + 16 × 6
            // = 102 bytes.
            byte[] bytes = new byte[6 + 16 * macBytes.length];
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) 0xff;
            }
            // i steps by 6 from 6 to 96, filling the 16 copies back to back.
            for (int i = 6; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            InetAddress broadcastAddress = InetAddress.getByName(address);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, broadcastAddress, PORT);
            // try-with-resources closes the socket after its single send.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(packet);
            }

            // Toast to signify that the wake-up packet was sent.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.toastWakingUp, selectedComputer.name), Toast.LENGTH_SHORT).show();
                }
            });

            System.out.println("Wake-on-LAN packet sent.");
        } catch (Exception e) {
            System.out.println("Failed to send Wake-on-LAN packet: + e");
            System.out.println(e.getMessage());
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.toastPC, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Accepts six hex groups separated by ':' or '-', and the two may be mixed. Example:
     * "01-23-45-67-89-10" gives the bytes 0x01, 0x23, 0x45, 0x67, 0x89 and 0x10. Five groups, or a
     * group such as "G1", throws IllegalArgumentException. "FF" parses to 255 and the cast keeps
     * the same bit pattern as byte -1.
     */
    private byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        String[] hex = macStr.split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }

    // Get the relay IP address
    String getRelayIP() {
        // A relay set in the settings comes before anything else
        String relayIP = getSharedPreferences("userPrefs", MODE_PRIVATE).getString("relayIP", null);
        // The order of preference is: an address saved under relayIP, a fixed address in
        // debuggable builds, the first line of a page fetched over HTTP, and a built-in address
        // when that fetch throws IOException. It may block on the network, and CommandSender calls
        // it on its own thread.
        if (relayIP != null) {
            return relayIP;
        }
        // ApplicationInfo.flags has FLAG_DEBUGGABLE set only for debuggable builds, so the mask
        // test is non-zero only then.
        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (debuggable) {
            // Debuggable builds use a fixed relay address
            return "203.0.113.20";
        } else {
            try {
                URL relayURL = new URL("http://www.vendor.example/SSRelayIP.html");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(relayURL.openStream()))) {
                    // Only the first line of the response is used, exactly as read.
                    relayIP = in.readLine();
                }
            } catch (IOException e) {
                // API call wasn't able to retrieve relay IP, use hardcoded version as backup
                relayIP = "203.0.113.10";
            }

            return relayIP;
        }

    }

    /*
     *
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ///////  SEARCHING FOR AVAILABLE PCs  //////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     *
     */

    /* Uses a UDP broadcast to try to establish a connection with the Simple Security server application */
    class Explorer extends Thread {
        /**
         * Set true when run begins, and set back to false only by the timeout in scanForPCs.
         */
        boolean isRunning = false;
        /**
         * Closed by the scanForPCs timeout to break the receive loop below.
         */
        DatagramSocket explorerSocket;

        public void run() {
            // A new PCRetriever is started with every scan and kept in retriever.
            retriever = new PCRetriever(MainActivity.this);
            retriever.start();

            DatagramPacket receivePacket;
            try {
                isRunning = true;
                explorerSocket = new DatagramSocket();
                //Prevent a java.net.SocketException: Permission denied: prevent non-broadcast socket error
                explorerSocket.setBroadcast(true);

                //grabs the stored pass and user, sends it out to be validated with SS server
                byte[] sendData = ("SSDISCOVERYREQUEST," + username + "," + password).getBytes();

                // 255.255.255.255 is used to communicate to every computer within its network,
                // so the first message out is broadcast on 255.255.255.255 (DEFAULT).
                try {
                    // The request is "SSDISCOVERYREQUEST,<username>,<password digest>" encoded
                    // with the platform charset and sent to UDP port 8888. The same bytes then go
                    // to every interface broadcast address and through the multicast controller.
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), 8888);
                    explorerSocket.send(sendPacket);
                    System.out.println(getClass().getName() + ">>> " + "Request packet sent to: " + "255.255.255.255" + " (DEFAULT)");
                } catch (Exception e) {
                    Log.d("explorer reeeee1", ":(" + e.getMessage());
                }


                // Broadcast the message over all the network interfaces
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();

                    // Loopback and down interfaces are skipped. Addresses without a broadcast
                    // address, such as IPv6 ones, are skipped in the inner loop.
                    if (networkInterface.isLoopback())
                        continue;    // Don't want to broadcast to the loopback interface
                    if (!networkInterface.isUp()) {
                        continue;
                    }
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcastAddress = interfaceAddress.getBroadcast();
                        if (broadcastAddress == null) {
                            continue;
                        } else {
                            //This is what finds the local server
                            try {
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, 8888);
                                explorerSocket.send(sendPacket);
                            } catch (Exception e) {
                                Log.d("explorer reeeee2", ":(" + e.getMessage());

                            }
                        }
                        System.out.println(getClass().getName() + ">>> " + "Request packet sent to: " + broadcastAddress.getHostAddress() + "; Interface: " + networkInterface.getDisplayName());
                    }
                }
                System.out.println(getClass().getName() + ">>> " + "Done looping over all network interfaces. Now waiting for a reply!");
                // Multicast is a third route for the same request, sent before the socket starts
                // listening for replies.
                multicastController.multicastSend(new String(sendData));
                // Loops until receive throws. The normal end is the timeout closing
                // explorerSocket, which shows up as the SocketException caught below.
                while (true) {
                    //Wait for a response

                    byte[] recvBuf = new byte[15000];
                    // A fresh buffer for every reply, so bytes of a longer earlier reply cannot
                    // mix into a shorter one.
                    receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    explorerSocket.receive(receivePacket);

                    //We have a response
                    System.out.println(getClass().getName() + ">>> " + "Broadcast response from server: " + receivePacket.getAddress().getHostAddress());

                    // The String covers the whole 15000-byte buffer, including trailing zero
                    // bytes; trim removes them because they are below the space character.
                    String updatePC = new String(receivePacket.getData()).trim();
                    String[] updatePCData = updatePC.split(",");
                    System.out.println("MESSAGE:   " + updatePC);

                    // The right tag and at least four fields are required, and a fifth field, if
                    // present, is the port. Other messages are ignored, and discovered computers
                    // are never marked as manually added.
                    if (updatePCData[0].equals("SSDISCOVERYRESPONSE") && updatePCData.length > 3) {
                        addPC(updatePCData[1], updatePCData[2], updatePCData[3], replyPort(updatePCData), false, R.string.toastPCFound, R.string.toastNoNewPCFound);
                    }

                }

            } catch (SocketException e) {
                // Expected when the timeout closes the socket.
                Log.d("SocketException", "Socket Closed " + e.getMessage());
            } catch (IOException e) {
                Log.d("explorer reeeee3", ":( " + e.getMessage());
            }

        }

    }


    /*
     *
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * //////////  SENDING COMMANDS  //////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     * ////////////////////////////////////////////
     *
     */

    /* Sends the action command to the selected computer*/
    class CommandSender extends Thread {
        /**
         * False for the first attempt, which goes straight to the computer. It is set to true
         * before the single retry through the relay.
         */
        boolean relayMode = false;

        public void run() {
            // Checked here as well because a manually added computer gets its sender without any
            // scan.
            if (username.equals("") || password.equals("") || password.equals(BLANKPASS)) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.toastNoLoginInfo, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }

            Log.d("Command task", "Thread started");
            Socket talkSocket = null;
            try {
                if (!relayMode) {
                    InetAddress serverAddr = InetAddress.getByName(selectedComputer.IP);
                    talkSocket = new Socket();
                    // The connect waits at most 1000 ms. A refusal or timeout leads to the relay
                    // retry in the catch below.
                    talkSocket.connect(new InetSocketAddress(serverAddr, selectedComputer.port), 1000);
                    Log.d("Command task", "Connected Locally");
                } else {
                    // getRelayIP may block on an HTTP fetch; that is acceptable here because this
                    // runs on the sender's own thread.
                    String relayIP = getRelayIP();
                    // A relay address of "noConnection" becomes a ConnectException, which in relay
                    // mode shows the cannot-connect dialog.
                    if (relayIP.equals("noConnection")) {
                        throw new ConnectException("noRelayConnection");
                    }
                    InetAddress relayAddr = InetAddress.getByName(relayIP);
                    // No connect timeout is given here, unlike on the direct path.
                    talkSocket = new Socket(relayAddr, relayPort);
                    Log.d("Command task", "Connected to relay");
                }
                // The stream is opened before the comma checks; the early returns below still
                // close the socket in finally.
                DataOutputStream dos = new DataOutputStream(talkSocket.getOutputStream());

                // Protect against user input errors
                if (username.contains(",") || selectedComputer.IP.contains(",") || selectedComputer.MAC.contains(",")) {
                    // Just in case, protect against the user entering commas that would break our communication protocol
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.noCommas), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } else if (password.contains(",")) {
                    // Just in case, protect against the user entering commas that would break our communication protocol
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.invalidPassword), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Eight comma-separated fields: command, send time in ms, appVersion, username,
                // password digest, IP, MAC and the isPro string. Example:
                // "lock,<ms>,15,user1,<digest>,<IP>,01-23-45-67-89-10,false". A comma inside any
                // field would shift every later field, which is why commas are refused above.
                String clientOut = command + "," + System.currentTimeMillis() + "," + appVersion + "," + username + "," + password + "," + selectedComputer.IP + "," + selectedComputer.MAC + "," + isPro(getApplicationContext());
                // writeUTF sends a 2-byte length followed by modified UTF-8, and the reply is read
                // back in the same format with readUTF.
                dos.writeUTF(clientOut);
                Log.d("Command task", "Command message sent: " + command);

                DataInputStream dis = new DataInputStream(talkSocket.getInputStream());
                String in = dis.readUTF();
                Log.d("Command task", "Response received: " + in);
                // Each reply word maps to a toast or a dialog; a word not listed here is only
                // logged below.
                switch (in) {
                    case "success":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case "invalidUsername":

                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    HelpDialogFragment badLoginFragment = HelpDialogFragment.newInstance(R.string.invalidLogin, R.string.invalidLoginTitle, android.R.drawable.ic_dialog_alert);
                                    badLoginFragment.show(getFragmentManager(), "invalidLogin");
                                }
                            });
                        }
                        break;
                    case "passIncorrect":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, getString(R.string.incorrectPassword), Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;

                    case "externalConnectionNoPayment":
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    HelpDialogFragment notPro = HelpDialogFragment.newInstance(R.string.externalConnectionNotProVersion, R.string.notProVersionTitle, android.R.drawable.arrow_up_float);
                                    notPro.show(getFragmentManager(), "externalConnectionNoPayment");
                                }
                            });

                        }
                        break;

                    // For the power commands, a dropped connection is expected as the computer
                    // goes down, so it counts as success. For lock it is reported as a lost
                    // connection.
                    case "lostConnection":
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (command.equals("hibernate") || command.equals("sleep") || command.equals("shutdown") || command.equals("restart")) {
                                    Toast.makeText(MainActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.lostConnection, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    // These two replies are raised as ConnectException so they take the same
                    // retry-or-dialog path as a failed connect.
                    case "noSuchPC":
                        throw new ConnectException("NoSuchPC");
                    case "PCOffline":
                        throw new ConnectException("PCOffline");
                    case "updateApp":
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    HelpDialogFragment updateAppDig = HelpDialogFragment.newInstance(R.string.updateApp, R.string.updateAppTitle, android.R.drawable.arrow_up_float);
                                    updateAppDig.show(getFragmentManager(), "updateApp");
                                }
                            });
                        }
                        break;
                    case "updateServer":
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    HelpDialogFragment updateServerDig = HelpDialogFragment.newInstance(R.string.updateServer, R.string.updateServerTitle, android.R.drawable.arrow_up_float);
                                    updateServerDig.show(getFragmentManager(), "updateServer");
                                }
                            });
                        }
                        break;
                }

                Log.d("Command task", "Response handled successfully");

                talkSocket.close();
                Log.d("Command task", "Socket closed");
            } catch (UnknownHostException e1) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.toastInvalidIP, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (EOFException e) {
                // The server closed the stream before replying; this is only logged.
                Log.d("Command task", "EOF " + e.getMessage());
            } catch (ConnectException | SocketTimeoutException connEx) {
                Log.d("Command task", "ConnectException or SocketTimeout: " + connEx.getMessage());
                connEx.printStackTrace();
                // A failed local connection is retried through the relay
                if (!relayMode) {
                    // The retry calls run again on the same thread with relayMode set. The retry's
                    // own catch sees relayMode as true and shows the dialog instead, so there is
                    // at most one retry.
                    relayMode = true;
                    run();
                } else if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            HelpDialogFragment badConnDig = HelpDialogFragment.newInstance(R.string.cannotConnect, R.string.cannotFindTitle, android.R.drawable.ic_dialog_alert);
                            badConnDig.show(getFragmentManager(), "cannotConnect");
                        }
                    });
                }


            } catch (IOException e2) {
                // Other I/O failures are only logged.
                Log.d("Command task", "IO " + e2.getMessage());
            } finally {
                // Close the socket on every path, not only after a handled response
                try {
                    // Also runs after the close in the try block; a second close of a socket has
                    // no effect.
                    if (talkSocket != null) talkSocket.close();
                } catch (IOException e3) {
                    Log.d("Command task", "IO " + e3.getMessage());
                }
            }

        }
    }
}
