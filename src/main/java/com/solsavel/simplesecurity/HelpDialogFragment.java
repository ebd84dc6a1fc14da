/*
 * Shows a titled message dialog with an optional icon, plus a positive button that opens a store
 * page or a website depending on the title. newInstance stores the three resource ids in the
 * arguments, and onCreateDialog reads them back so a recreated dialog shows the same content. The
 * title id alone decides which positive button is attached. Text and image are set on the inflated
 * view after the builder creates the dialog. The negative button only closes the dialog.
 */
package com.solsavel.simplesecurity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpDialogFragment extends DialogFragment {

	TextView titleLbl;
	TextView messageLbl;
	ImageView titleImage;
	AlertDialog dialog;
	int messageStringID;
	int titleStringID;
	/**
	 * Drawable resource for the title icon; 0 means the dialog has no icon.
	 */
	int titleImageID;

	public static HelpDialogFragment newInstance(int messageStringID, int titleStringID, int titleImageID) {
		HelpDialogFragment frag = new HelpDialogFragment();
		// Keep the ids where Android keeps them when it makes the dialog anew (e.g. on rotation)
		Bundle args = new Bundle();
		args.putInt("messageStringID", messageStringID);
		args.putInt("titleStringID", titleStringID);
		args.putInt("titleImageID", titleImageID);
		frag.setArguments(args);
		
		return frag;
	}

	@SuppressLint("SetTextI18n")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        messageStringID = getArguments().getInt("messageStringID");
        titleStringID = getArguments().getInt("titleStringID");
        titleImageID = getArguments().getInt("titleImageID");
        // The builder is wrapped in the DialogTheme style, and the labels are forced to white
        // further down so they stay readable on that theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.DialogTheme));
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //@suppress because we know there is no parent view to this dialog, so we pass in null
        @SuppressWarnings("ConstantConditions") View helpView = inflater.inflate(R.layout.helpdialog, null);

        titleLbl = helpView.findViewById(R.id.titleLbl);
        messageLbl = helpView.findViewById(R.id.messageLbl);
        titleImage = helpView.findViewById(R.id.titleImage);

        builder.setView(helpView);

        // Only the update and not-pro titles get the store button; every other title gets the
        // website button.
        if (titleStringID == R.string.notProVersionTitle || titleStringID == R.string.updateAppTitle) {
	        builder.setPositiveButton(R.string.visitPlayStore, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
					// The update title opens the store page for this app's own package, and the
					// not-pro title opens the page for the pro package.
					if (titleStringID == R.string.updateAppTitle){
						try {
							// The market scheme is tried first; if no activity can handle it,
							// ActivityNotFoundException is thrown and the https store page is
							// opened in a browser instead.
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getActivity().getPackageName())));
						} catch (ActivityNotFoundException anfe) {
							// Google Play app is not installed, open the store page in the browser instead
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
						}
					}
					else if (titleStringID == R.string.notProVersionTitle){
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.solsavel.simplesecurity.pro")));
						} catch (ActivityNotFoundException anfe) {
							// Google Play app is not installed, open the store page in the browser instead
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.solsavel.simplesecurity.pro")));
						}
					}
		        }
	        });
        }
        else {
	        builder.setPositiveButton(R.string.visitWebsite, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
			        Uri webpage = Uri.parse("http://www.vendor.example/downloads.html");
			        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
			        startActivity(webIntent);
		        }
	        });
        }
	    // The system OK string labels the negative button; clicking it cancels the dialog without
	    // any other action.
	    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HelpDialogFragment.this.getDialog().cancel();
			}
		});
		
		dialog = builder.create();
		// setText receives string resource ids here, so the lookup goes through the activity's
		// resources.
		titleLbl.setText(titleStringID);
		titleLbl.setTextColor(Color.WHITE);
		messageLbl.setText(messageStringID);
		messageLbl.setTextColor(Color.WHITE);
		// 0 is never a valid resource id, so passing 0 hides the icon view entirely; PCRetriever,
		// for example, passes the system alert drawable.
		if (titleImageID != 0)
			titleImage.setImageResource(titleImageID);
		else
			titleImage.setVisibility(View.GONE);

		return dialog;
    }

    @Override
	public void show(FragmentManager manager, String tag) {
    	try {
    		// As in AddPCDialogFragment, an IllegalStateException from show is logged instead of
    		// crashing the app.
    		super.show(manager, tag);
    	}
    	catch (IllegalStateException e){
    		Log.e("IllegalStateException", "Exception", e);
    	}
	}
}
