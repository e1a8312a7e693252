// Stand-in for androidx.preference.SwitchPreferenceCompat (AndroidX Preference): a row that switches a boolean.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;
import android.widget.TextView;

public class SwitchPreferenceCompat extends Preference {

    private final boolean defaultValue;

    // Attribute android:defaultValue
    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.defaultValue});
        defaultValue = values.getBoolean(0, false);
        values.recycle();
    }

    private boolean isChecked() {
        return getSharedPreferences().getBoolean(getKey(), defaultValue);
    }

    @Override
    void onClick() {
        boolean value = !isChecked();
        if (callChangeListener(value)) {
            getSharedPreferences().edit().putBoolean(getKey(), value).apply();
            notifyChanged();
        }
    }

    // The title with the switch showing the value
    @Override
    TextView titleView(Context context) {
        // The title itself becomes the switch, where AndroidX puts a separate switch widget beside
        // the title.
        Switch view = new Switch(context);
        view.setChecked(isChecked());
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }
}
