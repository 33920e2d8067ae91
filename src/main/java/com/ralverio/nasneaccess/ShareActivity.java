/*
 * Receives files shared from other apps and hands their local paths to LaunchActivity. On first
 * use it shows an EULA dialog and stores agreement in SettingsStore. Once agreed, it asks
 * PermissionHelper for any missing permissions, then resolves the share intent's content or file
 * URIs to existing absolute paths in filePaths. A failure, or a true result from
 * LaunchActivity.updateScreenSize, opens errorDialog, which finishes the activity when dismissed.
 * Otherwise startLaunchActivity forwards the list and finishes, and later steps check errorDialog
 * for null to decide whether to launch.
 */
package com.ralverio.nasneaccess;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.common.PermissionHelper;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.NcbWindowRectActivity;
import com.ralverio.nasneaccess.preferences.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends NcbWindowRectActivity
{
	private Context context=null;
	private ArrayList<String> filePaths=new ArrayList<String>();
	private BaseDialog errorDialog=null;
	private BaseDialog eulaDialog=null;
	private Handler handler = null;
	private PermissionHelper permissionRequester = null;
	/**
	 * Finishes the share on cancel or when the user is sent to settings; retry asks again for
	 * whatever is still missing.
	 */
	private PermissionHelper.PermissionActionCallback permissionCallback = new PermissionHelper.PermissionActionCallback() {
		@Override
		public void onOpenSettings() {
			finish();
		}

		@Override
		public void onRetry() {
			if( permissionRequester != null ){
				permissionRequester.requestMissing();
			}
		}

		@Override
		public void onCancel() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		context=this;

		handler = new Handler();
		permissionRequester = new PermissionHelper(this);

		// Without prior agreement the EULA dialog runs first, and the rest of the flow continues
		// from its agree button.
		boolean eulaAgreed=SettingsStore.getInstance().getBoolean("SettingEulaAgreed", false);

		if( eulaAgreed ){
			if( permissionRequester != null ){
				// The intent is parsed here only when requestMissing returns false; the launch
				// itself is left to onResume, which runs after onCreate.
				if( !permissionRequester.requestMissing() ){
					updateScreenSize();
				}
			}
		}
		else{
			initSingletons();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean eulaAgreed=SettingsStore.getInstance().getBoolean("SettingEulaAgreed", false);

		if( eulaAgreed ){
			// filePaths is non-empty only after a successful parse, so nothing happens here while
			// the EULA, permission or error stages are pending. A false check launches; in the
			// true case updateScreenSize has already shown the size-over dialog.
			if( !filePaths.isEmpty() ){
				boolean result=LaunchActivity.updateScreenSize();

				if( !result ){
					startLaunchActivity();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialogs from outliving the activity's window.
		if( errorDialog!=null && errorDialog.isShowing() ){
			errorDialog.dismiss();
		}

		if( eulaDialog!=null && eulaDialog.isShowing() ){
			eulaDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen while the EULA is showing abandons the share instead of keeping the
		// dialog across pauses.
		if( eulaDialog!=null && eulaDialog.isShowing() ){
			eulaDialog.dismiss();
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Forwards the new configuration only to the dialogs that are currently visible.
		if( errorDialog!=null && errorDialog.isShowing() ){
			errorDialog.onConfigChanged(newConfig);
		}

		if( eulaDialog!=null && eulaDialog.isShowing() ){
			eulaDialog.onConfigChanged(newConfig);
		}
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if( permissionRequester != null ){
					// An empty result array means the request was interrupted, so the missing
					// permissions are simply requested again.
					if( permissions.length == 0 ){
						permissionRequester.requestMissing();
					}
					else{
						ArrayList<String> grantedList = new ArrayList();
						ArrayList<String> deniedList = new ArrayList();
						permissionRequester.splitResults( permissions, grantResults, grantedList, deniedList );

						// Every requested permission must be granted. For example, 2 asked and 1
						// granted goes to the denied-permission dialog with that one name.
						if( grantedList.size() == permissions.length ) {
							updateScreenSize();
							// A null errorDialog means updateScreenSize showed no error, so the
							// share proceeds.
							if( errorDialog==null ){
								startLaunchActivity();
							}
						}
						else{
							permissionRequester.requestWithDialog( deniedList, handler, permissionCallback );
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@SuppressWarnings("deprecation")
	private String getPathFromUri(Uri uri){
		String path="";
		ContentResolver resolver=null;
		Cursor cursor=null;

		try{
			if( uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ){
				try{
					resolver=getContentResolver();
					cursor=resolver.query(uri, null, null, null, null);

					if( cursor!=null ){
						cursor.moveToFirst();
						path=cursor.getString(cursor.getColumnIndex( MediaStore.MediaColumns.DATA ));
					}
				}
				catch( CursorIndexOutOfBoundsException e ){
					Logger.logException(e);
				}
				catch( IllegalStateException e ){
					Logger.logException(e);
				}
				catch(Exception e){
					Logger.logException(e);
				}
				finally{
					// The cursor is closed on every path, including after a caught failure.
					if( cursor!=null ){
						cursor.close();
					}
				}
			}
			else if( uri.getScheme().equals(ContentResolver.SCHEME_FILE) ){
				path=uri.getPath();
			}
		}
		catch(Exception e){
			Logger.logException(e);
		}

		return path;
	}

	private void updateScreenSize(){
		// Parses the share intent into filePaths and shows an error dialog when nothing usable is
		// found or when LaunchActivity.updateScreenSize returns true.
		Intent intent=null;
		String action=null;
		Uri uri=null;

		intent=getIntent();

		action=intent.getAction();
		if(action==null ){
			showMessageDialog(R.string.str_nagbu_share_filetype_error);
		}
		else{
			if( action.equals(Intent.ACTION_SEND) ){
				uri=(Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM );
				if( uri!=null ){
					// A single share replaces any earlier list.
					filePaths.clear();

					String path=getPathFromUri(uri);

					if( path!=null && !path.isEmpty() ){
						File file=new File(path);

						// The do-while(false) lets each check leave with break, so the path is
						// added only when the file exists and is absolute.
						do{
							if( !file.exists() ){
								break;
							}
							if( !file.isAbsolute() ){
								break;
							}

							filePaths.add(path);
						}
						while( false );
					}
				}
			}
			else if( action.equals(Intent.ACTION_SEND_MULTIPLE) ){
				if (intent.hasExtra(Intent.EXTRA_STREAM) ){
					List<Uri> list = intent.getExtras().getParcelableArrayList(
							Intent.EXTRA_STREAM);
					if (list != null) {
						for (Uri item : list) {
							String path=getPathFromUri(item);

							// Files that do not exist are skipped, but one URI that resolves to no
							// path empties the whole list. For example, three items with the
							// second unresolvable yield the file-type error.
							if( path!=null && !path.isEmpty() ){
								File file=new File(path);

								do{
									if( !file.exists() ){
										break;
									}
									if( !file.isAbsolute() ){
										break;
									}

									filePaths.add(path);
								}
								while( false );
							}
							else{
								filePaths.clear();
								break;
							}
						}
					}
				}
			}

			// An empty list ends in the file-type error dialog, the same as a missing action.
			if( filePaths.isEmpty() ){
				showMessageDialog(R.string.str_nagbu_share_filetype_error);
			}
			else{
				boolean result=LaunchActivity.updateScreenSize();
				if( result ){
					showMessageDialog(R.string.str_nagbu_share_size_over);
				}
			}
		}
	}

	private void showMessageDialog(int msgResId){
		// Stores the dialog in errorDialog, whose non-null value later blocks startLaunchActivity;
		// its OK button dismisses it and finishes the activity.
		errorDialog=DialogFactory.createOptionDialog(
				context,
				msgResId,
				new DialogFactory.ButtonInfo(
						R.string.str_nagbu_dialog_ok,
						0,
						false,
						new BaseDialog.DismissListener(){
							@Override
							public void onDismiss(BaseDialog dialog){
								errorDialog.dismiss();

								finish();
							}
						}
				)
		);

		errorDialog.show();
	}

	private void initSingletons(){
		int titleId = R.string.str_nasneaccess_eula_title;
		int messageId = R.string.str_nasneaccess_eula_assetpath;

		// Agreeing saves the flag so later shares skip this dialog, then follows the same
		// permission check, parse and launch order as a full permission grant.
		eulaDialog=DialogFactory.createCodedDialog(this,
				titleId,
				messageId,
				new DialogFactory.ButtonInfo(R.string.str_nasneaccess_eula_guide_agree_button, 0, false,
						new BaseDialog.DismissListener(){
							@Override
							public void onDismiss(BaseDialog dialog) {
								eulaDialog.dismiss();

								SettingsStore.getInstance().putBoolean("SettingEulaAgreed", true);

								if( permissionRequester != null ) {
									if (!permissionRequester.requestMissing()) {
										updateScreenSize();
										if( errorDialog==null ){
											startLaunchActivity();
										}
									}
								}
							}
						}
				)
		);
		eulaDialog.show();
	}

	private void startLaunchActivity(){
		Intent intent = new Intent(context, LaunchActivity.class);

		// NEW_TASK plus finish hands control to LaunchActivity and removes this activity; the
		// ArrayList of paths travels as the AppShareFilePathLists extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("AppShareFilePathLists", filePaths);

		startActivity(intent);

		finish();
	}
}
