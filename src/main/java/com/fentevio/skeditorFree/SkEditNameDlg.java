/*
 * Built in onCreateDialog from the fields that newInstance sets; the caller sets targetActivity
 * before showing it. Its OK handler goes through Fragment_Name.onOk, so the dialog closes itself
 * only after a non-empty name has downloaded. downloadImage is called from that click handler, and
 * any string it returns other than an empty one is shown as the error.
 */
package com.fentevio.skeditorFree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a character's name to find online. OK downloads NAME's skin from the skin server
 * (R.string.skinServerUrl) into the Downloads folder as NAME.png and shows the import list again,
 * where it is listed under Downloads. An empty name is refused; a failed download shows its error
 * in the dialog and nothing is saved.
 */
public class SkEditNameDlg extends DialogFragment {
    public MainActivity targetActivity;
    public String message;
    /**
     * Only picks the OK button's label, Search or Ok; the download is the same either way.
     */
    public boolean search;
    public String initialText;

    public static SkEditNameDlg newInstance(String message, boolean search, String initialText) {
        SkEditNameDlg dlg = new SkEditNameDlg();
        dlg.message = message;
        dlg.search = search;
        dlg.initialText = initialText;
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        input.setText(initialText);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setView(input)
                .setPositiveButton(search ? R.string.Search : R.string.Ok, null)
                .setNegativeButton(R.string.Cancel, null)
                .create();
        Fragment_Name.onOk(dialog, new View.OnClickListener() {
            public void onClick(View v) {
                String name = input.getText().toString().trim();
                if (name.length() == 0) {
                    input.setError(getString(R.string.errEmptyName));
                    return;
                }
                String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + name + ".png";
                // Only the URL gets Uri.encode: a name "a b" is requested as a%20b.png but saved
                // as a b.png.
                String err = targetActivity.downloadImage(getString(R.string.skinServerUrl) + Uri.encode(name) + ".png", target);
                if (!"".equals(err)) {
                    // Built from the unchanged message each time, so a second failure replaces the
                    // first error instead of adding to it.
                    dialog.setMessage(message + "\n\n" + err);
                    return;
                }
                dialog.dismiss();
                targetActivity.showImportDialog();
            }
        });
        return dialog;
    }
}
