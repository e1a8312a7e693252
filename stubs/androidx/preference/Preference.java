// Stand-in for androidx.preference.Preference (AndroidX Preference): a row with title and summary, its value in the default SharedPreferences.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    private final Context context;
    private final String key;
    final CharSequence title;
    private CharSequence summary;
    private OnPreferenceClickListener clickListener;
    private OnPreferenceChangeListener changeListener;
    // The list showing this preference
    BaseAdapter adapter;

    // Attributes android:title, android:key, android:summary
    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray values = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.title, android.R.attr.key, android.R.attr.summary});
        title = values.getText(0);
        key = values.getString(1);
        summary = values.getText(2);
        values.recycle();
    }

    public String getKey() {
        return key;
    }

    public Context getContext() {
        return context;
    }

    public void setSummary(CharSequence summary) {
        // Redraws even when the summary is unchanged; AndroidX notifies only on a change.
        this.summary = summary;
        notifyChanged();
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    // A tap on the row: the preference's own action, then the click listener
    void performClick() {
        // Runs even for a disabled row and ignores the listener's result, unlike AndroidX, which
        // checks isEnabled and on false may open an intent or fragment.
        onClick();
        if (clickListener != null) {
            clickListener.onPreferenceClick(this);
        }
    }

    void onClick() {
    }

    // Whether a newly chosen value may be stored
    boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fixed black and gray text and 16dp/12dp padding stand in for AndroidX's themed row layout.
     */
    View getView(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        TextView titleView = titleView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        row.addView(titleView);
        if (summary != null) {
            TextView summaryView = new TextView(context);
            summaryView.setText(summary);
            summaryView.setTextColor(Color.GRAY);
            row.addView(summaryView);
        }
        return row;
    }

    TextView titleView(Context context) {
        return new TextView(context);
    }
}
