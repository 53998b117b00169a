/*
 * Shared base for the app's dialogs: each one uses the XwTheme_Alert style. Subclasses override
 * attachTo to bind their views and call this version first, which clears the window background and
 * stores the owning fragment.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatDialog;

import com.melrolix.directbox.R;

import app.ui2.BaseDialogFragment;

public abstract class BaseDialog extends AppCompatDialog {
    public boolean ready;
    public final Context context;
    public BaseDialogFragment listener;

    public BaseDialog(Context context) {
        super(context, R.style.XwTheme_Alert);
        this.context = context;
    }

    public void attachTo(BaseDialog dialog, BaseDialogFragment fragment) {
        // Without a window, neither the background nor the listener is set, so listener stays
        // null.
        if (dialog.getWindow() == null) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.listener = fragment;
    }
}
