/*
 * Builds Android intents and starts other activities for the app's screens: speech input, a folder
 * picker, plain and typed URI viewing, remote files opened through a proxy URI, shares aimed at
 * one package, app store pages and another package's launcher activity. One shared instance comes
 * from getInstance, and it keeps no state between calls, so the methods can be called in any
 * order. Methods that return an int use 0 when the launch went ahead and 1 when no activity could
 * take the intent. The proxy-opening methods also return 3, 4 or 5 for library errors. Many
 * methods cast the given Context to Activity, so callers must pass an Activity there.
 */
package com.ralverio.nasneaccess.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.content.FileRecord;
import com.ralverio.nasneaccess.folder.NcbFolderSelectActivity;
import com.draratro.dali.telepathyandroidclientlibrary.TelepathyUriProvider;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;

import java.util.ArrayList;
import java.util.List;

public class ActionDispatcher
{
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ActionDispatcher instance = null;

    /**
     * Synchronized so that two threads making the first call at once still end up sharing a single
     * instance.
     */
    public static synchronized ActionDispatcher getInstance()
    {
        if(null == instance) {
            instance = new ActionDispatcher();
        }
        return instance;
    }

    private ActionDispatcher()
    {
        // nothing to do.
    }


    // ------------------------------------------------------------
    // 音声入力起動.
    // ------------------------------------------------------------
    public int startVoiceInput(final Context context)
    {
        // 0 means the recognizer was started, and 1 means no activity handles
        // ACTION_RECOGNIZE_SPEECH.
        int exit_code = 0;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.search_prompt));

        // The recognition result comes back to the calling activity's onActivityResult with
        // request code 1. Only ActivityNotFoundException is caught, so a non-Activity context
        // fails at the cast instead.
        try {
            ((android.app.Activity)context).startActivityForResult(intent, 1);

        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }


    // ------------------------------------------------------------
    // Folder Select
    // ------------------------------------------------------------
    public int openFolderSelect(final Context activity, final int titleKey, final int descriptionKey, final int targetDeviceKey, final String initDeviceId, final String initPath)
    {
        // Same as the list variant, with a null cannot-select list.
        return openFolderSelectWithList(activity, titleKey, descriptionKey, targetDeviceKey, null, initDeviceId, initPath);
    }

    public int openFolderSelectWithList(final Context activity, final int titleKey, final int descriptionKey, final int targetDeviceKey, final ArrayList<StringPair> cannotList, final String initDeviceId, final String initPath)
    {
        int exit_code = 0;
        // An explicit intent for the in-app folder picker. Its settings travel as extras under
        // fixed string keys, which the picker activity must read under the same names.
        Intent intent = new Intent(activity, NcbFolderSelectActivity.class);

        // フォルダ選択画面に必要な情報を準備
        intent.putExtra("SelectFolderHeaderTitleKey", titleKey);
        intent.putExtra("SelectFolderDetailKey", descriptionKey);
        intent.putExtra("SelectFolderTargetDeviceKey", targetDeviceKey);
        // cannotList may be null, as passed by openFolderSelect.
        intent.putExtra("SelectFolderCannotSelectedListKey", cannotList);

        intent.putExtra("SelectFolderInitialDisplayDeviceIdKey", initDeviceId);
        intent.putExtra("SelectFolderInitialDisplayPathKey", initPath);


        // The chosen folder comes back to the caller's onActivityResult with request code 2. The
        // context must be an Activity.
        try {
            ((Activity) activity).startActivityForResult(intent, 2);
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }


    // ------------------------------------------------------------
    // Uri系
    // ------------------------------------------------------------
    public int openUri(final Context activity, final Uri uri)
    {
        int exit_code = 0;
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_TASK together with MULTIPLE_TASK starts the viewer in its own task rather than on
        // top of this app's task.
        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((Activity) activity).startActivity(i);
            // Reached only after startActivity returned without throwing, so the status bar update
            // follows a real launch.
            StatusbarManager.getInstance().setForegroundStartUp();
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }

    public int viewUriWithType(final Context context, final Uri uri, final String contentType)
    {
        int exit_code = 0;

        // This method has no Activity cast and calls Context.startActivity directly. It works from
        // a non-Activity context because FLAG_ACTIVITY_NEW_TASK is set.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The explicit MIME type narrows which apps match. It overrides any type the system
            // would infer from the URI.
            i.setDataAndType(uri, contentType);
            i.putExtra(Intent.ACTION_VIEW, i.getDataString());
            i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        } catch(android.content.ActivityNotFoundException e) {
            Logger.logException(e);
            exit_code = 1;
        } catch(SecurityException e) {
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }

    // content URI を chooser 経由で共有する.
    public int shareStreamChooser(final Context context, final Uri uri, final String contentType, final String chooserTitle)
    {
        int exit_code = 0;

        // 送信.
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_STREAM carries the content URI, and setType decides which share targets the
        // chooser lists.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(contentType);

        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((android.app.Activity)context).startActivityForResult(Intent.createChooser(intent, chooserTitle), 3);
        } catch(android.content.ActivityNotFoundException e) {
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }

    // ------------------------------------------------------------
    // REMOTE系
    // ------------------------------------------------------------
    public int openRemoteDevice(final android.content.Context context, final FileRecord record)
    {
        // The record supplies the remote device id, the file's full path and its MIME type, which
        // are handed on unchanged to openTelepathyUri.
        String device_id = record.getDeviceId();
        String path = record.getFullPath();
        String type = record.getMimeType();

        return this.openTelepathyUri(context, device_id, path, type);
    }

    public int openHttpUrl(final Context activity, String url)
    {
        int exit_code;
        String prefix = "http://";
        Uri uri = Uri.parse(prefix + url);
        exit_code = openUri(activity, uri);
        return exit_code;
    }

    public int openTelepathyUri(final Context context, final String deviceId, final String url, final String type)
    {
        int exit_code = 0;
        Uri uri = null;

        try {

            // Builds a URI that reaches the file on deviceId through the library's proxy. A
            // failure here raises TelepathyException2 before any intent is started.
            uri = TelepathyUriProvider.getInstance().buildProxyUri(deviceId, url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.putExtra(Intent.ACTION_VIEW, i.getDataString());
            i.setDataAndType(uri, type);

            i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any Context works here because FLAG_ACTIVITY_NEW_TASK is set.
            context.startActivity(i);
            StatusbarManager.getInstance().setForegroundStartUp();

        } catch (TelepathyException2 e) {
            Logger.logException(e);
            int tmp_ex = e.getErrorCode();
            // Library error codes map to exit codes: 501 gives 3, 2 gives 4, and any other code
            // gives 5. For example, an exception carrying code 501 makes the method return 3.
            switch (tmp_ex) {
            case 501:
                exit_code = 3;
                break;
            case 2:
                exit_code = 4;
                break;
            default:
                //NG
                exit_code = 5;
                break;
            }
        } catch (android.content.ActivityNotFoundException e) {
            Logger.logException(e);
            // 型を指定せずに再度開く.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(i);
            } catch (android.content.ActivityNotFoundException e2) {
                Logger.logException(e2);
                exit_code = 1;
            }
        }

        return exit_code;
    }

    public int openManual(final Context context)
    {
        int exit_code = 0;
        String prefix = "http://";
        String base = "docs.example/document/jp/nasne/nasneaccess/";
        Uri uri = Uri.parse(prefix + base);

        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((Activity) context).startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }


    // ------------------------------------------------------------
    // Social網への連携
    // ------------------------------------------------------------
    public int shareToTwitter(final android.content.Context context, final android.net.Uri uri, final String contentType)
    {
        final String TWITTER_PACKAGE_NAME = "com.twitter.android";
        // Starts at 1, so a package with no matching send activity returns 1 without trying a
        // launch.
        int result = 1;

        Activity activity = (Activity)context;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        intent.setType(contentType);

        // On a match, bindIntentToPackage turns the intent into an explicit one aimed at that
        // package's activity and replaces its flags. Only then is it started.
        if(true == bindIntentToPackage(context, TWITTER_PACKAGE_NAME, intent)) {
            try {
                activity.startActivity(intent);
                result = 0;

            } catch(android.content.ActivityNotFoundException e) {
                Logger.logException(e);
                result = 1;
            }
        }

        return result;
    }


    public int shareFileToTwitter(final android.content.Context context, final String url)
    {
        int exit_code;

        final String TWITTER_PACKAGE_NAME = "com.twitter.android";

        // The MIME type is derived from the url string alone and decides which of the package's
        // activities can match.
        String contentType = FileSystemUtil.getMimeType(url);
        Intent intent = this.createSendIntent(contentType);

        // The result only shows whether the package has a default-category activity that accepts
        // ACTION_SEND of that type. The bound intent is local and is not started here.
        boolean result = bindIntentToPackage(context, TWITTER_PACKAGE_NAME, intent);
        exit_code = (result == true) ? 0 : 1;

        return exit_code;
    }


    // URL を proxy URI に書き換えて開く.
    public int openTelepathyUriWithUrl(final Context context, final String deviceId, final String url, final String type)
    {
        int exit_code = 0;
        Uri uri = null;

        try {
            Uri orig = Uri.parse(url);
            // Unlike openTelepathyUri, this takes a complete URL and has the library rewrite it
            // into the proxy form. The error-code mapping and the untyped retry below behave the
            // same way.
            uri = TelepathyUriProvider.getInstance().rewriteUriToProxy(deviceId, orig);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.putExtra(Intent.ACTION_VIEW, i.getDataString());
            i.setDataAndType(uri, type);

            i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
            StatusbarManager.getInstance().setForegroundStartUp();

        } catch (TelepathyException2 e) {
            Logger.logException(e);
            int tmp_ex = e.getErrorCode();
            // Same mapping: 501 gives 3, 2 gives 4, and anything else gives 5.
            switch (tmp_ex) {
            case 501:
                exit_code = 3;
                break;
            case 2:
                exit_code = 4;
                break;
            default:
                //NG
                exit_code = 5;
                break;
            }
        } catch (android.content.ActivityNotFoundException e) {
            Logger.logException(e);
            // 型を指定せずに再度開く.
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(i);
            } catch (android.content.ActivityNotFoundException e2) {
                Logger.logException(e2);
                exit_code = 1;
            }
        }

        return exit_code;
    }

    public int shareToFacebook(final android.content.Context context, final android.net.Uri uri, final String contentType)
    {
        final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

        int result = 1;

        Activity activity = (Activity)context;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        intent.setType(contentType);

        if(true == bindIntentToPackage(context, FACEBOOK_PACKAGE_NAME, intent)) {
            try {
                // This uses request code 6, the same code as openFacebookMarket, so the caller's
                // onActivityResult sees both with that code.
                activity.startActivityForResult(intent, 6);
                result = 0;

            } catch(android.content.ActivityNotFoundException e) {
                Logger.logException(e);
                result = 1;
            }
        }

        return result;
    }



    public int shareFileToFacebook(final android.content.Context context, final String url)
    {
        int exit_code;

        final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";

        // As in shareFileToTwitter, the return value reflects only whether the package accepts a
        // send of this MIME type.
        String contentType = FileSystemUtil.getMimeType(url);
        Intent intent = this.createSendIntent(contentType);

        boolean result = bindIntentToPackage(context, FACEBOOK_PACKAGE_NAME, intent);
        exit_code = (result == true) ? 0 : 1;

        return exit_code;
    }


    public boolean isTwitterInstalled(final Context context)
    {
        final String TWITTER_PACKAGE_NAME = "com.twitter.android";
        // The package is probed with a JPEG send intent. The answer is true only if the package is
        // installed and has a default activity that accepts ACTION_SEND of image/jpeg.
        Intent intent = this.createSendIntent("image/jpeg");
        return bindIntentToPackage(context, TWITTER_PACKAGE_NAME, intent);
    }

    public int openTwitterMarket(final Context activity)
    {
        int exit_code = 0;
        String prefix = "market://details?id=";
        String target = "com.twitter.android";
        // The market: scheme is handled by an installed app store, which opens the package's
        // details page.
        Uri uri = Uri.parse(prefix + target);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((Activity) activity).startActivityForResult(i, 5);
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }





    public boolean isFacebookInstalled(final Context context)
    {
        final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
        // This is the same JPEG send probe as isTwitterInstalled, with a different package name.
        Intent intent = this.createSendIntent("image/jpeg");
        return bindIntentToPackage(context, FACEBOOK_PACKAGE_NAME, intent);
    }

    public int openFacebookMarket(final Context activity)
    {
        int exit_code = 0;
        String prefix = "market://details?id=";
        String target = "com.facebook.katana";
        // The details page for the package named in target.
        Uri uri = Uri.parse(prefix + target);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((Activity) activity).startActivityForResult(i, 6);
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }



    // ------------------------------------------------------------
    // TV SideView 起動系
    // ------------------------------------------------------------
    public boolean isTvSideViewInstalled(final Context context)
    {
        final String TVSIDE_VIEW_PACKAGE_NAME = "com.draratro.tvsideview.phone";
        final String PACKAGE_NAME = "com.draratro.tvsideview.phone";

        boolean result = false;
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity, and that case returns false straight away.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(TVSIDE_VIEW_PACKAGE_NAME);
        if(launchIntent == null) {
            return result;
        }

        // This second check confirms that the launch intent resolves to an activity in the same
        // package. It also alters the local launch intent.
        result = bindIntentToPackage(context, PACKAGE_NAME, launchIntent);

        return result;
    }


    public int launchTvSideView(final Context activity)
    {
        final String PACKAGE_NAME = "com.draratro.tvsideview.phone";
        final String TVSIDE_VIEW_PACKAGE_NAME = "com.draratro.tvsideview.phone";

        // Stays 1 on every path where the app is not started.
        int result = 1;

        Activity activity_ = (Activity)activity;
        // This uses the same two-step check as isTvSideViewInstalled, but starts the bound intent
        // when it succeeds.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(TVSIDE_VIEW_PACKAGE_NAME);
        if(launchIntent == null) {
            return result;
        }

        if(true == bindIntentToPackage(activity, PACKAGE_NAME, launchIntent)) {
            try {
                // activity_ is the caller's context cast to Activity, so a non-Activity context
                // fails at the cast above.
                activity_.startActivity(launchIntent);
                result = 0;

            } catch(android.content.ActivityNotFoundException e) {
                Logger.logException(e);
                result = 1;
            }
        }

        return result;
    }





    // ------------------------------------------------------
    //  others.
    // ------------------------------------------------------

    public int openChanToru(final Context activity)
    {
        int exit_code = 0;
        // A fixed web page is opened in whatever app handles https.
        String prefix = "https://tv.so-net.ne.jp/chan-toru/#home";
        Uri uri = Uri.parse(prefix);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            ((Activity) activity).startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            // If no availble to handle. then quit from launching.
            Logger.logException(e);
            exit_code = 1;
        }

        return exit_code;
    }

    // ------------------------------------------------------------
    // Private Utility Methods
    // ------------------------------------------------------------
    // 指定パッケージのアクティビティが見つかれば, intent をそのアクティビティ向けに設定する.
    private boolean bindIntentToPackage(Context context, String packageName, Intent newIntent) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which is the
        // set that startActivity would consider for an implicit intent.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resolveInfos) {
            // Package names are compared exactly and case-sensitively. The loop stops at the first
            // matching activity, so a package with several matching activities is bound to
            // whichever the package manager lists first.
            if (0 == resolveInfo.activityInfo.packageName.compareTo(packageName)) {
                ComponentName componentName = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                // The category is added after the query, so it does not narrow the match that was
                // just made.
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // setFlags replaces the flags the caller set earlier rather than adding to them.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Setting the component makes the caller's intent explicit, so a later
                // startActivity goes straight to this activity.
                newIntent.setComponent(componentName);
                return true;
            }
        }

        return false;
    }

    private Intent createSendIntent(final String contentType) {
        // Only the action and type are set, with no extras. That is enough for resolving share
        // targets, as bindIntentToPackage does.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(contentType);
        return intent;
    }
}
