/*
 * Shows a dialog that edits the shared customer's name, phone and email, pre-filled from
 * AppUtils._currAppState._customer. The update button checks the input and, if it is valid, starts
 * UpdateInfoIntentService with the three values as extras. That service later writes them back
 * into the same shared customer. When a MESSAGE_ID argument is supplied, the dialog changes its
 * title and, after starting the update, also sends that message through BLUtils.
 */
package com.lorvozo.mobilecrmclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvozo.mobilecrmclient.bussinessobjects.Customer;

public class UpdateInfoDialogFragment extends DialogFragment
{
	// Keys for transferring arguments.
	public final static String MESSAGE_ID = 
			"com.lorvozo.mobilecrmclient.UpdateInfoDialogFragment.MESSAGE_ID"; //$NON-NLS-1$
	public final static String ID = 
			"com.lorvozo.mobilecrmclient.UpdateInfoDialogFragment.ID"; //$NON-NLS-1$
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Creating an empty Customer here keeps the pre-fill lines below from dereferencing null.
		if(AppUtils._currAppState._customer == null)
			AppUtils._currAppState._customer = new Customer();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated with a null parent because the AlertDialog, not an existing view
		// group, becomes its container through setView.
		View v = inflater.inflate(AppUtils.getRes("layout", "fragment_dialog_update_info"), null); //$NON-NLS-1$

		Customer customer = AppUtils._currAppState._customer;
		((EditText)v.findViewById(AppUtils.getRes("id", "name_editText"))).setText(customer._name); //$NON-NLS-1$
		((EditText)v.findViewById(AppUtils.getRes("id", "telNum_editText"))).setText(customer._phone); //$NON-NLS-1$
		((EditText)v.findViewById(AppUtils.getRes("id", "email_editText"))).setText(customer._email); //$NON-NLS-1$
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(AppUtils.getRes("string", "update_info")) //$NON-NLS-1$
		.setView(v)
			// Add action button
			.setPositiveButton(AppUtils.getRes("string", "update"), null) //$NON-NLS-1$
			.setNegativeButton(AppUtils.getRes("string", "cancel"), null);  //$NON-NLS-1$
		
		String message = null;
		if(getArguments() != null)
			message = getArguments().getString(MESSAGE_ID);
		
		// With a message, this title replaces the one set above.
		if(message != null)
			builder.setTitle(AppUtils.getRes("string", "update_info_to_send_message")); //$NON-NLS-1$

		final AlertDialog dialog = builder.create();
		// A final copy of message is needed because the anonymous listeners below can only capture
		// final locals.
		final String pendingMessage = message;
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {

		        // getButton only returns the dialog's button once the dialog has been shown, which
		        // is why the handler is set inside onShow rather than right after create().
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener() {
		           @Override
		            public void onClick(View view) {

		        	   // Get user info from dialog UI.
		        	   String name = ((EditText)dialog.findViewById(AppUtils.getRes("id", "name_editText"))).getText().toString(); //$NON-NLS-1$
		        	   String phone = ((EditText)dialog.findViewById(AppUtils.getRes("id", "telNum_editText"))).getText().toString(); //$NON-NLS-1$
		        	   String email = ((EditText)dialog.findViewById(AppUtils.getRes("id", "email_editText"))).getText().toString(); //$NON-NLS-1$
		        	   
		        	   // Verify that all fields were filled.
		        	   if(!(name.length() == 0 || phone.length() == 0 || email.length() == 0))
		        	   {
		        		   if(!AppUtils.checkPhone(phone))
		        		   {
		        			   AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "phone_num_err_msg"))); //$NON-NLS-1$
		        		   }
		        		   else if(!AppUtils.checkEmail(email))
		        		   {
		        			   AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "email_err_msg"))); //$NON-NLS-1$
		        		   }
		        		   else // Update user information.
		        		   {
		        			   // The update itself runs in the service and its result arrives
		        			   // later by local broadcast, so this handler does not know whether
		        			   // it succeeded.
		        			   Intent intent = new Intent(getActivity(), UpdateInfoIntentService.class);
		        			   intent.putExtra(UpdateInfoIntentService.NAME_EXTRA, name);
		        			   intent.putExtra(UpdateInfoIntentService.PHONE_EXTRA, phone);
		        			   intent.putExtra(UpdateInfoIntentService.EMAIL_EXTRA, email);
		        		       getActivity().startService(intent);
		        		       AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "updating_info"))); //$NON-NLS-1$

		        			   // Send the pending message, if one was given.
		        			   if(pendingMessage != null)
		        			   {
			        			   // The message send starts right after the service is started,
			        			   // without waiting for the update result.
			        			   BLUtils.sendMessage(new Handler(), pendingMessage);
		        				   AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "sending_message"))); //$NON-NLS-1$	        				   
		        			   }
		        			   
				        	   // The dialog is dismissed only on this fully valid path.
				        	   dialog.dismiss();
		        		   }
		        	   }
		        	   else
		        	   {
	        			   AppUtils.showToast(getActivity(), getString(AppUtils.getRes("string", "missing_user_info"))); //$NON-NLS-1$
		        	   }
		           }
		        });
		    }
		});
		 
		return dialog;
	}
}
