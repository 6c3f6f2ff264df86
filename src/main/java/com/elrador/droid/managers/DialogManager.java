/*
 * Builds and refreshes an activity's managed dialogs from one shared set of static title, message,
 * icon and listener fields. Callers set those fields, then call showDialog, which passes the
 * DialogType ordinal as the dialog id to Activity.showDialog; createDialog and prepareDialog map
 * that id back to a type and apply the stored fields. The platform creates a dialog once per id
 * and prepares it before each show, so prepareDialog re-applies the latest title, message and
 * listeners to the reused dialog. The fields persist between dialogs until reset or overwritten,
 * so setters must run before showDialog. Toast helpers resolve a string resource and show it right
 * away.
 */
package com.elrador.droid.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elrador.droid.services.R;

public class DialogManager {
    private static final String TAG = DialogManager.class.getSimpleName();

    /**
     * The two flags decide, per type, whether a button just dismisses the dialog or calls the
     * stored listener.
     */
    public enum DialogType {
        // ordinals are used as the dialog ids
        ALERT,
        /**
         * Its single OK button calls mQueryClickListener instead of only dismissing.
         */
        ALERT_WITH_ACTION(false),
        INDETERMINATE_PROGRESS,
        PROGRESS,
        /**
         * OK calls mQueryClickListener; Cancel only dismisses.
         */
        QUERY(false),
        /**
         * OK calls mQueryClickListener and Cancel calls mCancelClickListener.
         */
        QUERY_WITH_CANCEL(false, false);

        boolean defaultOkButton;
        boolean defaultCancelButton;

        /**
         * Both buttons default to dismiss-only.
         */
        DialogType() {
            this(true, true);
        }

        DialogType(boolean defaultOkButton) {
            this(defaultOkButton, true);
        }

        DialogType(boolean defaultOkButton, boolean defaultCancelButton) {
            this.defaultOkButton = defaultOkButton;
            this.defaultCancelButton = defaultCancelButton;
        }

        /**
         * Linear search over values(); returns null for any id that is not an ordinal, which with
         * the six constants is anything outside 0 to 5.
         */
        static DialogType getDialogType(int id) {
            DialogType type = null;
            DialogType[] types = DialogType.values();
            for (DialogType val : types) {
                if (val.ordinal() == id) {
                    type = val;
                    break;
                }
            }
            return type;
        }
    }

    private static String mTitle;
    private static String mMessage;
    /**
     * Guards mIcon, since an int has no unset value; reset clears only this flag, leaving the last
     * icon id unused until setIcon runs again.
     */
    private static boolean mIconSet = false;
    private static int mIcon;

    private static OnClickListener mQueryClickListener;
    private static OnClickListener mCancelClickListener;
    private static OnCancelListener mOnCancelListener;

    /**
     * Leaves mIcon untouched; clearing mIconSet is enough to stop it being applied.
     */
    public static void reset() {
        mTitle = null;
        mMessage = null;
        mQueryClickListener = null;
        mCancelClickListener = null;
        mOnCancelListener = null;
        mIconSet = false;
    }

    public static void showDialog(Activity activity, DialogType dialogType) {
        // Ids are enum ordinals, so reordering the constants changes the id each dialog is created
        // under.
        activity.showDialog(dialogType.ordinal());
    }

    public static void dismissDialog(Activity activity, DialogType dialogType) {
        activity.dismissDialog(dialogType.ordinal());
    }

    /**
     * Shows immediately and returns the Toast so a caller can cancel it.
     */
    private static Toast displayToast(Activity activity, int length, String message) {
        Toast toast = Toast.makeText(activity, message, length);
        toast.show();
        return toast;
    }

    public static Toast displayToast(Activity activity, int length, int messageIdentifier) {
        String message = activity.getResources().getString(messageIdentifier);
        return DialogManager.displayToast(activity, length, message);
    }

    /**
     * params fill the format arguments of the string resource.
     */
    public static Toast displayToast(Activity activity, int length, int messageIdentifier, Object... params) {
        String message = activity.getResources().getString(messageIdentifier, params);
        return DialogManager.displayToast(activity, length, message);
    }

    public static Dialog createDialog(Activity activity, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        // Applies to alert and query dialogs only; the progress dialogs below set themselves
        // cancelable.
        builder.setCancelable(false);

        if (mIconSet) {
            builder.setIcon(mIcon);
        }

        AlertDialog dialog = null;
        DialogType dialogType = DialogType.getDialogType(id);

        switch (dialogType) {
        case PROGRESS:
        case INDETERMINATE_PROGRESS:
            // notice that ProgressDialog is not built from the AlertDialog.Builder
            ProgressDialog progressDialog = new ProgressDialog(activity);

            dialog = progressDialog;
            progressDialog.setMessage(mMessage);
            // PROGRESS is a horizontal bar running from 0 to 100; INDETERMINATE_PROGRESS is a
            // spinner with no measured value.
            if (dialogType == DialogType.PROGRESS) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
            }
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(true);
            break;

        case ALERT:
        case ALERT_WITH_ACTION:
            // Alerts get a single neutral button; for ALERT it dismisses, for ALERT_WITH_ACTION it
            // runs mQueryClickListener.
            builder.setNeutralButton(okString(activity),
                    dialogType.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
            dialog = builder.create();
            break;

        case QUERY:
        case QUERY_WITH_CANCEL:
            // For QUERY the positive button runs mQueryClickListener and the negative dismisses;
            // for QUERY_WITH_CANCEL both run stored listeners.
            builder.setPositiveButton(okString(activity),
                                                   dialogType.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
            builder.setNegativeButton(cancelString(activity), dialogType.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);
            dialog = builder.create();
            break;

        default:
            Log.e(TAG, "Unexpected dialog ID in DialogManager createDialog()");
            break;
        }
        return dialog;
    }

    /**
     * Runs before every show of an already created dialog, so it must re-apply everything that can
     * differ between shows; progress is reset to 0 of 100 each time.
     */
    public static void prepareDialog(Activity activity, int id, Dialog dialog) {
        DialogType dialogType = DialogType.getDialogType(id);

        switch (dialogType) {
        case PROGRESS:
        case INDETERMINATE_PROGRESS:
            if (dialog instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(mMessage);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
            } else {
                Log.e(TAG, "Our dialog to prepare was not a ProgressDialog for type: " + dialogType);
            }
            break;

        case ALERT:
        case ALERT_WITH_ACTION:
            if (dialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(mTitle);
                alertDialog.setMessage(mMessage);

                // Re-setting the button replaces the listener captured when the dialog was first
                // created.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, okString(activity),
                        dialogType.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
            } else {
                Log.e(TAG, "Our dialog to prepare was not an AlertDialog for type: " + dialogType);
            }
            break;

        case QUERY:
        case QUERY_WITH_CANCEL:
            if (dialog instanceof AlertDialog) {
                AlertDialog queryDialog = (AlertDialog) dialog;
                queryDialog.setTitle(mTitle);
                queryDialog.setMessage(mMessage);

                queryDialog.setButton(DialogInterface.BUTTON_POSITIVE, okString(activity),
                        dialogType.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
                queryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString(activity),
                        dialogType.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);
            } else {
                Log.e(TAG, "Our dialog to prepare was not an AlertDialog for type: " + dialogType);
            }
            break;

        default:
            Log.e(TAG, "Unexpected dialog ID in DialogManager prepareDialog()");
            break;
        }
        // Applied to every type, so a null mOnCancelListener removes one set for an earlier show.
        dialog.setOnCancelListener(mOnCancelListener);
    }

    private static void setTitle(String title) {
        mTitle = title;
    }

    public static void setTitle(Context context, int messageIdentifier) {
        String message = context.getResources().getString(messageIdentifier);
        DialogManager.setTitle(message);
    }

    public static void setTitle(Context context, int messageIdentifier, Object... params) {
        String message = context.getResources().getString(messageIdentifier, params);
        DialogManager.setTitle(message);
    }

    private static void setMessage(String message) {
        mMessage = message;
    }

    public static void setMessage(Message message) {
        // The Message obj must be a String or null, or the cast throws ClassCastException.
        setMessage((String) message.obj);
    }

    public static void setMessage(Context context, int messageIdentifier) {
        String message = context.getResources().getString(messageIdentifier);
        DialogManager.setMessage(message);
    }

    public static void setMessage(Context context, int messageIdentifier, Object... params) {
        String message = context.getResources().getString(messageIdentifier, params);
        DialogManager.setMessage(message);
    }

    public static void setIcon(int icon) {
        mIcon = icon;
        mIconSet = true;
    }

    public static void setQueryClickListener(OnClickListener l) {
        mQueryClickListener = l;
    }

    public static void setCancelClickListener(OnClickListener l) {
        mCancelClickListener = l;
    }

    public static void setOnCancelListener(OnCancelListener l) {
        mOnCancelListener = l;
    }

    private static String okString(Context context) {
        return context.getResources().getString(R.string.dialog_ok);
    }

    private static String cancelString(Context context) {
        return context.getResources().getString(R.string.cancel);
    }

    /**
     * Returns a fresh listener on each call whose only action is to dismiss the dialog.
     */
    private static OnClickListener getDefaultOnClickListener() {
        return new OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
    }

}
