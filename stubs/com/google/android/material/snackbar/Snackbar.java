// Stand-in for com.google.android.material.snackbar.Snackbar (Material): shows its text in a platform Toast.
package com.google.android.material.snackbar;

import android.view.View;
import android.widget.Toast;

public class Snackbar {

    public static final int LENGTH_LONG = 0;

    private final Toast toast;

    private Snackbar(Toast toast) {
        this.toast = toast;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        // Any other length, even indefinite, becomes Toast.LENGTH_SHORT.
        return new Snackbar(Toast.makeText(view.getContext(), text,
                duration == LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    // Material shows no action button without a listener, the only use here; a Toast has no button
    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        return this;
    }

    public void show() {
        toast.show();
    }
}
