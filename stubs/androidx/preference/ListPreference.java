// Stand-in for androidx.preference.ListPreference (AndroidX Preference): a row whose dialog picks one of its entries.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    // Attributes android:entries, android:defaultValue, android:entryValues
    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray values = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues});
        entries = values.getTextArray(0);
        defaultValue = values.getString(1);
        entryValues = values.getTextArray(2);
        values.recycle();
    }

    public int findIndexOfValue(String value) {
        // Missing entryValues throw NullPointerException here, where AndroidX returns -1;
        // duplicates give the first index, AndroidX the last.
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    // The stored value (or the default) is checked; a choice is stored if the change listener accepts it
    @Override
    void onClick() {
        int checked = findIndexOfValue(getSharedPreferences().getString(getKey(), defaultValue));
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, checked, (dialog, which) -> {
                    dialog.dismiss();
                    String value = entryValues[which].toString();
                    if (callChangeListener(value)) {
                        // Storing here skips notifyChanged, which AndroidX's setValue calls.
                        getSharedPreferences().edit().putString(getKey(), value).apply();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
