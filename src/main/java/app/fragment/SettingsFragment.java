/*
 * Builds the settings screen from R.xml.settings_fragment. The two list preferences show their
 * selected entry as summary, both at bind time and after each change. Tapping the clear-favourites
 * item removes every key from the "FavoriteRoutes" preferences file. onCreate sets the title and
 * marks the menu item at index 4. onCreateView paints the list background white.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.obremex.vtlive.R;

import java.util.Map;

// Display application settings available
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Returning true marks the click as handled; the key is compared ignoring case before anything
     * is removed.
     */
    private Preference.OnPreferenceClickListener clearRoutesListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Delete all favourite routes for application
            if (preference.getKey()
                    .equalsIgnoreCase("pref_key_clear_fav_routes"))
            {
                // Remove all favourite keys
                SharedPreferences prefs = getActivity()
                        .getSharedPreferences("FavoriteRoutes", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Clear all the keys for preference
                Map<String, ?> keys = prefs.getAll();
                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Removes each key present in the file, applying the editor after each
                    // removal.
                    editor.remove(entry.getKey()).apply();
                }

                // The toast is shown only on the clear-favourites path.
                Toast.makeText(getActivity(), "Favourite routes cleared!", Toast.LENGTH_LONG).show();
            }

            return true;
        }
    };

    // Summary updater showing the selected entry of list preferences
    private Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Get current value and apply summary
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value matches no entry value, and the
                // summary is then cleared to null.
                int index = listPreference.findIndexOfValue(newValue.toString());

                preference.setSummary(index >= 0
                        ? listPreference.getEntries()[index]
                        : null);
            }

            // Returning true lets the preference save the new value.
            return true;
        }
    };

    // Method to bind summary updater for preference
    private void bindPreference(Preference preference)
    {
        // Registers the updater, then calls it once with the stored value, so the summary is
        // correct before any change is made.
        if (preference instanceof ListPreference) {
            preference.setOnPreferenceChangeListener(summaryUpdater);

            summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
        } else {
            preference.setOnPreferenceChangeListener(summaryUpdater);

            // Non-list preferences read a boolean; the updater leaves their summary alone, since
            // it acts only on ListPreference. getBoolean throws ClassCastException if the key
            // holds another type.
            summaryUpdater.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), false));
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before findPreference, which looks keys up in the tree loaded here.
        setPreferencesFromResource(R.xml.settings_fragment, rootKey);

        // Bind the summaries for preferences
        bindPreference(findPreference("pref_key_map_style"));
        bindPreference(findPreference("pref_key_map_font"));
        findPreference("pref_key_clear_fav_routes").setOnPreferenceClickListener(clearRoutesListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle("Settings");

        // Find item from the navigation item and mark as selected
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        // Marks the menu item at index 4 as the current screen.
        navigationView.getMenu().getItem(4).setChecked(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The view is painted white only when the superclass returned one.
        if (v != null)
            v.setBackgroundColor(Color.WHITE);

        return v;
    }
}
