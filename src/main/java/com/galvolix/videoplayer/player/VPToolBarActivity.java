package com.galvolix.videoplayer.player;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.videoplayer.R;

/**
 * Sets the layout's toolbar (id toolbar) as the action bar when the content view is set.
 */
public abstract class VPToolBarActivity extends AppCompatActivity {

  private Toolbar mToolbar;

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    mToolbar = findViewById(R.id.toolbar);
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
    }
  }

  /** The layout's toolbar, or null when it has none. */
  public Toolbar getToolBar() {
    return mToolbar;
  }
}
