// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment): wraps android.app.FragmentTransaction.
package androidx.fragment.app;

/**
 * Offers only replace, addToBackStack and commit, far fewer than AndroidX.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
