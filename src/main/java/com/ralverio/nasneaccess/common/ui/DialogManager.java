/*
 * Keeps one dialog per activity task in a SparseArray keyed by task id, and drives it with a small
 * state machine. This keeps shows, dismissals, pauses and resumes consistent in whatever order
 * they arrive. Only an Activity context yields a real task id; any other context maps to task 0.
 * tryShow attaches a dialog only in the empty or pending state. onPause, onResume and onStop each
 * forward one event to the task's current state, and every transition runs the new state's onShow,
 * which shows or dismisses the stored dialog.
 */
package com.ralverio.nasneaccess.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.ralverio.nasneaccess.common.Logger;
import com.ralverio.nasneaccess.tv.NcbTvInformationDialog;

/**
 * Manages the modal dialog of each activity task.
 */
public class DialogManager {
    /**
     * Created on the first getInstance call.
     */
    private static DialogManager instance = null;
    private SparseArray<TaskDialogs> taskStates = new SparseArray<TaskDialogs>();

    private DialogManager() {
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Only reports to Logger.logFlag whether the caller is on the main thread; the calling method
     * continues either way.
     */
    private void checkMainThread() {
        Thread main = Looper.getMainLooper().getThread();
        Thread mine = Thread.currentThread();
        Logger.logFlag(main.getId() == mine.getId());
    }

    /**
     * Non-Activity contexts all share task id 0 and are also reported to Logger.logVoid.
     */
    private int taskIdOf(Context context) {
        int taskId = 0;
        if (context instanceof Activity) {
            taskId = ((Activity) context).getTaskId();
        } else {
            Logger.logVoid();
        }
        return taskId;
    }

    /**
     * Resume calls the state's onResume, pause calls onStop, and stop calls onDestroy.
     */
    public void onResume(Context context) {
        // Pending goes to empty, and dismissing goes to shown, which calls show() again on the
        // kept dialog; the other states ignore it.
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        if (instance != null) {
            instance.state.onResume();
        }
        UiUtility.extendRefreshDeadline();
    }

    /**
     * Returns false for a finishing activity, or when the state refuses: shown and dismissing
     * return false, so a second tryShow without an onStop in between loses its dialog. In the
     * pending state the dialog is stored and first shown on the next onResume.
     */
    public boolean tryShow(Dialog dialog, Context context) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        if (instance == null) {
            instance = new TaskDialogs();
            taskStates.put(taskId, instance);
        }
        return instance.state.onAttach(dialog);
    }

    /**
     * Empty goes to pending, and shown goes to dismissing, which hides the dialog but keeps it for
     * resume.
     */
    public void onPause(Context context) {
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        if (instance != null) {
            instance.state.onStop();
        }
    }

    /**
     * Shown goes to empty, dismissing the dialog. Dismissing goes to pending, so the next resume
     * ends empty instead of showing the old dialog.
     */
    public void onStop(Context context) {
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        if (instance != null) {
            instance.state.onDestroy();
        }
        UiUtility.extendRefreshDeadline();
    }

    /**
     * Returns the last attached dialog; the state changes don't clear this field, so it may no
     * longer be showing.
     */
    public Dialog getDialog(Context context) {
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        Dialog dialog = null;
        if (instance != null) {
            dialog = instance.getDialog();
        }
        return dialog;
    }

    /**
     * After the entry is deleted, the next tryShow for the task creates a fresh TaskDialogs in the
     * empty state.
     */
    public void removeTask(Context context) {
        int taskId = taskIdOf(context);
        TaskDialogs instance = taskStates.get(taskId);
        if (instance != null) {
            instance.reset();
            taskStates.delete(taskId);
        }
    }

    /**
     * True when no dialog is recorded or its exact class is outside the list. A plain BaseDialog
     * that cancels on outside touch gives false, and subclasses of listed classes are not matched.
     */
    public boolean canShowDialog(Context context) {
        boolean canShow = false;
        Dialog dialog = getDialog(context);
        if (dialog != null) {
            if (dialog.getClass() != NasDeviceDialog.class &&
                dialog.getClass() != NcbFileInformationDialog.class &&
                dialog.getClass() != ChoiceListDialog.class &&
                dialog.getClass() != FileInfoDialog.class &&
                dialog.getClass() != DeviceListDialog.class &&
                dialog.getClass() != GroupInformationDialog.class &&
                dialog.getClass() != ItemListDialog.class &&
                dialog.getClass() != NcbTvInformationDialog.class &&
                dialog.getClass() != PlayerDialog.class &&
                dialog.getClass() != PlaybackDialog.class &&
                dialog.getClass() != MessageDialog.class &&
                dialog.getClass() != QuitDialog.class) {
                canShow = true;
            }
            if (dialog.getClass() == BaseDialog.class) {
                BaseDialog dlg = (BaseDialog)dialog;
                if (dlg.isCancelOnOutsideTouch()) {
                    canShow = false;
                }
            }
        } else {
            canShow = true;
        }
        return canShow;
    }

    public boolean isShowingBlockingDialog(Context context) {
        boolean isShowing = false;
        Dialog dialog = getDialog(context);
        if (dialog != null) {
            // Exact class match, so subclasses of these two don't count.
            if (dialog.getClass() == PlayerDialog.class ||
                dialog.getClass() == PlaybackDialog.class) {
                isShowing = true;
            }
        }
        return isShowing;
    }

    /**
     * Holds the dialog and the current state for one task.
     * 
     * There are four states: empty, shown, pending, and dismissing.
     */
    private class TaskDialogs {
        private Dialog dialog = null;
        public DialogState state = null;

        public TaskDialogs() {
            state = new EmptyState();
        }

        public Dialog getDialog() {
            return dialog;
        }

        /**
         * The new state is stored before its onShow runs, so entering a state shows or dismisses
         * the dialog immediately.
         */
        public void setState(DialogState newState) {
            state = newState;
            state.onShow();
        }

        public void reset() {
            dialog = null;
            state = null;
        }

        /**
         * No dialog in use and the activity running. Entering it dismisses a still-showing dialog,
         * and attaching moves straight to shown.
         */
        private class EmptyState implements DialogState {
            @Override
            public void onShow() {
                checkMainThread();
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public boolean onAttach(Dialog newDialog) {
                checkMainThread();
                dialog = newDialog;
                setState(new ShownState());
                return true;
            }

            @Override
            public void onResume() {
                checkMainThread();
            }

            @Override
            public void onStop() {
                checkMainThread();
                setState(new PendingState());
            }

            @Override
            public void onDestroy() {
                checkMainThread();
            }
        }

        private class ShownState implements DialogState {
            @Override
            public void onShow() {
                checkMainThread();
                // dialog is always non-null here, because shown is entered only after an attach or
                // from dismissing, which itself holds an attached dialog.
                dialog.show();
            }

            @Override
            public boolean onAttach(Dialog newDialog) {
                checkMainThread();
                return false;
            }

            @Override
            public void onResume() {
                checkMainThread();
            }

            @Override
            public void onStop() {
                checkMainThread();
                setState(new DismissingState());
            }

            @Override
            public void onDestroy() {
                checkMainThread();
                setState(new EmptyState());
            }
        }

        /**
         * The activity is paused with no dialog. An attach stores the dialog without showing it
         * and moves to dismissing so that resume will show it.
         */
        private class PendingState implements DialogState {
            @Override
            public void onShow() {
                checkMainThread();
            }

            @Override
            public boolean onAttach(Dialog newDialog) {
                checkMainThread();
                dialog = newDialog;
                setState(new DismissingState());
                return true;
            }

            @Override
            public void onResume() {
                checkMainThread();
                setState(new EmptyState());
            }

            @Override
            public void onStop() {
                checkMainThread();
            }

            @Override
            public void onDestroy() {
                checkMainThread();
            }
        }

        /**
         * The activity is paused while a dialog is kept. Entering hides it, resume shows it again,
         * and onDestroy drops to pending.
         */
        private class DismissingState implements DialogState {
            @Override
            public void onShow() {
                checkMainThread();
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public boolean onAttach(Dialog newDialog) {
                checkMainThread();
                return false;
            }

            @Override
            public void onResume() {
                checkMainThread();
                setState(new ShownState());
            }

            @Override
            public void onStop() {
                checkMainThread();
            }

            @Override
            public void onDestroy() {
                checkMainThread();
                setState(new PendingState());
            }
        }
    }

    /**
     * Each event is sent to the task's current state; onShow runs on entry to a state and onAttach
     * reports whether the dialog was accepted.
     */
    private interface DialogState {
        void onShow();

        boolean onAttach(Dialog dialog);

        void onResume();

        void onStop();

        void onDestroy();
    }
}
