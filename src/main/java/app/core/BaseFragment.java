package app.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

// Base of the fragments that work on the activity's map and favourites
public class BaseFragment extends Fragment {

    // Gives the fragments the activity's map
    public interface MapProvider {
        GoogleMap getMap();
    }

    // Tells the activity that the favourite stops changed
    public interface BaseFragmentListener {
        void onFavouritesChanged();
    }

    // An empty, transparent view: the map under it stays visible
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view on each call, built in code with no layout, so subclasses that don't override
        // this add nothing over the map.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }
}
