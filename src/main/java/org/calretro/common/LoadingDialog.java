/*
 * Non-cancelable dialog that inflates the progress layout and puts the message field into its
 * message TextView.
 */
package org.calretro.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class LoadingDialog extends Dialog {

    private String message;

    /**
     * Does nothing when the layout has no view with that id.
     */
    private void setMessage(int viewId, String message) {
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        setMessage(R.id.message, message);

        // Neither back nor an outside touch closes it, so it goes away only through dismiss().
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    protected LoadingDialog(Context context) {
        super(context);
    }
}
