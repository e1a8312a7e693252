// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment): hands the work to android.app.Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {

    // The manager of the activity this fragment is added to
    public final FragmentManager getParentFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
