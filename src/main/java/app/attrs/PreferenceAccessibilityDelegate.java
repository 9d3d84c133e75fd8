package app.attrs;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import g0.c_2;

/**
 * An accessibility delegate that adds a11y info to {@link Preference} items under another delegate.
 */
@Deprecated
public class PreferenceAccessibilityDelegate extends  androidx.recyclerview.widget.k_2 {
    /**
     * The item accessibility delegate of the superclass.
     *
     * <p>It is the accessibility delegate to set items' {@link c_2}s.
     */
    final androidx.core.view.a_2 superAccessibilityDelegate =
            super.n();

    /**
     * Runs the superclass item delegate first, then adds the Preference's own info to the same
     * node.
     */
    final androidx.core.view.a_2 accessibilityDelegate =
            new androidx.core.view.a_2() {
                @Override
                public void g(View host, c_2 info) {
                    superAccessibilityDelegate.g(host, info);

                    // Looked up when the callback runs, after the constructor has set
                    // recyclerView.
                    int position = recyclerView.e0(host);

                    RecyclerView.g_2 adapter = recyclerView.getAdapter();
                    // Items of other adapters keep only the superclass info.
                    if (!(adapter instanceof androidx.preference.e_2)) {
                        return;
                    }

                    Preference preference = ((androidx.preference.e_2) adapter).C(position);
                    // A position without a Preference keeps only the superclass info.
                    if (preference == null) {
                        return;
                    }

                    preference.V(info);
                }

                @Override
                public boolean j(View host, int action, Bundle args) {
                    return superAccessibilityDelegate.j(host, action, args);
                }
            };

    /**
     * The recycler view which is having the accessibility delegate.
     */
    final RecyclerView recyclerView;

    /**
     * Creates an instance bound to the given {@link RecyclerView}.
     *
     * @param recyclerView The {@link RecyclerView} that this accessibility delegate is bound to
     */
    public PreferenceAccessibilityDelegate(RecyclerView recyclerView) {
        super(recyclerView);
        // Field initializers above have already run by this point; they read recyclerView only
        // inside callbacks, so it is set before first use.
        this.recyclerView = recyclerView;
    }

    /**
     * The item accessibility delegate, which adds {@link Preference} info to the items of
     * {@link #recyclerView}.
     */
    @Override
    public androidx.core.view.a_2 n() {
        // Returned instead of the superclass delegate, so items receive the Preference-aware one.
        return accessibilityDelegate;
    }
};
