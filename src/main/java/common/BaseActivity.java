/*
 * Sets up a shared layout whose toolbar becomes the support action bar. Subclasses can set its
 * title, and the home button finishes the activity.
 */
package common;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltevex.teamleader.R;

/**
 * A screen with a toolbar as its action bar above a container (R.id.content_view) that
 * subclasses fill with a fragment. The toolbar's up arrow closes the screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Has to follow setContentView, since the toolbar can only be found once the layout is
        // inflated.
        setSupportActionBar(toolbar);
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, and then the title is skipped.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar reports for its up arrow; finishing returns
        // to whatever activity lies below, without a parent lookup.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
