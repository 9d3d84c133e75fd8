package app.attrs;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

/**
 * An accessibility delegate that adds a11y info to {@link Preference} items under another delegate.
 */
@Deprecated
public class PreferenceAccessibilityDelegate extends  RecyclerViewAccessibilityDelegate {
    /**
     * The item accessibility delegate of the superclass.
     *
     * <p>It is the accessibility delegate to set items' {@link AccessibilityNodeInfoCompat}s.
     */
    final AccessibilityDelegateCompat superAccessibilityDelegate =
            super.getItemDelegate();

    /**
     * Runs the superclass item delegate first, then adds the Preference's own info to the same
     * node.
     */
    final AccessibilityDelegateCompat accessibilityDelegate =
            new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    superAccessibilityDelegate.onInitializeAccessibilityNodeInfo(host, info);

                    // Looked up when the callback runs, after the constructor has set
                    // recyclerView.
                    int position = recyclerView.getChildAdapterPosition(host);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Items of other adapters keep only the superclass info.
                    if (!(adapter instanceof PreferenceGroupAdapter)) {
                        return;
                    }

                    Preference preference = ((PreferenceGroupAdapter) adapter).getItem(position);
                    // A position without a Preference keeps only the superclass info.
                    if (preference == null) {
                        return;
                    }

                    preference.onInitializeAccessibilityNodeInfo(info);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    return superAccessibilityDelegate.performAccessibilityAction(host, action, args);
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
    public AccessibilityDelegateCompat getItemDelegate() {
        // Returned instead of the superclass delegate, so items receive the Preference-aware one.
        return accessibilityDelegate;
    }
};
