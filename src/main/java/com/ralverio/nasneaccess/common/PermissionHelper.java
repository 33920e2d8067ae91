/*
 * Checks and requests two runtime permissions, phone state and external storage writing, for a
 * context that must be an Activity for the rationale check and the request. requestMissing() asks
 * the system for any missing ones. splitResults() sorts the returned results into granted and
 * ungranted lists. requestWithDialog() then shows, through the given Handler and DialogManager,
 * either a retry/cancel rationale dialog or an OK dialog that opens the app's settings, reporting
 * the choice through PermissionActionCallback.
 */
package com.ralverio.nasneaccess.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper
{
	private Context context;
	/**
	 * Each entry needs a case in getMissingPermissions; an entry without one is never reported
	 * missing.
	 */
	private final String[] permissions = new String[] {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public PermissionHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Opens this app's details page in system settings, where the user can grant permissions by
	 * hand.
	 */
	private void openAppSettings(Context context)
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	/**
	 * Posted to the handler so the dialog is built on that handler's thread. Any shown dialog is
	 * stopped first, and again when either button dismisses.
	 */
	private void showRationaleDialog(final Handler handler, final int messageRes,
			final PermissionActionCallback callback)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().onStop(context);
				BaseDialog dialog = DialogFactory.createConfirmDialog(context, messageRes,
						new DialogFactory.ButtonInfo(R.string.common_button_retry, 0,
								false, new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);

								if (callback != null)
									callback.onRetry();
							}
						}),
						new DialogFactory.ButtonInfo(R.string.common_button_cancel, 0,
								false, new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);

								if (callback != null)
									callback.onCancel();
							}
						}));
				DialogManager.getInstance().tryShow(dialog, context);
			}
		});
	}

	/**
	 * True when at least one permission wants a rationale. It is false below M and for an empty
	 * list.
	 */
	private boolean shouldShowRationale(List<String> permissions)
	{
		boolean shouldShow = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			for (int i = 0; i < permissions.size(); i++)
			{
				String per = permissions.get(i);
				boolean show = ((Activity)context).shouldShowRequestPermissionRationale(per);
				shouldShow = show ? true : shouldShow;
			}
		}

		return shouldShow;
	}

	private void showDeniedDialog(final Handler handler, final int messageRes,
			final PermissionActionCallback callback)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				DialogManager.getInstance().onStop(context);
				BaseDialog dialog = DialogFactory.createOptionDialog(context, messageRes,
						new DialogFactory.ButtonInfo(R.string.common_button_ok, 0,
								false, new BaseDialog.DismissListener() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								DialogManager.getInstance().onStop(context);
								openAppSettings(context);

								if (callback != null)
									callback.onOpenSettings();
							}
						}));
				DialogManager.getInstance().tryShow(dialog, context);
			}
		});
	}

	/**
	 * When no rationale is wanted, typically after "don't ask again", the settings dialog is
	 * shown. An empty list also leads there.
	 */
	public void requestWithDialog(List<String> ungranted,// RequestPermissionのうち許可がなかったもの
			final Handler handler, final PermissionActionCallback callback)
	{
		if (shouldShowRationale(ungranted))
		{
			showRationaleDialog(handler, R.string.msg_permission_rationale, callback);
		}
		else
		{
			showDeniedDialog(handler, R.string.msg_permission_denied, callback);
		}
	}

	/**
	 * permissions and grantResults are read in parallel. An empty grantResults, as after an
	 * interrupted request, puts every permission in ungranted. Example: ["A","B"] with [GRANTED,
	 * DENIED] gives granted [A] and ungranted [B].
	 */
	public void splitResults(String[] permissions, int[] grantResults,
			List<String> granted, List<String> ungranted)
	{
		int i = 0;
		for (String per : permissions)
		{
			if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				granted.add(per);
			}
			else
			{
				ungranted.add(per);
			}
			i++;
		}
	}

	// 権限が欠けているかチェックし、requestPermissionsを行う。欠けている場合はtrueを返す
	public boolean requestMissing()
	{
		boolean request = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> missing = getMissingPermissions();

			if(missing != null && !missing.isEmpty())
			{
				((Activity)context).requestPermissions(missing.toArray(new String[missing.size()]),
						1);
			}

			if (missing != null && !missing.isEmpty())
			{
				request = true;
			}
		}

		return request;
	}

	/**
	 * Storage is checked from M and phone state only from O; below those levels each counts as
	 * granted. On API 24 with storage denied, the result is [WRITE_EXTERNAL_STORAGE] only.
	 */
	public List<String> getMissingPermissions()
	{
		List<String> missing = new ArrayList<String>();

		// パーミッションチェック
		for (String each : permissions)
		{
			switch (each)
			{
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if (context.checkSelfPermission(each) != PackageManager.PERMISSION_GRANTED)
							missing.add(each);
					}
					break;
				case Manifest.permission.READ_PHONE_STATE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						if (context.checkSelfPermission(each) != PackageManager.PERMISSION_GRANTED)
							missing.add(each);
					}
					break;
			}
		}

		return missing;
	}

	/**
	 * onOpenSettings is called after the settings screen has been started.
	 */
	public interface PermissionActionCallback
	{
		void onRetry();
		void onCancel();
		void onOpenSettings();
	}

	public interface PermissionResultCallback
	{
		void onPermissionsGranted();
		void onPermissionsError(Throwable cause);
	}
}
