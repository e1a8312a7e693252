// Stand-in for androidx.preference.PreferenceFragmentCompat (AndroidX Preference): lists the preferences of an XML resource.
package androidx.preference;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {

    private final List<Preference> preferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here; AndroidX passes the one set in the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    // Tags Preference, ListPreference, SwitchPreference(Compat) are rows; others (PreferenceScreen) hold them
    public void setPreferencesFromResource(int preferencesResId, String key) {
        // The key is ignored, so the whole resource is read; AndroidX roots the screen at the
        // preference with that key.
        preferences.clear();
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName().substring(parser.getName().lastIndexOf('.') + 1)) {
                    case "Preference" -> preferences.add(new Preference(getContext(), parser));
                    case "ListPreference" -> preferences.add(new ListPreference(getContext(), parser));
                    case "SwitchPreference", "SwitchPreferenceCompat" -> preferences.add(new SwitchPreferenceCompat(getContext(), parser));
                    // Other tags, such as PreferenceCategory or EditTextPreference, are skipped
                    // and give no row; AndroidX inflates them.
                    default -> { }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad preferences resource", e);
        }
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return preferences.size();
            }

            public Preference getItem(int position) {
                return preferences.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position).getView(parent.getContext());
            }
        };
        for (Preference preference : preferences) {
            preference.adapter = adapter;
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> preferences.get(position).performClick());
        return list;
    }
}
