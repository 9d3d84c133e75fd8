package app.compat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base activity whose action bar is a Toolbar from the activity's own layout.
 */
public class CompatActivity extends AppCompatActivity {

    protected void setActionBarToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    protected ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }
}
