/*
 * Shown in place of another screen when connectivity is lost, with the title taken from the
 * "NoInternetHeader" extra. Tapping the image closes the screen only if Utils.isOnline reports a
 * connection; otherwise nothing happens and the user can tap again. Back does not close this
 * screen. It asks whether to quit, and "Yes" sends the whole task to the background instead of
 * finishing.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class NoInternetActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.no_internet);
		final TextView title = (TextView) findViewById(R.id.txtCustomLabel);
		title.setText(getIntent().getStringExtra("NoInternetHeader"));
		ImageView imgTryAgain = (ImageView) findViewById(R.id.imgNoInternet);
		imgTryAgain.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (Utils.isOnline(getApplicationContext())){
					finish();
				}
			}
		});
		
		
	}
	@Override
	 public void onBackPressed()
	 {		
		final AlertDialog dlgExit = new AlertDialog.Builder(this).create();
		dlgExit.setMessage("Do you want to quit app?");
		dlgExit.setButton("Yes", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// With true, the task moves back whatever activity is at its root; this activity
				// is not finished.
				moveTaskToBack(true);
			}
		});
		dlgExit.setButton2("No", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dlgExit.dismiss();				
			}		
		});
		dlgExit.show();
	 }
}
