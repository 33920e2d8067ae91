/*
 * Gates the app start behind two steps that may each wait for the user. The first is the EULA
 * agreement, kept in SettingsStore so it is asked only once. The second is the runtime permissions
 * that PermissionHelper finds missing. Both paths meet in startNext, which stores the pending
 * action taken from the launch intent, starts the next screen and closes this one. Choosing cancel
 * or settings in a permission dialog closes the activity instead, so the app is not entered
 * without the permissions.
 */
package com.ralverio.nasneaccess;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.nasneaccess.common.PermissionHelper;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.introduction.NcbIntroductionActivity;
import com.ralverio.nasneaccess.main.NcbMainActivity;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

import java.util.ArrayList;

/**
 * The launcher, and the target of the widget and notification links. It passes the EULA and the
 * runtime permissions, then opens the introduction on the first run (ApplicationExecuteCount 0)
 * or the main screen otherwise, and finishes. The BOOT_MODE extra becomes the pending action that
 * the main screen (or the introduction) reads.
 */
public class BootUpActivity extends NcbBaseActivity
{
	private Handler handler = null;
	private BaseDialog eulaDialog = null;
	private PermissionHelper permissionRequester = null;
	/**
	 * Answers from the denied-permission dialog. Settings and cancel both end the launch. Retry
	 * asks again and moves on once nothing is missing.
	 */
	private PermissionHelper.PermissionActionCallback permissionCallback = new PermissionHelper.PermissionActionCallback() {
		@Override
		public void onOpenSettings() {
			finish();
		}

		@Override
		public void onRetry() {
			// A true result means a new request is in flight, whose answer returns to
			// onRequestPermissionsResult.
			if (!permissionRequester.requestMissing()) {
				startNext();
			}
		}

		@Override
		public void onCancel() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// NcbBaseActivity binds the client in its onCreate, so it is set first.
		telepathyClient = new TpServiceClient(this);
		super.onCreate(savedInstanceState);

		handler = new Handler();
		permissionRequester = new PermissionHelper(this);

		// Without the agreement nothing else runs until the agree button is pressed.
		if (SettingsStore.getInstance().getBoolean("SettingEulaAgreed", false)) {
			requestPermissions();
		} else {
			showEula();
		}
	}

	@Override
	protected void onDestroy() {
		// Closing a still-open dialog keeps its window from outliving the activity.
		if (eulaDialog != null && eulaDialog.isShowing()) {
			eulaDialog.dismiss();
		}
		super.onDestroy();
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 is handled; results for any other code are ignored.
		if (requestCode == 1) {
			// An empty result comes from an interrupted request, which is asked for again.
			if (permissions.length == 0) {
				permissionCallback.onRetry();
			} else {
				ArrayList<String> grantedList = new ArrayList<String>();
				ArrayList<String> deniedList = new ArrayList<String>();
				permissionRequester.splitResults(permissions, grantResults, grantedList, deniedList);

				// Every permission must be granted to go on. Otherwise only the denied ones are
				// passed to the dialog, whose choice comes back through permissionCallback.
				if (grantedList.size() == permissions.length) {
					startNext();
				} else {
					permissionRequester.requestWithDialog(deniedList, handler, permissionCallback);
				}
			}
		}
	}

	private void showEula() {
		eulaDialog = DialogFactory.createCodedDialog(this,
				R.string.str_nasneaccess_eula_title,
				R.string.str_nasneaccess_eula_assetpath,
				new DialogFactory.ButtonInfo(R.string.str_nasneaccess_eula_guide_agree_button, 0, false,
						new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								// The agreement is stored before the permission step, so a later
								// launch skips the EULA even if this one ends at a permission
								// dialog.
								eulaDialog.dismiss();
								SettingsStore.getInstance().putBoolean("SettingEulaAgreed", true);
								requestPermissions();
							}
						}));
		eulaDialog.show();
	}

	/**
	 * requestMissing returning true means a request is in flight; the answer comes to
	 * onRequestPermissionsResult.
	 */
	private void requestPermissions() {
		if (!permissionRequester.requestMissing()) {
			startNext();
		}
	}

	private void startNext() {
		// The pending action is set before the next activity starts, so that activity can read it
		// when it opens.
		applyBootMode(getIntent());

		Intent intent;
		if (SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0) == 0) {
			// The introduction's start button raises the count and comes back here.
			intent = new Intent(this, NcbIntroductionActivity.class);
			intent.putExtra("first_boot", true);
		} else {
			// The widget service is started only on runs after the first; a first run goes to the
			// introduction without it.
			startWidgetService();
			intent = new Intent(this, NcbMainActivity.class);
		}
		startActivity(intent);
		// Finishing removes this activity from the back stack, so going back never returns to it.
		finish();
	}

	/**
	 * DeepLink carries "deviceId:path" as data; MusicPlayer carries MusicSortType, -1 for the
	 * folder tab. No BOOT_MODE leaves the pending action as it is.
	 */
	private void applyBootMode(Intent intent) {
		// A missing intent or extra is handled the same way, leaving the pending action untouched.
		String mode = (intent != null) ? intent.getStringExtra("BOOT_MODE") : null;
		if (mode == null) {
			return;
		}

		if (mode.equals("DeepLink")) {
			Uri uri = intent.getData();
			if (uri != null) {
				setPendingUri(uri);
			}
		} else if (mode.equals("FolderView")) {
			// FolderView only runs initSingletons and sets no pending value here.
			initSingletons();
		} else if (mode.equals("MusicPlayer")) {
			// When the extra is absent, sort type 0 is used.
			setPendingIndex(intent.getIntExtra("MusicSortType", 0));
		} else if (mode.equals("UploadSetting")) {
			setPendingTypeFour();
		}
	}
}
