/*
 * Fragment that shows one value and its unit in two text views from an inflated layout, and
 * exposes both views so a host can update them. The views exist only after onCreateView has run;
 * before that both getters return null.
 */
package app.lorretec.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.ChartSettings;
import app.base.ViewIds;

public class DataFragment extends Fragment {
    public TextView getValueText() {
        return valueText;
    }

    public TextView getUnitText() {
        return unitText;
    }

    private TextView valueText;
    private TextView unitText;


    public DataFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup root = (ViewGroup) inflater.inflate(ChartSettings.dataFragmentLayout,
                container, false);
        valueText = root.findViewById(ViewIds.dataValueText);
        // A dash stands in until a value is set, and the unit starts empty.
        valueText.setText("-");
        unitText = root.findViewById(ViewIds.dataUnitText);
        unitText.setText("");
        // Each touch on the root asks its parent not to intercept touch events, so an enclosing
        // scrolling parent does not take the gesture. Returning false leaves the event unconsumed.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                root.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        return root;
    }

    /**
     * The position argument is not used, so this builds the same fragment as the no-argument
     * constructor.
     */
    public DataFragment(int position) {
    }
}
