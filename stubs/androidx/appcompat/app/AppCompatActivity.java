// Stand-in for androidx.appcompat.app.AppCompatActivity (AppCompat): the platform action bar shows the toolbar.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    // Needs a theme without a window action bar
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
