/*
 * Builds the app's dialogs through static methods, and each method returns a dialog that the
 * caller still has to show. Most methods resolve string resources and then hand off to a few
 * builders. A builder creates a BaseDialog or a subclass on a layout, puts the text into its
 * views, inflates a button strip into it and attaches click handlers driven by ButtonInfo values.
 * Most builders call UiUtility.extendRefreshDeadline before creating the dialog, and every click
 * handler here acts only while UiUtility.shouldRefresh returns true. A ButtonInfo button plays its
 * sound when actionCode is not -1 and then passes the dialog to its listener. Many builders also
 * hand one button's listener to the dialog's constructor.
 */
package com.ralverio.nasneaccess.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.nasneaccess.R;
import com.ralverio.nasneaccess.common.ui.BaseDialog.DismissListener;
import com.ralverio.nasneaccess.common.ui.ChoiceListDialog.ChoiceItem;
import com.ralverio.nasneaccess.common.ui.ChoiceListDialog.ChoiceListener;
import com.ralverio.nasneaccess.common.ui.DeviceListDialog.DeviceListListener;
import com.ralverio.nasneaccess.common.ui.ItemListDialog.ItemListListener;
import com.ralverio.nasneaccess.common.ui.ProgressDialog.Callback;

/**
 * A Convenient Class for creating BaseDialogs
 *
 */
public class DialogFactory {

    /**
     * Creates a QuitDialog.
     *
     * @return a dialog. (show() needs to be called upon it afterwards)
     */
    public static QuitDialog createQuitDialog(Context context) {
        // Only the context is passed; any layout or button setup happens inside QuitDialog.
        return new QuitDialog(context);
    }

    /**
     * Creates a list style dialog.
     *
     * @return a dialog. (show() needs to be called upon it afterwards)
     */
    public static ChoiceListDialog createListDialog(Context context, ChoiceItem[] items, ChoiceListener listener) {
        // Items and listener go straight to the ChoiceListDialog constructor with no checks at
        // this level.
        return new ChoiceListDialog(context, items, listener);
    }

    /**
     * Resolves messageRes and reuses createSimpleDialog, so the result is the loading-animation
     * dialog with no close button, because its listener is null.
     */
    public static BaseDialog createMessageDialog(Context context, int messageRes) {
        String message = context.getString(messageRes);
        return createSimpleDialog(context, message);
    }

    /**
     * styleId is the dialog's style, which createAnimatedDialog hands to BaseDialog; there is no
     * close button because the listener is null.
     */
    public static BaseDialog createMessageWithButton(Context context, int messageRes, int styleId) {
        // The string is resolved here so that createAnimatedDialog can take plain text; an unknown
        // id makes getString throw Resources.NotFoundException.
        String message = context.getString(messageRes);
        return createAnimatedDialog(context, message, styleId, null);
    }

    /**
     * Resolves textRes and delegates to createIconDialog: iconType 2 shows the caution icon, while
     * 0 and 1 clear it.
     */
    public static BaseDialog createButtonDialog(Context context, int iconType, int textRes, ButtonInfo button) {
        String text = context.getString(textRes);
        return createIconDialog(context, iconType, text, button);
    }

    /**
     * messageRes is resolved here and becomes the title, while textRes is passed on unresolved and
     * createPlainTwoButtonDialog puts it into the heading.
     */
    public static BaseDialog createTwoButtonDialog(Context context, int messageRes, int textRes, ButtonInfo button1,
            ButtonInfo button2) {
        String message = context.getString(messageRes);
        return createPlainTwoButtonDialog(context, message, textRes, button1, button2);
    }

    /**
     * Builds a message dialog whose strip has an image close button and a text button. The dialog
     * is constructed with a null listener, so dismissListener and button.listener are reached only
     * through the two click handlers below. button.hasListener is not read here.
     */
    public static BaseDialog createDismissableDialog(final Context context, int messageRes,
            final DismissListener dismissListener, final ButtonInfo button) {
        // Runs before any view is built; the handlers below do nothing while
        // UiUtility.shouldRefresh returns false.
        UiUtility.extendRefreshDeadline();
        String message = context.getString(messageRes);
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_root, null);
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);

        TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        // inflate with a parent attaches the strip to the content layout and returns that parent,
        // so the lookups below search the whole content tree and not just the strip.
        View topRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_custom_close, root);
        // In this strip button1_text is an ImageView, unlike the TextView under the same id in the
        // other strips; the cast fails if the layout changes that.
        ImageView topButton = (ImageView) topRoot.findViewById(R.id.button1_text);
        topButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    // The close image plays sound 0 on every accepted click, whereas ButtonInfo
                    // buttons choose their sound through actionCode.
                    SoundEffectManager.getInstance().play(0);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView bottomButton = (TextView) topRoot.findViewById(R.id.button2_text);
        // textRes wins over text: a ButtonInfo built from a String keeps textRes at 0 and shows
        // text, and a null text leaves the label empty.
        if (button.textRes != 0) {
            bottomButton.setText(button.textRes);
        } else {
            bottomButton.setText(button.text);
        }
        bottomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    // -1 is ButtonInfo's default actionCode and means silence; any other value, 0
                    // included, is passed to play.
                    if (button.actionCode != -1)
                        SoundEffectManager.getInstance().play(button.actionCode);
                    // The handler does not close the dialog; the listener receives it and decides
                    // what happens. With a null listener the click only plays the sound.
                    if (button.listener != null) {
                        button.listener.onDismiss(dialog);
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * Resolves the message and builds the single close-style button dialog from
     * createSingleButtonDialog.
     */
    public static BaseDialog createOptionDialog(Context context, int messageRes, ButtonInfo button) {
        String message = context.getString(messageRes);
        return createSingleButtonDialog(context, message, button);
    }

    /**
     * Only one listener reaches the dialog. It is button2's if its hasListener is set, otherwise
     * button1's if set, otherwise null. Example: both flags true with listeners A and B gives B.
     * The click handlers still call each button's own listener whatever its flag says.
     */
    public static BaseDialog createConfirmDialog(Context context, int messageRes, ButtonInfo button1, ButtonInfo button2) {
        String message = context.getString(messageRes);
        DismissListener listener = null;
        if (button1.hasListener) {
            listener = button1.listener;
        }

        if (button2.hasListener) {
            listener = button2.listener;
        }

        return buildTwoButtonDialog(context, message, R.layout.dialog_button_yesno, button1, button2, listener);
    }

    /**
     * Builds the single-button dialog first and then changes the icon view inside it, so
     * dialog_custom_root must contain dialog_custom_icon. iconType 0 and 1 both clear the image
     * and 2 shows the caution drawable. Any other value keeps whatever image the layout defines.
     */
    public static BaseDialog createIconDialog(Context context, int iconType, String text, ButtonInfo button) {
        BaseDialog dialog = createSingleButtonDialog(context, text, button);
        ImageView iconView = (ImageView) dialog.findViewById(R.id.dialog_custom_icon);
        if (iconType == 0) {
            iconView.setImageDrawable(null);
        } else if (iconType == 1) {
            iconView.setImageDrawable(null);
        } else if (iconType == 2) {
            iconView.setImageResource(R.drawable.c_inline_caution);
        }
        return dialog;
    }

    /**
     * hidableMessage only picks the button strip: true inflates dialog_button_update and false
     * inflates dialog_button_ok. Both strips must define button1_text and button2_text for
     * buildTwoButtonDialog. The dialog listener is the caller's, not one taken from the buttons.
     */
    public static BaseDialog createChoiceDialog(Context context, int messageRes, boolean hidableMessage,
            ButtonInfo button1, ButtonInfo button2, DismissListener listener) {
        if (hidableMessage)
            return buildTwoButtonDialog(context, context.getString(messageRes),
                    R.layout.dialog_button_update, button1, button2, listener);
        else
            return buildTwoButtonDialog(context, context.getString(messageRes),
                    R.layout.dialog_button_ok, button1, button2, listener);
    }

    /**
     * Uses the checkable strip, where whole button rows take the clicks and may show icons;
     * cancelable goes to BaseDialog's four-argument constructor.
     */
    public static BaseDialog createToggleChoiceDialog(Context context, int messageRes, boolean hidableMessage,
            boolean cancelable, ButtonInfo button1, ButtonInfo button2, DismissListener listener) {
        return buildCheckableDialog(context, context.getString(messageRes), cancelable, R.layout.dialog_button_checkable, button1,
                button2, listener);
    }

    /**
     * The anim_loading id becomes createAnimatedDialog's resourceId, and the null listener leaves
     * out the close button, so this dialog has no button of its own.
     */
    public static BaseDialog createSimpleDialog(Context context, String message) {
        return createAnimatedDialog(context, message, R.anim.anim_loading, null);
    }

    /**
     * Large dialog with a title, icon, heading and description above a yes/no strip. message fills
     * the title, while textRes and descriptionRes are read with getText, which keeps styled spans
     * that getString would drop.
     */
    public static BaseDialog createIconTwoButtonDialog(Context context, String message, int iconRes, int textRes,
            int descriptionRes, final ButtonInfo button1, final ButtonInfo button2) {

        // Same selection as createConfirmDialog: button2's listener replaces button1's when both
        // flags are set.
        DismissListener listener = null;
        if (button1.hasListener) {
            listener = button1.listener;
        }
        if (button2.hasListener) {
            listener = button2.listener;
        }

        UiUtility.extendRefreshDeadline();

        // The chosen listener, possibly null, is the one the dialog's constructor receives; the
        // buttons' own listeners are wired separately below.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_large_iconlabel, listener);

        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.content);

        // On tablets the large dialog gets a fixed width and height from integer resources; on
        // other devices BaseDialog's own sizing stands.
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            dialog.setSize(context.getResources().getInteger(R.integer.tab_width_bdialog_large),
                    context.getResources().getInteger(R.integer.tab_height_bdialog_large));
        }

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(message);

        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        TextView heading = (TextView) root.findViewById(R.id.text_heading);
        heading.setText(context.getText(textRes));

        TextView itemTxt = (TextView) root.findViewById(R.id.item_default_text);
        itemTxt.setText(context.getText(descriptionRes));

        // The strip goes into the layout's button_layout and not into the content root, so it sits
        // where the large layout places its buttons.
        ViewGroup llayout = (LinearLayout) root.findViewById(R.id.button_layout);
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_yesno, llayout);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        // The same gated pattern as the other buttons: an optional sound, then button1's listener
        // with this dialog.
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * resourceId goes to BaseDialog's four-argument constructor. The loading ImageView must hold
     * an AnimationDrawable, or the posted casts throw ClassCastException. A close button is added
     * only when listener is non-null.
     */
    public static BaseDialog createAnimatedDialog(Context context, String text, int resourceId,
            final DismissListener listener) {
        BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_animation, resourceId, listener);
        // dialog itself is not final, so this final copy is what the close handler captures.
        final BaseDialog dialog1 = dialog;
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);

        TextView message = (TextView) root.findViewById(R.id.message);
        message.setText(text);

        final ImageView imageView = (ImageView) root.findViewById(R.id.loading);

        // Restart the animation once the view has been attached
        imageView.post(new Runnable() {
            // stop comes first because AnimationDrawable.start does nothing while the animation is
            // running; after stop, start runs again from the first frame.
            public void run() {
                ((AnimationDrawable) imageView.getDrawable()).stop();
                ((AnimationDrawable) imageView.getDrawable()).start();
            }
        });

        // This close button uses the fixed gl_Close text and plays no sound, unlike buttons
        // described by ButtonInfo.
        if (listener != null) {
            View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_close, root);
            TextView buttonText = (TextView) buttonRoot.findViewById(R.id.button1_text);
            buttonText.setText(R.string.gl_Close);
            buttonText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (UiUtility.shouldRefresh()) {
                        listener.onDismiss(dialog1);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Large text-only dialog showing the given title, the messageRes string as heading and one
     * close-style button. The button's listener reaches the dialog constructor only when
     * hasListener is set.
     */
    public static BaseDialog createTitledButtonDialog(Context context, String title, int messageRes, final ButtonInfo button) {
        DismissListener listener = null;
        if (button.hasListener) {
            listener = button.listener;
        }

        UiUtility.extendRefreshDeadline();

        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_large_textonly, listener);

        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.content);

        // Same tablet sizing as the other large dialogs.
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            dialog.setSize(context.getResources().getInteger(R.integer.tab_width_bdialog_large),
                    context.getResources().getInteger(R.integer.tab_height_bdialog_large));
        }

        TextView titleTxt = (TextView) root.findViewById(R.id.title);
        titleTxt.setText(title);

        TextView heading = (TextView) root.findViewById(R.id.text_heading);
        heading.setText(context.getString(messageRes));

        ViewGroup llayout = (LinearLayout) root.findViewById(R.id.button_layout);
        // Uses the one-button close strip, so only button1_text is looked up.
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_close, llayout);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button.textRes != 0) {
            button1Text.setText(button.textRes);
        } else {
            button1Text.setText(button.text);
        }

        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button.actionCode != -1)
                        SoundEffectManager.getInstance().play(button.actionCode);
                    if (button.listener != null) {
                        button.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * message fills the title, and messageRes is resolved here into the heading. Two yes/no
     * buttons follow, and button2's listener wins for the dialog when both flags are set.
     */
    public static BaseDialog createPlainTwoButtonDialog(Context context, String message, int messageRes,
            final ButtonInfo button1, final ButtonInfo button2) {

        DismissListener listener = null;
        if (button1.hasListener) {
            listener = button1.listener;
        }

        if (button2.hasListener) {
            listener = button2.listener;
        }

        UiUtility.extendRefreshDeadline();

        // Shares the dialog_large_textonly layout with createTitledButtonDialog; only the strip
        // differs.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_large_textonly, listener);

        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.content);

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            dialog.setSize(context.getResources().getInteger(R.integer.tab_width_bdialog_large),
                    context.getResources().getInteger(R.integer.tab_height_bdialog_large));
        }

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(message);

        TextView heading = (TextView) root.findViewById(R.id.text_heading);
        heading.setText(context.getString(messageRes));

        ViewGroup llayout = (LinearLayout) root.findViewById(R.id.button_layout);
        // The yes/no strip's button1_text and button2_text take button1 and button2 in that order.
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_yesno, llayout);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Three-button form of buildTwoButtonDialog; buttonResource must hold button1_text,
     * button2_text and button3_text. The dialog listener is the last button whose flag is set.
     * Example: flags true, false, true give button3's listener, and all false give null.
     */
    private static BaseDialog buildThreeButtonDialog(Context context, String message, int buttonResource,
            final ButtonInfo button1, final ButtonInfo button2, final ButtonInfo button3) {
        DismissListener listener = null;
        if (button1.hasListener) {
            listener = button1.listener;
        }

        if (button2.hasListener) {
            listener = button2.listener;
        }

        if (button3.hasListener) {
            listener = button3.listener;
        }

        UiUtility.extendRefreshDeadline();

        // Same base layout as the one- and two-button builders, with the message in the message
        // view.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_root, listener);
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);
        TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        // Attached into the content layout, so the three lookups below search the message and the
        // strip together.
        View buttonRoot = dialog.getLayoutInflater().inflate(buttonResource, root);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // The third view must also be a TextView, or the cast throws.
        TextView button3Text = (TextView) buttonRoot.findViewById(R.id.button3_text);
        if (button3.textRes != 0) {
            button3Text.setText(button3.textRes);
        } else {
            button3Text.setText(button3.text);
        }
        button3Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button3.actionCode != -1)
                        SoundEffectManager.getInstance().play(button3.actionCode);
                    if (button3.listener != null) {
                        button3.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;

    }

    /**
     * button1's flag is not consulted: the dialog listener is button3's, else button2's, else
     * null. button1 is bound to button_single_text in the large layout. button2 and button3 fill
     * the yes/no strip's button1_text and button2_text, so the view ids run one behind the
     * ButtonInfo numbers.
     */
    public static BaseDialog createTextThreeButtonDialog(final Context context, String message, int iconRes, String text,
            final ButtonInfo button1, final ButtonInfo button2, final ButtonInfo button3) {
        DismissListener listener = null;
        if (button2.hasListener) {
            listener = button2.listener;
        }

        if (button3.hasListener) {
            listener = button3.listener;
        }

        UiUtility.extendRefreshDeadline();

        // The _spec layout must provide title, icon, text_heading, button_single_text and
        // button_layout for the lookups below.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_large_textonly_spec, listener);

        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.content);

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            dialog.setSize(context.getResources().getInteger(R.integer.tab_width_bdialog_large),
                    context.getResources().getInteger(R.integer.tab_height_bdialog_large));
        }

        // Title
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(message);

        // Icon
        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        // Text message
        TextView heading = (TextView) root.findViewById(R.id.text_heading);
        heading.setText(text);

        // Button 1
        TextView button1Text = (TextView) root.findViewById(R.id.button_single_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // Button 2 & 3

        ViewGroup llayout = (LinearLayout) root.findViewById(R.id.button_layout);
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_yesno, llayout);

        // button2 goes into the strip's first view, not its second.
        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // button3 fills the strip's second view.
        TextView button3Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button3.textRes != 0) {
            button3Text.setText(button3.textRes);
        } else {
            button3Text.setText(button3.text);
        }
        button3Text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UiUtility.shouldRefresh()) {
                    if (button3.actionCode != -1)
                        SoundEffectManager.getInstance().play(button3.actionCode);
                    if (button3.listener != null) {
                        button3.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Only button3 and button4 can supply the dialog listener, and button4 wins when both flags
     * are set. button1 and button2 sit in views of dialog_large_textonly_ext itself, while button3
     * and button4 fill the inflated yes/no strip.
     */
    public static BaseDialog createTextFourButtonDialog(final Context context, String message, int iconRes, String text,
            final ButtonInfo button1, final ButtonInfo button2, final ButtonInfo button3, final ButtonInfo button4) {
        DismissListener listener = null;
        if (button3.hasListener) {
            listener = button3.listener;
        }

        if (button4.hasListener) {
            listener = button4.listener;
        }

        UiUtility.extendRefreshDeadline();

        // The _ext layout must also hold button_single_text_title, which carries button2 below.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_large_textonly_ext, listener);

        RelativeLayout root = (RelativeLayout) dialog.findViewById(R.id.content);

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            dialog.setSize(context.getResources().getInteger(R.integer.tab_width_bdialog_large),
                    context.getResources().getInteger(R.integer.tab_height_bdialog_large));
        }

        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(message);

        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        TextView heading = (TextView) root.findViewById(R.id.text_heading);
        heading.setText(text);

        // Button 1

        TextView button1Text = (TextView) root.findViewById(R.id.button_single_text);
        // button1 is the layout's single button, outside the inflated strip.
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // Button 2

        TextView button2Text = (TextView) root.findViewById(R.id.button_single_text_title);
        // button2 is bound to button_single_text_title, which must be a TextView in this layout.
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // Button 3 & 4

        ViewGroup llayout = (LinearLayout) root.findViewById(R.id.button_layout);
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_yesno, llayout);

        // As in the three-button version, the ids shift: button3 takes button1_text and button4
        // takes button2_text.
        TextView button3Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button3.textRes != 0) {
            button3Text.setText(button3.textRes);
        } else {
            button3Text.setText(button3.text);
        }
        button3Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button3.actionCode != -1)
                        SoundEffectManager.getInstance().play(button3.actionCode);
                    if (button3.listener != null) {
                        button3.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button4Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button4.textRes != 0) {
            button4Text.setText(button4.textRes);
        } else {
            button4Text.setText(button4.text);
        }
        button4Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button4.actionCode != -1)
                        SoundEffectManager.getInstance().play(button4.actionCode);
                    if (button4.listener != null) {
                        button4.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Shared single-button core: the message goes into dialog_custom_root and a close-style strip
     * supplies button1_text as the button. createIconDialog and createOptionDialog build on it, so
     * a change here changes those too.
     */
    public static BaseDialog createSingleButtonDialog(Context context, String message,
            final ButtonInfo button) {
        DismissListener listener = null;

        if (button.hasListener) {
            listener = button.listener;
        }

        // Called before the dialog is constructed, as in the other ButtonInfo builders.
        UiUtility.extendRefreshDeadline();

        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_root, listener);

        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);

        TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        // Attached to the content layout, so the returned view is that layout and the button id is
        // looked up within it.
        View buttonRoot = dialog.getLayoutInflater().inflate(R.layout.dialog_button_close, root);

        TextView buttonText = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button.textRes != 0) {
            buttonText.setText(button.textRes);
        } else {
            buttonText.setText(button.text);
        }

        buttonText.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button.actionCode != -1)
                        SoundEffectManager.getInstance().play(button.actionCode);
                    if (button.listener != null) {
                        button.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Same as createConfirmDialog, but the message is already text and is not read from resources.
     */
    public static BaseDialog createLabelTwoButtonDialog(Context context, String message,
            ButtonInfo button1, ButtonInfo button2) {
        DismissListener listener = null;

        if (button1.hasListener) {
            listener = button1.listener;
        }

        if (button2.hasListener) {
            listener = button2.listener;
        }

        return buildTwoButtonDialog(context, message, R.layout.dialog_button_yesno, button1, button2, listener);
    }

    /**
     * Unlike buildTwoButtonDialog, clicks go to button1_layout and button2_layout, so a tap
     * anywhere on a row fires it. cancelable is handed to BaseDialog's four-argument constructor.
     * buttonResource must define the layout, text and icon ids for both rows.
     */
    private static BaseDialog buildCheckableDialog(Context context, String message, boolean cancelable, int buttonResource,
            final ButtonInfo button1, final ButtonInfo button2, DismissListener listener) {

        UiUtility.extendRefreshDeadline();
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_root, listener, cancelable);
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);
        TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        View buttonRoot = dialog.getLayoutInflater().inflate(buttonResource, root);

        // Setting button1
        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        // The label is set on the text view, but it is the surrounding row that receives clicks.
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }

        ImageView button1Icon = (ImageView) buttonRoot.findViewById(R.id.button1_icon);
        // iconRes 0, the default in the two constructors without an icon, keeps whatever image the
        // layout defines.
        if (button1.iconRes != 0) {
            button1Icon.setImageResource(button1.iconRes);
        }

        // Button1 layout
        LinearLayout button1Layout = (LinearLayout) buttonRoot.findViewById(R.id.button1_layout);
        button1Layout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // Setting button2
        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }

        ImageView button2Icon = (ImageView) buttonRoot.findViewById(R.id.button2_icon);
        if (button2.iconRes != 0) {
            button2Icon.setImageResource(button2.iconRes);
        }

        // Button2 layout
        LinearLayout button2Layout = (LinearLayout) buttonRoot.findViewById(R.id.button2_layout);
        // The same gated sound-then-listener handling, attached to the second row.
        button2Layout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Same strip choice as createChoiceDialog, with the message already resolved: toggle true
     * gives dialog_button_update and false gives dialog_button_ok.
     */
    public static BaseDialog createChoiceStyledDialog(Context context, String message, boolean toggle, ButtonInfo button1,
            ButtonInfo button2, DismissListener listener) {
        if (toggle) {
            return buildTwoButtonDialog(context, message,
                    R.layout.dialog_button_update, button1, button2, listener);
        } else {
            return buildTwoButtonDialog(context, message,
                    R.layout.dialog_button_ok, button1, button2, listener);
        }
    }

    /**
     * toggle picks the three-button strip, either dialog_button_yesnoother or
     * dialog_button_multiline; both must hold button1_text through button3_text for
     * buildThreeButtonDialog.
     */
    public static BaseDialog createAltStyledDialog(Context context, String message, boolean toggle, ButtonInfo button1,
            ButtonInfo button2, ButtonInfo button3) {
        if (toggle) {
            return buildThreeButtonDialog(context, message,
                    R.layout.dialog_button_yesnoother, button1, button2, button3);
        } else {
            return buildThreeButtonDialog(context, message,
                    R.layout.dialog_button_multiline, button1, button2, button3);
        }
    }

    /**
     * Create a MessageDialog to show the given image.
     */
    public static MessageDialog createImageDialog(Context context, Bitmap image1, String topMessage1, String topMessage2,
            String bottomMessage, OnClickListener listener1, OnClickListener listener2,
            int yesStringType, int yesStringType2, int noStringType1, int noStringType2) {

        // Every argument passes unchanged to MessageDialog. The listeners are plain click
        // listeners, so none of this class's shouldRefresh gating or sound handling wraps them.
        MessageDialog dialog = new MessageDialog(context, image1, topMessage1, topMessage2, bottomMessage, listener1,
                listener2, yesStringType, yesStringType2, noStringType1, noStringType2);
        return dialog;
    }

    /**
     * Creates a ProgressDialog, the mobile playback quality steps for a device.
     *
     * @return a dialog. (show() needs to be called upon it afterwards)
     */
    public static ProgressDialog createMobileQualityDialog(Context context, String deviceId, boolean dismissable, Callback callback) {
        // deviceId, dismissable and callback are passed to ProgressDialog; no views are set up at
        // this level.
        return new ProgressDialog(context, deviceId, dismissable, callback);
    }

    /**
     * Creates dialog to select the device.
     *
     * @return dialog. (show() needs to be called upon it afterwards)
     */
    public static DeviceListDialog createDeviceListDialog(Context context, String[] serial, String deviceName,
            DeviceListListener listener) {
        // The serial array and deviceName go straight to DeviceListDialog.
        return new DeviceListDialog(context, serial, deviceName, listener);

    }

    /**
     * Creates a TextInputDialog with two buttons.
     */
    public static TextInputDialog createTextInputDialog(Context context, int messageID, String defaultText,
            boolean truncateExtension, boolean cancelable, int maxEditLength, final ButtonInfo button1, final ButtonInfo button2) {

        // Only button2's listener can reach the dialog constructor; button1's flag is not read.
        DismissListener listener = null;
        if (button2.hasListener) {
            listener = button2.listener;
        }

        UiUtility.extendRefreshDeadline();

        // defaultText, truncateExtension and maxEditLength go to TextInputDialog; this method adds
        // only the title and buttons.
        final TextInputDialog dialog = new TextInputDialog(context, defaultText, truncateExtension, maxEditLength, listener);

        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);

        TextView title = (TextView) root.findViewById(R.id.message);
        // messageID is a string resource id passed to setText(int), so the TextView resolves it.
        title.setText(messageID);

        int buttonResource = R.layout.dialog_button_yesno;

        View buttonRoot = dialog.getLayoutInflater().inflate(buttonResource, root);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (!cancelable) {
            // For a dialog that is not cancelable, the first button's default text color is read
            // before its label is set and is passed with the view to bindTextView. A cancelable
            // dialog skips this binding.
            int textColorDefault = button1Text.getTextColors().getDefaultColor();
            dialog.bindTextView(button1Text, textColorDefault);
        }

        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        // The second button works like the first, but without a bindTextView call.
        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Creates a list dialog which displays the given items.
     */
    public static ItemListDialog createItemListDialog(final Context context, String[] items, ItemListListener listener) {
        // Items and listener go straight to ItemListDialog.
        return new ItemListDialog(context, items, listener);
    }

    /**
     * Creates a status dialog.
     *
     * @return a dialog. (show() needs to be called upon it afterwards)
     */
    public static StatusDialog createStringDialog(Context context, int titleId, String message, DismissListener listener,
            ButtonInfo button) {
        // Only the title comes from resources; message, listener and button pass to StatusDialog
        // as they are.
        String title = context.getString(titleId);
        return new StatusDialog(context, title, message, listener, button);
    }

    /**
     * Returns a ProgressDialog2, whose constructor takes two listeners. The first is button1's
     * when its flag is set. The second is button3's, else button2's, else null. Example: flags
     * false, true, true give null and button3's listener.
     */
    public static ProgressDialog2 createThreeButtonDialog(Context context, int titleId, final ButtonInfo button1,
            final ButtonInfo button2, final ButtonInfo button3) {
        DismissListener listener = null;

        if (button1.hasListener) {
            listener = button1.listener;
        }

        DismissListener listener2 = null;

        if (button2.hasListener) {
            listener2 = button2.listener;
        }

        if (button3.hasListener) {
            listener2 = button3.listener;
        }

        UiUtility.extendRefreshDeadline();

        final ProgressDialog2 dialog = new ProgressDialog2(context, listener, listener2);

        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);

        TextView title = (TextView) root.findViewById(R.id.message);
        // titleId is a resource id that setText(int) resolves.
        title.setText(titleId);

        // No strip is inflated; the three progress2 button views must already be in the
        // ProgressDialog2 content, or findViewById returns null.
        TextView button1Text = (TextView) root.findViewById(R.id.progress2_button1_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button2Text = (TextView) root.findViewById(R.id.progress2_button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button3Text = (TextView) root.findViewById(R.id.progress2_button3_text);
        if (button3.textRes != 0) {
            button3Text.setText(button3.textRes);
        } else {
            button3Text.setText(button3.text);
        }
        button3Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button3.actionCode != -1)
                        SoundEffectManager.getInstance().play(button3.actionCode);
                    if (button3.listener != null) {
                        button3.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * titlediv is resolved into the title, and message is passed on as the heading resource that
     * createTitledButtonDialog resolves.
     */
    public static BaseDialog createCodedDialog(Context context, int titlediv, int message, ButtonInfo button) {
        String title = context.getString(titlediv);
        return createTitledButtonDialog(context, title, message, button);
    }

    /**
     * Resolves the title and passes it with the ButtonInfo to OptionDialog, which does its own
     * setup.
     */
    public static OptionDialog createTitledResDialog(Context context, int titleId, ButtonInfo button) {
        String title = context.getString(titleId);
        return new OptionDialog(context, title, button);
    }

    /**
     * Shared two-button core: the message goes into dialog_custom_root, then buttonResource is
     * inflated into the content and its button1_text and button2_text get button1 and button2. The
     * listener is used as given, since the callers choose it. A missing id makes findViewById
     * return null and the next call throw.
     */
    private static BaseDialog buildTwoButtonDialog(Context context, String message, int buttonResource,
            final ButtonInfo button1, final ButtonInfo button2, DismissListener listener) {

        UiUtility.extendRefreshDeadline();
        // The three-argument constructor, so cancelable is not set here, unlike
        // buildCheckableDialog.
        final BaseDialog dialog = new BaseDialog(context, R.layout.dialog_custom_root, listener);
        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.content);
        TextView messageView = (TextView) root.findViewById(R.id.message);
        messageView.setText(message);

        View buttonRoot = dialog.getLayoutInflater().inflate(buttonResource, root);

        TextView button1Text = (TextView) buttonRoot.findViewById(R.id.button1_text);
        if (button1.textRes != 0) {
            button1Text.setText(button1.textRes);
        } else {
            button1Text.setText(button1.text);
        }
        button1Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button1.actionCode != -1)
                        SoundEffectManager.getInstance().play(button1.actionCode);
                    if (button1.listener != null) {
                        button1.listener.onDismiss(dialog);
                    }
                }
            }
        });

        TextView button2Text = (TextView) buttonRoot.findViewById(R.id.button2_text);
        if (button2.textRes != 0) {
            button2Text.setText(button2.textRes);
        } else {
            button2Text.setText(button2.text);
        }
        button2Text.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (UiUtility.shouldRefresh()) {
                    if (button2.actionCode != -1)
                        SoundEffectManager.getInstance().play(button2.actionCode);
                    if (button2.listener != null) {
                        button2.listener.onDismiss(dialog);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Describes one button: its label, click sound, optional icon and listener. The fields are
     * public. Labels and icons are copied into views at build time, but the handlers read
     * actionCode and listener at click time, so changing those afterwards changes what a click
     * does.
     */
    public static class ButtonInfo {
        /**
         * 0 means no resource, and the builders then show text.
         */
        public int textRes = 0;
        public String text = null;
        /**
         * -1 means no sound on click.
         */
        public int actionCode = -1;
        public int iconRes = 0;
        /**
         * Decides only whether listener is offered to the dialog constructor; the click handlers
         * call listener whenever it is non-null.
         */
        public boolean hasListener = false;

        public DismissListener listener = null;

        /**
         * Label from a String; textRes stays 0, so the builders use text.
         */
        public ButtonInfo(String text, int actionCode, boolean createListener, DismissListener listener) {
            this.text = text;
            this.actionCode = actionCode;
            this.hasListener = createListener;
            this.listener = listener;
        }

        /**
         * Label from a string resource; text stays null and is not shown.
         */
        public ButtonInfo(int textRes, int actionCode, boolean createListener, DismissListener listener) {
            this.textRes = textRes;
            this.actionCode = actionCode;
            hasListener = createListener;
            this.listener = listener;
        }

        /**
         * Also sets iconRes, which only buildCheckableDialog reads.
         */
        public ButtonInfo(int textRes, int actionCode, int icon, boolean createListener, DismissListener listener) {
            this.textRes = textRes;
            iconRes = icon;
            this.actionCode = actionCode;
            hasListener = createListener;
            this.listener = listener;
        }
    }
}
