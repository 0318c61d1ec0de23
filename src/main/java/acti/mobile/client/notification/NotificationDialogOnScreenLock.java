/*
 * Shows a NotificationDialog in a full-screen black activity that can appear over the lock screen
 * and turn the screen on, and finishes when that dialog is dismissed. The dialog's current item is
 * kept in the activity's intent under "currentItem": it is saved in onStop and restored in
 * onResume, but only while the screen is on. A new intent that arrives while the screen is off
 * replaces the dialog with a fresh one.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.tool.view.NotificationDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

public class NotificationDialogOnScreenLock extends Activity implements DialogInterface.OnDismissListener{

	
	private NotificationDialog notifiDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().hide();
		
		overridePendingTransition(R.anim.notification_animation, R.anim.notification_animation);  
		getWindow().setWindowAnimations(R.anim.notification_animation);  
		
		getWindow().getDecorView().setBackgroundColor(Color.BLACK); 
		
		notifiDialog = new NotificationDialog(this, true);
		notifiDialog.show(this);
 
		// Added after the dialog is shown, so the window can appear above the keyguard and wake
		// the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume(); 

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);  
		
		// Restores only when the screen is on; a missing extra restores item 0.
		if(powerManager.isScreenOn()) {
			int currentItem = getIntent().getIntExtra("currentItem", 0); 
			notifiDialog.setCurrentItem(currentItem); 
		}
	}

	@Override
	protected void onStop() {
		super.onStop(); 

		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);  
		
		if(powerManager.isScreenOn()) { 
			// Stored in the activity's own intent so the next onResume reads it back.
			getIntent().putExtra("currentItem", notifiDialog.getCurrentItem());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		// Replaces the intent so that later getIntent calls see the new extras.
		this.setIntent(intent);
		
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);  
		
		// With the screen off, the old dialog is detached and dismissed, its item is written into
		// the new intent, and a new dialog is built. In both cases a dialog is then shown.
		if(powerManager.isScreenOn() == false) { 
			notifiDialog.setListenerNull();
			notifiDialog.Dissmiss(); 
			getIntent().putExtra("currentItem", notifiDialog.getCurrentItem());
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			notifiDialog = new NotificationDialog(this, true); 
		}
		notifiDialog.show(this);
	}
	
	@Override
	protected void onDestroy() {
		// The listener is cleared before dismissing.
		notifiDialog.setListenerNull();
		notifiDialog.Dissmiss();
		super.onDestroy();
	}
 
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Called through the dialog, since show(this) receives this activity as an
		// OnDismissListener.
		finish();
	} 
}
