/*
 * Shows a dialog with four text fields (name, IP, port, MAC) for adding a computer or editing one,
 * and hands the result back to the hosting activity. newInstance sets the mode and the positive
 * button's label and stores both in the arguments bundle. onCreateDialog reads them back, builds
 * the view and, in edit mode on first creation only, fills the fields from the selected computer.
 * onAttach must have bound the activity as the listener before the positive button is pressed,
 * because the click passes this fragment to the listener, which reads the text fields from it.
 */
package com.solsavel.simplesecurity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class AddPCDialogFragment extends DialogFragment {
	
	/**
	 * Implemented by the host activity; each positive click calls exactly one of these two
	 * methods, chosen by isEditing.
	 */
	public interface AddPCDialogListener {
		public void onAddPCPositiveClick(AddPCDialogFragment dialog);
		public void onEditPCPositiveClick(AddPCDialogFragment dialog);
	}
	
	EditText nameTxt;
	EditText ipTxt;
	EditText portTxt;
	EditText macTxt;
	AlertDialog dialog;
	
	AddPCDialogListener dialogListener;
	/**
	 * Supplies the prefilled values in edit mode; it is set only by newInstance and is not stored
	 * in the arguments bundle.
	 */
	Computer selectedComputer;
	boolean isEditing;
	/**
	 * String resource for the positive button's label: editPC in edit mode, addPC otherwise.
	 */
	int positiveBtnStringID;
	
	public static AddPCDialogFragment newInstance(boolean isEditing, Computer selectedComputer) {
		AddPCDialogFragment frag = new AddPCDialogFragment();
		frag.isEditing = isEditing;
		if (frag.isEditing)
			frag.positiveBtnStringID = R.string.editPC;
		else
			frag.positiveBtnStringID = R.string.addPC;
		
		frag.selectedComputer = selectedComputer;
		// Keep the dialog's kind where Android keeps it when it makes the dialog anew (e.g. on rotation)
		Bundle args = new Bundle();
		args.putBoolean("isEditing", frag.isEditing);
		args.putInt("positiveBtnStringID", frag.positiveBtnStringID);
		frag.setArguments(args);
        return frag;
    }
	
	@SuppressLint("SetTextI18n")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reading the mode and label from the arguments means a fragment that Android recreates
        // through the no-argument constructor still gets the same kind of dialog.
        isEditing = getArguments().getBoolean("isEditing");
        positiveBtnStringID = getArguments().getInt("positiveBtnStringID");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //@suppress because we know there is no parent view to this dialog, so we pass in null
        @SuppressWarnings("ConstantConditions") View addPCView = inflater.inflate(R.layout.addpcdialog, null);

        nameTxt = addPCView.findViewById(R.id.PCNameTxt);
        ipTxt = addPCView.findViewById(R.id.IPTxt);
        portTxt = addPCView.findViewById(R.id.portTxt);
        macTxt = addPCView.findViewById(R.id.macTxt);

        builder.setView(addPCView)
	    .setPositiveButton(positiveBtnStringID, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isEditing is checked when the button is clicked, so the listener learns which
				// action to perform and can read the field values through the fragment it is
				// given.
				if (isEditing)
					dialogListener.onEditPCPositiveClick(AddPCDialogFragment.this);
				else
					dialogListener.onAddPCPositiveClick(AddPCDialogFragment.this);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only closes the dialog; neither listener method is called.
				AddPCDialogFragment.this.getDialog().cancel();
			}
		});
		dialog = builder.create();

        // A dialog made anew gets its fields' text back from its saved state
        if (isEditing && savedInstanceState == null){
            nameTxt.setText(selectedComputer.name);
            ipTxt.setText(selectedComputer.IP);
            // port is an int and needs text conversion, e.g. 8080 becomes "8080".
            portTxt.setText(Integer.toString(selectedComputer.port));
            macTxt.setText(selectedComputer.MAC);
        }
		
		return dialog;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement the interface, the cast fails here and is
            // rethrown with the activity named, so the mistake shows up at attach time rather than
            // at the first click.
            dialogListener = (AddPCDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddPCDialogListener");
        }
    }
    
    @Override
	public void show(FragmentManager manager, String tag) {
    	try {
    		// super.show can throw IllegalStateException, for example after the activity has saved
    		// its state; the exception is logged and the dialog is simply not shown.
    		super.show(manager, tag);
    	}
    	catch (IllegalStateException e){
    		Log.e("IllegalStateException", "Exception", e);
    	}
	}
}
