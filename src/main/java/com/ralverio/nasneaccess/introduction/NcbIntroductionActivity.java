/*
 * Activity that shows a tutorial in a ViewFlipper, with pages 0 to 2, or closes at once, depending
 * on checks made in onResume. Page buttons and the back key slide between pages with 200 ms
 * translate animations. The start button on page 2 increments the stored execute count, opens the
 * next activity chosen in onCreate from the first_boot extra, and finishes. When onResume's
 * shouldSkipDialog check returns false, a device status listener is registered that pops a
 * lost-connection dialog, and onPause removes it under the same condition.
 */
package com.ralverio.nasneaccess.introduction;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ralverio.nasneaccess.BootUpActivity;
import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.RemoteDeviceCache;
import com.ralverio.nasneaccess.common.ui.BaseDialog;
import com.ralverio.nasneaccess.common.ui.DialogFactory;
import com.ralverio.nasneaccess.common.ui.DialogManager;
import com.ralverio.nasneaccess.common.ui.NcbBaseActivity;
import com.ralverio.nasneaccess.common.ui.SoundEffectManager;
import com.ralverio.nasneaccess.common.ui.UiUtility;
import com.ralverio.nasneaccess.preferences.SettingsStore;
import com.draratro.dali.telepathyandroidclientlibrary.TpServiceClient;

/**
 * アプリ起動画面、及び チュートリアル画面.
 * 
 */
public class NcbIntroductionActivity extends NcbBaseActivity
{
    /** ハンドラ */
    private Handler handler = null;

    /** フリッパ */
    private ViewFlipper viewFlipper = null;

    /** 次に実行すべきアクティビティ */
    private Class<?> nextActivity = null;

    /** 初回判定の結果 */
    private boolean showIntro = false;

    /**
     * デバイス状態のリスナー.
     */
    private RemoteDeviceCache.DeviceStatusListener connectionListener = new RemoteDeviceCache.DeviceStatusListener()
    {
        // Only onDeviceLost reacts; the other callbacks are left empty.
        @Override
        public void onDeviceAdded(final String iDeviceId)
        {
            // 何もしない
        }

        @Override
        public void onDeviceLost(final String iDeviceId)
        {
            // The dialog is built and shown in a Runnable posted to the Handler created in
            // onCreate, so it runs on the thread that created that Handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // デバイスがロストしたらポップアップダイアログを出す。
                    BaseDialog dialogdialog = DialogFactory.createButtonDialog(
                            NcbIntroductionActivity.this,
                            1,
                            R.string.dlg_lost_connect,
                            new DialogFactory.ButtonInfo(
                                    R.string.dlg_btn_close, 0, false,
                                    new BaseDialog.DismissListener()
                                    {
                                        @Override
                                        public void onDismiss(final BaseDialog dialog)
                                        {
                                            // Closing the dialog only tells DialogManager that
                                            // this activity's dialog has stopped; the activity
                                            // stays open.
                                            DialogManager.getInstance().onStop(
                                                    NcbIntroductionActivity.this);
                                        }
                                    }));

                    // ダイアログを表示
                    DialogManager.getInstance().tryShow(dialogdialog,
                            NcbIntroductionActivity.this);
                }
            });
        }

        @Override
        public void onDeviceChanged(final String iDeviceId)
        {
            // 何もしない
        }

        @Override
        public void onDeviceUpdated(final String changedDeviceList)
        {
            // 何もしない
        }

        @Override
        public void onDisconnected()
        {
            // 何もしない
        }

    };

    /**
     * 画面サイズに合わせてレイアウトを更新する (大画面レイアウト時のみ適用)
     */
    private void updateScreenSize()
    {

        // 大画面レイアウト時のみ適用
        if (getResources().getBoolean(R.bool.nasneaccess_large_layout))
        {
            // Left and right weights come from integer resources and are applied to the left and
            // right areas of each of the three pages.
            int leftWeight = getResources().getInteger(R.integer.common_screenscale_left);
            int rightWeight = getResources().getInteger(R.integer.common_screenscale_right);

            View v0;
            // Each area is null-checked because a layout may lack it. The cast requires the area's
            // parent to be a LinearLayout.
            v0 = findViewById(R.id.cont1_left_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = leftWeight;
            }

            v0 = findViewById(R.id.cont1_right_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = rightWeight;
            }

            v0 = findViewById(R.id.cont2_left_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = leftWeight;
            }

            v0 = findViewById(R.id.cont2_right_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = rightWeight;
            }

            v0 = findViewById(R.id.cont3_left_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = leftWeight;
            }

            v0 = findViewById(R.id.cont3_right_area);
            if (v0 != null)
            {
                ((LinearLayout.LayoutParams) v0.getLayoutParams()).weight = rightWeight;
            }

            v0 = findViewById(R.id.cont1_left_client_area);
            View v1 = findViewById(R.id.cont2_left_client_area);
            View v2 = findViewById(R.id.cont3_left_client_area);

            // Backgrounds change only when all three left client areas exist.
            if (v0 != null && v1 != null && v2 != null)
            {
                // A width less than the height picks lefttop; an equal or greater width picks
                // leftmiddle. For example, 1080x1920 gives lefttop.
                if (UiUtility.getWindowWidth() < UiUtility.getWindowHeight())
                {
                    v0.setBackgroundResource(R.drawable.com_client_lefttop);
                    v1.setBackgroundResource(R.drawable.com_client_lefttop);
                    v2.setBackgroundResource(R.drawable.com_client_lefttop);
                }
                else
                {
                    v0.setBackgroundResource(R.drawable.com_client_leftmiddle);
                    v1.setBackgroundResource(R.drawable.com_client_leftmiddle);
                    v2.setBackgroundResource(R.drawable.com_client_leftmiddle);
                }
            }
        }
    }

    /**
     * 次のページへスライドする.
     */
    private void onPlaybackStopped()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Forward slide: on a 1080 px wide display, the current page moves from x 0 to -1080 while
        // the next enters from 1080 to 0, both over 200 ms.
        TranslateAnimation outAnimation = new TranslateAnimation(0, -dm.widthPixels, 0, 0);
        outAnimation.setDuration(200);

        TranslateAnimation inAnimation;
        inAnimation = new TranslateAnimation(dm.widthPixels, 0, 0, 0);
        inAnimation.setDuration(200);
        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
        viewFlipper.showNext();
    }

    /**
     * 前のページに戻る.
     */
    private void slideToPrevious()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        TranslateAnimation outAnimation;
        outAnimation = new TranslateAnimation(0, dm.widthPixels, 0, 0);
        outAnimation.setDuration(200);

        TranslateAnimation inAnimation;
        // This mirrors onPlaybackStopped: the incoming page enters from the left and the outgoing
        // one leaves to the right.
        inAnimation = new TranslateAnimation(-dm.widthPixels, 0, 0, 0);
        inAnimation.setDuration(200);
        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
        viewFlipper.showPrevious();
    }

    /**
     * リスナー登録.
     */
    private void setupClickListeners()
    {
        // リスナー設定
        ImageView image;
        image = (ImageView) findViewById(R.id.cont1_skip_button);
        if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Each button acts only while its own page is the displayed child, so it
                    // cannot move the flipper from another page.
                    if (viewFlipper.getDisplayedChild() == 0)
                    {
                    	// Sound 0 goes with forward moves and sound 1 with backward moves
                    	// throughout this activity.
                    	SoundEffectManager.getInstance().play(0);
                    	onPlaybackStopped();
                    }

                }
            });
        }

        image = (ImageView) findViewById(R.id.cont2_back_button);
        if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (viewFlipper.getDisplayedChild() == 1)
                    {
                    	SoundEffectManager.getInstance().play(1);
                    	slideToPrevious();
                    }

                }
            });
        }

        image = (ImageView) findViewById(R.id.cont2_next_button);
        if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (viewFlipper.getDisplayedChild() == 1)
                    {
                    	SoundEffectManager.getInstance().play(0);
                    	onPlaybackStopped();
                    }
                }
            });
        }

        image = (ImageView) findViewById(R.id.cont3_back_button);
        if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (viewFlipper.getDisplayedChild() == 2)
                    {
                    	SoundEffectManager.getInstance().play(1);
                    	slideToPrevious();
                    }

                }
            });
        }

        image = (ImageView) findViewById(R.id.cont3_start_button);
        if (image != null)
        {
            image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    if (viewFlipper.getDisplayedChild() == 2)
                    {
                    	SoundEffectManager.getInstance().play(0);
                        // The counter is incremented before leaving. onResume treats a stored
                        // count of 0 as the first run and shows the install dialog.
                        int execCount = SettingsStore.getInstance().getInt(
                                "ApplicationExecuteCount", 0);
                        SettingsStore.getInstance().putInt(
                                "ApplicationExecuteCount", (execCount + 1));
                        // nextActivity is null when first_boot was false, and in that case the
                        // activity just finishes.
                        if (nextActivity != null)
                        {
                            // 次画面を実行
                            Intent intent = new Intent(NcbIntroductionActivity.this, nextActivity);
                            startActivity(intent);

                        }

                        // 完了
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        boolean handle;
        // Only the back key's down event is handled here; up events and other keys go to the base
        // dispatch.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
        {
            SoundEffectManager.getInstance().play(1);
            // Back steps one page back until page 0 is showing, where it finishes the activity
            // instead.
            if (viewFlipper.getDisplayedChild() != 0)
            {
                slideToPrevious();
            }
            else
            {
                finish();
            }

            // This returns false without calling super, so the base class never sees this back-key
            // down event.
            handle = false;
        }
        else
        {
            handle = super.dispatchKeyEvent(event);
        }

        return handle;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Weights and backgrounds are reapplied after a rotation or other configuration change,
        // because the orientation test in updateScreenSize may now give a different result.
        updateScreenSize();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // telepathyClient is assigned before super.onCreate, so it is already set while the base
        // class's onCreate runs.
        telepathyClient = new TpServiceClient(this);

        super.onCreate(savedInstanceState);
        // キーボードを出さないようにする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The content view must be set before the findViewById calls below and in
        // setupClickListeners.
        setContentView(R.layout.act_introduction);

        // The Handler is created here, before onResume can register the device listener that posts
        // to it.
        handler = new Handler();

        Intent data = getIntent();
        if (data != null)
        {
            // 初回起動かの判断と、次の画面を保存
            boolean isFirstBoot = data.getBooleanExtra("first_boot", true);
            if (isFirstBoot)
            {
                nextActivity = BootUpActivity.class;
            }
            else
            {
                nextActivity = null;
            }
        }

        // フリッパー
        viewFlipper = (ViewFlipper) findViewById(R.id.common_viewflipper);

        setupClickListeners();
    }

    @Override
    protected void onPause()
    {
        // リスナー解除
        if (showIntro == false)
        {
            // The listener is removed only when onResume added it, that is, when showIntro was
            // false, so each add is paired with a remove.
            RemoteDeviceCache.removeStatusListener(connectionListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Layout weights and backgrounds are set on every resume, not only on creation.
        updateScreenSize();

        // 初回判断
        showIntro = shouldSkipDialog(false);
        if (showIntro)
        {
            // 初回起動チェック
            int count = SettingsStore.getInstance().getInt("ApplicationExecuteCount", 0);
            // A count of 0 shows a confirmation dialog and keeps the activity open.
            if (count == 0)
            {
                // resetPending runs here and in the else branch below, but not on the path that
                // finishes at once.
                resetPending();
                
                BaseDialog dialogdialog = DialogFactory.createConfirmDialog(this,
                        R.string.introduction_msg_install_fin, new DialogFactory.ButtonInfo(
                                R.string.dlg_btn_database_gohome, -1, false, new BaseDialog.DismissListener()
                                {
                                    @Override
                                    public void onDismiss(final BaseDialog dialog)
                                    {
                                        DialogManager.getInstance().onStop(NcbIntroductionActivity.this);
                                        // The button with value -1 closes the dialog and calls
                                        // finishApp(false).
                                        NcbIntroductionActivity.this.finishApp(false);
                                    }
                                }), new DialogFactory.ButtonInfo(
                                R.string.dlg_btn_bootup_gobootup, 1, true, new BaseDialog.DismissListener()
                                {
                                    @Override
                                    public void onDismiss(final BaseDialog dialog)
                                    {
                                        // The button with value 1 only closes the dialog, leaving
                                        // the tutorial on screen.
                                        DialogManager.getInstance().onStop(NcbIntroductionActivity.this);
                                    }
                                }));

                // ダイアログ表示
                DialogManager.getInstance().tryShow(dialogdialog, this);

            }
            else
            {
                // With a nonzero count, the activity closes without showing the tutorial.
                finish();
            }
        }
        else
        {
            // Pendingを解除し、ステータスリスナーを追加
            resetPending();
            // The listener is registered on each resume and removed in onPause, so the
            // lost-connection dialog is requested only between those two callbacks.
            RemoteDeviceCache.addStatusListener(connectionListener);
        }
    }
    
}
