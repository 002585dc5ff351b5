/*
 * A prompt built in onCreateDialog from the message and name that newInstance stores through make.
 * The caller sets targetActivity and the callbacks as public fields before showing it. onOk
 * installs OK's handler only once the dialog shows, so it replaces AlertDialog's automatic
 * dismiss: the handler checks the trimmed text, then dismisses and passes the path on. onOk is
 * static so that other dialogs reuse the same keep-open behaviour.
 */
package com.fentevio.skeditorFree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a character's name. OK hands okCallback the full target path, appPubDir + NAME +
 * ".png", and keeps the dialog open while the name is empty. Cancel calls cancelCallback. With no
 * callbacks it is a plain message with OK, as for copyAssetToPrivateDir's error.
 */
public class Fragment_Name extends DialogFragment {
    public interface Callback {
        void onClick(String val);
    }

    /**
     * Must be set whenever okCallback is, since OK reads its appPubDir to build the path.
     */
    public MainActivity targetActivity;
    public Callback okCallback;
    public Callback cancelCallback;
    public String message;
    /**
     * Also decides the layout: onCreateDialog calls name.length(), so it must not be null, and an
     * empty one leaves out the edit box.
     */
    public String name;

    /**
     * sourcePath is the file the caller copies once a name is given; the dialog itself only
     * names the target.
     */
    public static Fragment_Name newInstance(String message, String suggestedName, String sourcePath) {
        return new Fragment_Name().make(message, suggestedName, sourcePath);
    }

    public Fragment_Name make(String message, String name, String path) {
        this.message = message;
        this.name = name;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        input.setText(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
        // Only a suggested name gets an edit box.
        if (name.length() > 0) builder.setView(input);
        // The null listener is replaced by onOk's, so the button does not dismiss on its own
        // before the name is checked.
        builder.setPositiveButton(R.string.Ok, null);
        if (cancelCallback != null) {
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelCallback.onClick("");
                }
            });
        }
        final AlertDialog dialog = builder.create();
        onOk(dialog, new View.OnClickListener() {
            public void onClick(View v) {
                String val = input.getText().toString().trim();
                // Only a dialog with okCallback refuses an empty name; a plain message's OK just
                // closes.
                if (okCallback != null && val.length() == 0) {
                    input.setError(getString(R.string.errEmptyName));
                    return;
                }
                dialog.dismiss();
                if (okCallback != null) okCallback.onClick(targetActivity.appPubDir + val + ".png");
            }
        });
        return dialog;
    }

    /**
     * Makes ok the dialog's OK handler once it shows. ok dismisses the dialog itself, so that a
     * refused name keeps it open.
     */
    public static void onOk(final AlertDialog dialog, final View.OnClickListener ok) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                // getButton has no button to return before the dialog is shown, hence the show
                // listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok);
            }
        });
    }
}
