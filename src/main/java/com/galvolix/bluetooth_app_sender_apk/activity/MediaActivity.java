/*
 * Hosts four media pages (photo, video, audio, file) in a tabbed pager and keeps one selection
 * list, mShareFiles, which the pages and a title search list read and change through the
 * ShareCallback methods toggle, isChecked and validateShareList. Selection changes made here end
 * in setSelectedCount, which shows or hides the bottom send bar and tells some pages to refresh.
 * Search swaps the tabs for an overlay. Each text change restarts a cursor loader over the
 * external MediaStore files table, whose rows are parsed into MediaFile objects for the search
 * adapter. Sending builds a share intent from the selected paths that still exist and lets the
 * user pick a target app in a dialog. It also sets mClearSelection, so the selection is cleared
 * when the activity starts again.
 */
package com.galvolix.bluetooth_app_sender_apk.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.IntentChooserAdapter;
import com.galvolix.bluetooth_app_sender_apk.adapter.SearchListAdapter;
import com.galvolix.bluetooth_app_sender_apk.adapter.ViewPagerAdapter;
import com.galvolix.bluetooth_app_sender_apk.data.SafeCursorLoader;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Logger;
import com.galvolix.bluetooth_app_sender_apk.utils.PermissionUtils;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;
import com.google.android.material.tabs.TabLayout;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MediaActivity extends ToolBarActivity implements MediaFragment.ShareCallback {

    /**
     * Column positions into SEARCH_PROJECTION; each index must match that array's order, because
     * parseCursor reads rows only by these numbers.
     */
    public static final int COL_TITLE_INDEX = 0;
    public static final int COL_SIZE_INDEX = 1;
    public static final int COL_DATA_INDEX = 2;
    public static final int COL_DATE_MODIFIED_INDEX = 3;
    public static final int COL_MIME_TYPE_INDEX = 4;
    public static final int COL_MEDIA_TYPE_INDEX = 5;
    /**
     * Intent extra key for the pager page to open first; initPager reads it with 0 as the default.
     */
    private static final String EXTRA_TAB_INDX = "EXTRA_TAB_INDX";
    /**
     * Columns requested by the search loader, in the order the COL_*_INDEX constants assume.
     */
    private static final String[] SEARCH_PROJECTION = new String[]{
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.MEDIA_TYPE
    };
    @BindView(R.id.tabs)
    TabLayout mTabLayout;
    @BindView(R.id.media_pager)
    ViewPager mPager;
    @BindView(R.id.send_btn)
    LinearLayout mSendBtn;
    @BindView(R.id.send_bar)
    LinearLayout mSendBar;
    @BindView(R.id.selected_file_count)
    TextView mSelectedFileCount;
    @BindView(R.id.btn_cancel)
    FrameLayout mCancelBtn;
    @BindView(R.id.pager_tabs_container)
    LinearLayout mPagerTabsContainer;
    @BindView(R.id.search_view_container)
    LinearLayout mSearchView;
    @BindView(R.id.seach_edit_query)
    EditText mSearchEditor;
    @BindView(R.id.no_search_result)
    TextView mNoSearchResult;
    @BindView(R.id.sticky_search_list_view)
    StickyListHeadersListView mSearchList;
    @BindView(R.id.search_clear)
    FrameLayout mSearchClear;
    @BindView(R.id.search_view)
    LinearLayout mMyRevealView;
    @BindView(R.id.search_btn_back)
    FrameLayout mSearchBack;
    @BindView(R.id.search_progress)
    ProgressBar mSearchProgress;
    /**
     * Selection shared by all pages and the search list; entries match when both mime type and
     * File-normalised path are equal.
     */
    List<MediaFile> mShareFiles = new ArrayList<>();
    ViewPagerAdapter<MediaFragment> mAdapter;
    private SearchListAdapter mSearchAdapter;
    /**
     * Set once a share target has been launched; onStart then clears the selection, and while it
     * is true setSelectedCount hides the send bar without the slide animation.
     */
    private boolean mClearSelection = false;

    /**
     * Callbacks for the title search loader; only search starts it, restarting loader 6 so each
     * new query replaces the running one.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mSearchCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            mSearchProgress.setVisibility(View.VISIBLE);
            mSearchAdapter.isLoading(true);
            String query = "";

            if (bundle != null) {
                query = bundle.getString("query");
            }

            // An empty query, or one containing the LIKE wildcard "%", is not run; onLoadFinished
            // is called directly with a null cursor, which hides the progress bar and empties the
            // adapter.
            if (TextUtils.isEmpty(query) || query.contains("%")) {
                onLoadFinished(null, null);
                return null;
            }
            // Example: query "beach" becomes "%beach%", bound to the single ?, so any title
            // containing it matches; SQLite's LIKE ignores ASCII case, and onTextChanged already
            // lowercases the text.
            String likeParameter = "%" + query + "%";
            String where = "((" + MediaStore.MediaColumns.TITLE + " LIKE ?))";
            // Also requires a non-zero size and a media type of image, audio or video, so rows
            // with any other media type are not returned.
            String selection = where + " AND (" + MediaStore.MediaColumns.SIZE + " > 0) AND ("
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
            // The provider returns rows newest first by DATE_MODIFIED; parseCursor then regroups
            // them by media type.
            return new SafeCursorLoader(MediaActivity.this, MediaStore.Files.getContentUri("external"),
                    SEARCH_PROJECTION, selection, new String[]{likeParameter},
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            // Results that arrive while the activity is closing do not touch its views.
            if (isFinishing()) {
                return;
            }

            mSearchProgress.setVisibility(View.INVISIBLE);
            // A null or empty cursor hands a null list to changeList.
            mSearchAdapter.changeList(parseCursor(cursor));
            mSearchAdapter.isLoading(false);
        }

        @Nullable
        private List<MediaFile> parseCursor(Cursor cursor) {
            // Returns null rather than an empty list when the cursor is null or has no rows.
            List<MediaFile> mediaFiles = null;
            if (cursor != null && cursor.moveToFirst()) {
                mediaFiles = new ArrayList<>();
                do {
                    String path = cursor.getString(COL_DATA_INDEX);
                    String mimeType = cursor.getString(COL_MIME_TYPE_INDEX);
                    int mediaType = cursor.getInt(COL_MEDIA_TYPE_INDEX);
                    long dateModified = cursor.getLong(COL_DATE_MODIFIED_INDEX);
                    String title = cursor.getString(COL_TITLE_INDEX);
                    long size = cursor.getLong(COL_SIZE_INDEX);
                    mediaFiles.add(new MediaFile(path, mimeType, dateModified, title, size, mediaType));
                } while (cursor.moveToNext());
                // Collections.sort is stable, so rows keep their newest-first order within each
                // media type. The sort is by ascending MEDIA_TYPE constant, which with the
                // platform values puts images before audio and audio before video.
                if (mediaFiles.size() > 0) {
                    Collections.sort(mediaFiles, new Comparator<MediaFile>() {
                        @Override
                        public int compare(MediaFile firstFile, MediaFile secondFile) {
                            if (firstFile.getMediaType() > secondFile.getMediaType()) {
                                return 1;
                            } else if (firstFile.getMediaType() < secondFile.getMediaType()) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                }
                // Logs every result, using the list size as the tag.
                for (MediaFile file : mediaFiles) {
                    Logger.i("SearchItem:" + mediaFiles.size(), file.getTitle() + ", " + file.getMediaType());
                }
            }

            return mediaFiles;
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (isFinishing()) {
                return;
            }

            // Empties the search adapter when the loader resets, unless the activity is finishing.
            mSearchAdapter.changeList(null);
        }
    };

    /**
     * tabIndx picks the first page shown: 0 photo, 1 video, 2 audio, 3 file, in the order
     * initPager adds them.
     */
    public static Intent getStartIntent(Context context, int tabIndx) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(EXTRA_TAB_INDX, tabIndx);
        return intent;
    }

    /**
     * The view is set GONE right after the animation starts, so its visibility changes before the
     * slide finishes.
     */
    public static void slideToBottom(final View view) {
        Animation slideDown = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.bottom_down);
        view.startAnimation(slideDown);
        view.setVisibility(View.GONE);
    }

    /**
     * Visibility becomes VISIBLE only when the animation ends; setSelectedCount also sets it at
     * once after calling this.
     */
    public static void slideToTop(final View view) {
        Animation slideUp = AnimationUtils.loadAnimation(view.getContext(),
                R.anim.bottom_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(slideUp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without read-storage permission the activity closes every time it starts. Otherwise, on
        // returning from a launched share target, the selection is cleared. cancelAll runs before
        // the flag is reset, so setSelectedCount hides the bar without animating.
        if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            finish();
        } else if (mClearSelection) {
            cancelAll();
            mClearSelection = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        // Binding must come before any use of the annotated view fields below.
        ButterKnife.bind(this);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the share intent from the current selection and lets the user choose a
                // receiving app.
                showIntentDialog(getShareIntent());
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAll();
            }
        });
        initPager();
        // Must run before the next line, because it installs the back button's listener that
        // callOnClick triggers.
        prepareSearchView();
        // Running the back listener closes the search overlay at startup: the search container
        // becomes INVISIBLE, the tabs show, and pages 0 to 2 are notified.
        mSearchBack.callOnClick();
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_media, menu);
        return true;
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = super.getSupportParentActivityIntent();
        // Falls back to MainActivity when no parent is declared; CLEAR_TOP closes activities above
        // an existing instance instead of stacking a new one.
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void initPager() {
        // With four pages, a limit of 4 keeps every page's fragment alive while switching tabs.
        mPager.setOffscreenPageLimit(4);
        mAdapter = new ViewPagerAdapter<>(getSupportFragmentManager());
        mAdapter.addFrag(MediaFragment.newInstance(MediaFragment.TYPE_PHOTO),
                MediaFragment.getPageTitle(this, MediaFragment.TYPE_PHOTO));
        mAdapter.addFrag(MediaFragment.newInstance(MediaFragment.TYPE_VIDEO),
                MediaFragment.getPageTitle(this, MediaFragment.TYPE_VIDEO));
        mAdapter.addFrag(MediaFragment.newInstance(MediaFragment.TYPE_AUDIO),
                MediaFragment.getPageTitle(this, MediaFragment.TYPE_AUDIO));
        mAdapter.addFrag(MediaFragment.newInstance(MediaFragment.TYPE_FILE),
                MediaFragment.getPageTitle(this, MediaFragment.TYPE_FILE));

        mPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mPager);

        // Depends on the TabLayout's first child being a LinearLayout of tab views; if it is not,
        // only reselect handling is lost and the stack trace is printed.
        try {
            LinearLayout tabsLayout = (LinearLayout) mTabLayout.getChildAt(0);
            for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                View tabView = tabsLayout.getChildAt(i);
                tabView.setOnClickListener(new OnTabSelected(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPager.setCurrentItem(getIntent().getIntExtra(EXTRA_TAB_INDX, 0));
    }

    @Override
    public boolean toggle(MediaFile file) {
        // Returns the new checked state: false for a null file or path, false when an equal entry
        // was found and removed, true when the file was appended.
        if (file == null || file.getPath() == null) {
            return false;
        }
        if (mShareFiles == null) {
            mShareFiles = new ArrayList<>();
        }
        for (Iterator<MediaFile> iterator = mShareFiles.iterator(); iterator.hasNext(); ) {
            MediaFile f = iterator.next();
            // Example: "/sdcard//a.jpg" and "/sdcard/a.jpg" with the same mime type match, since
            // java.io.File collapses repeated separators.
            if (file.getMimeType().equals(f.getMimeType())
                    && new File(file.getPath()).getPath().equals(new File(f.getPath()).getPath())) {
                iterator.remove();
                setSelectedCount();
                return false;
            }
        }
        mShareFiles.add(file);
        setSelectedCount();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search opens the overlay; the home button closes this activity instead of navigating to
        // the parent.
        switch (item.getItemId()) {
            case R.id.action_search:
                openSearchView();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each value is a pager position; that page receives the current selection count and whether
     * to animate.
     */
    private void sendNotifyChanged(boolean animating, Integer... tabs) {
        for (int i : tabs) {
            mAdapter.getItem(i).notifyChanged(mShareFiles.size(), animating);
        }
    }

    @Override
    public void validateShareList() {
        if (mShareFiles == null) {
            return;
        }
        boolean changed = false;
        for (Iterator<MediaFile> iterator = mShareFiles.iterator(); iterator.hasNext(); ) {
            MediaFile mediaFile = iterator.next();
            // Drops entries that are null, have an empty path, or whose file no longer exists; the
            // send bar is updated only if something was removed.
            boolean addToRemoveList = mediaFile == null || TextUtils.isEmpty(mediaFile.getPath()) || !new File(mediaFile.getPath()).exists();
            if (addToRemoveList) {
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            setSelectedCount();
        }
    }

    @Override
    public boolean isChecked(MediaFile file) {
        if (file == null || file.getPath() == null) {
            return false;
        }
        if (mShareFiles == null) {
            mShareFiles = new ArrayList<>();
        }
        // Uses the same match as toggle, but never changes the list.
        for (MediaFile mediaFile : mShareFiles) {
            if (file.getMimeType().equals(mediaFile.getMimeType()) &&
                    new File(file.getPath()).getPath().equals(new File(mediaFile.getPath()).getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@link android.app.Activity#onBackPressed()}
     */
    public void performBackPressed() {
        // Goes straight to the default back behaviour, skipping this class's search and page
        // handling.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open search overlay closes first. Next, the current page may consume
        // back by returning true. Only then does the default behaviour run.
        if (isInSearchMode()) {
            closeSearchView();
        } else {
            MediaFragment fragment = mAdapter.getItem(mPager.getCurrentItem());
            if (fragment == null || !fragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    public void setSelectedCount() {
        // The bar slides, and pages 0 and 2 are notified, only when its visibility changes. The
        // count text, background and enabled state are set on every call.
        int selections = mShareFiles.size();

        if (selections > 0) {
            if (mSendBar.getVisibility() != View.VISIBLE) {
                slideToTop(mSendBar);
                mSendBar.setVisibility(View.VISIBLE);
                sendNotifyChanged(false, 0, 2);
            }
            mSendBar.setBackgroundResource(R.drawable.send_btn_bg_active);
            // Example: three selections show "(3)".
            mSelectedFileCount.setText("(" + selections + ")");
            mSendBar.setEnabled(true);
        } else {
            if (mSendBar.getVisibility() == View.VISIBLE) {
                // After a share (mClearSelection true) the bar is hidden at once instead of
                // sliding down.
                if (!mClearSelection) {
                    slideToBottom(mSendBar);
                } else {
                    mSendBar.setVisibility(View.GONE);
                }

                sendNotifyChanged(false, 0, 2);
            }
            mSendBar.setBackgroundResource(R.drawable.send_btn_bg_disabled);
            mSelectedFileCount.setText("");
            mSendBar.setEnabled(false);
        }
    }

    private void cancelAll() {
        // The list is emptied first, so the refreshed search rows, the send bar and every page all
        // see an empty selection.
        mShareFiles.clear();
        if (isInSearchMode() && !mSearchAdapter.isEmpty()) {
            mSearchAdapter.notifyDataSetChanged();
        }
        setSelectedCount();
        for (MediaFragment fragment : mAdapter.getList()) {
            fragment.clearSelections();
        }
    }

    private Intent getShareIntent() {
        return Utility.getShareIntent(this, getSelectedItems());
    }

    /**
     * Only paths of files that still exist are passed on; if all were deleted the list is empty.
     */
    private List<String> getSelectedItems() {
        List<String> selectedItems = new ArrayList<>();
        for (MediaFile mediaFile : mShareFiles) {
            if (mediaFile != null && new File(mediaFile.getPath()).exists()) {
                selectedItems.add(mediaFile.getPath());
            }
        }
        return selectedItems;
    }

    /**
     * The dialog lists the activities that resolve the given intent; the chosen one receives a
     * freshly built intent.
     */
    private void showIntentDialog(Intent intent) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.intent_chooser, null, false);
        ListView listView = popupView.findViewById(R.id.lv_intent_chooser);
        final IntentChooserAdapter chooserAdapter = new IntentChooserAdapter(this,
                Utility.getQueryIntentActivities(this, intent));

        listView.setAdapter(chooserAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(MediaActivity.this);
        builder.setView(popupView);
        final AlertDialog alertDialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                alertDialog.dismiss();
                String packageName = chooserAdapter.getItem(position).getPackageName();
                // Rebuilt at click time so it reflects the selection and files as they are now; a
                // null result is reported as file_not_exist.
                final Intent sendIntent = getShareIntent();
                if (sendIntent == null) {
                    Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_LONG).show();
                } else if (!Utility.isApkInstalled(getApplicationContext(), packageName)) {
                    Toast.makeText(getApplicationContext(), R.string.file_not_exist, Toast.LENGTH_LONG).show();
                    chooserAdapter.remove(position);
                } else {
                    sendIntent.setPackage(packageName);
                    startActivity(sendIntent);
                    // Makes onStart clear the selection when the user returns.
                    mClearSelection = true;
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Click listener set on each tab view, remembering that tab's position.
     */
    private class OnTabSelected implements View.OnClickListener {

        int tabIndx;

        OnTabSelected(int tabIndx) {
            this.tabIndx = tabIndx;
        }

        @Override
        public void onClick(View v) {
            // Only a tap on the tab that is already current reaches onReselectTab; other taps do
            // nothing here.
            if (tabIndx == mPager.getCurrentItem()) {
                MediaFragment fragment = mAdapter.getItem(tabIndx);
                fragment.onReselectTab();
            }
        }
    }

    private boolean isInSearchMode() {
        // Search mode is judged only by the container's visibility; closeSearchView sets
        // INVISIBLE, so any state but VISIBLE counts as not searching.
        return mSearchView.getVisibility() == View.VISIBLE;
    }

    private void closeSearchView() {
        Utility.hideSoftKey(this);
        mSearchView.setVisibility(View.INVISIBLE);
        mPagerTabsContainer.setVisibility(View.VISIBLE);
        // Clearing the text triggers onTextChanged, which empties the search adapter.
        mSearchEditor.setText(null);
        // Pages 0, 1 and 2 redraw with animation so selections made during search show on them.
        sendNotifyChanged(true, 0, 1, 2);
    }

    private void openSearchView() {
        // With empty text, onTextChanged hides the no-result label and the clear button before the
        // overlay appears.
        mSearchEditor.setText(null);
        mPagerTabsContainer.setVisibility(View.INVISIBLE);
        mSearchProgress.setVisibility(View.INVISIBLE);
        mSearchView.setVisibility(View.VISIBLE);
        mNoSearchResult.setVisibility(View.INVISIBLE);

        int cx = (mMyRevealView.getLeft() + mMyRevealView.getRight());
        int cy = mMyRevealView.getTop();
        // Example: a view 1080 wide and 168 tall gives a radius of 1080, enough to cover it.
        int radius = Math.max(mMyRevealView.getWidth(), mMyRevealView.getHeight());

        // If the reveal library's classes are missing at runtime, the error is ignored and the
        // view simply appears without animation.
        try {
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(mMyRevealView, cx, cy, 0, radius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(200);
            animator.start();
        } catch (NoClassDefFoundError ignore) {
        }

        mMyRevealView.setVisibility(View.VISIBLE);

        mSearchEditor.requestFocus();
        Utility.showSoftInput(this);
    }

    private void prepareSearchView() {
        mSearchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchView();
            }
        });

        mSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditor.setText(null);
                mSearchEditor.requestFocus();
                Utility.showSoftInput(MediaActivity.this);
            }
        });

        // The adapter starts with a null list and shows mNoSearchResult as its empty view.
        mSearchAdapter = new SearchListAdapter(this, null, this);
        mSearchAdapter.setEmptyView(mNoSearchResult);
        mSearchList.setAdapter(mSearchAdapter);
        mSearchList.setDrawingListUnderStickyHeader(false);
        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchItemClicked(view, (MediaFile) mSearchAdapter.getItem(position));
            }
        });
        mSearchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens the file through MediaFragment.playMediaFile; its return
                // value decides whether the long click is consumed.
                return MediaFragment.playMediaFile(MediaActivity.this, (MediaFile) mSearchAdapter.getItem(position));
            }
        });
        mSearchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Old results are cleared on every text change before any new query starts.
                mSearchAdapter.changeList(null);
                // Example: " Beach " becomes "beach". A query containing "%" shows the clear
                // button but runs no search, so the list stays empty.
                String query = s.toString().toLowerCase().trim();
                if (!TextUtils.isEmpty(query)) {
                    mSearchClear.setVisibility(View.VISIBLE);
                    if (!query.contains("%")) {
                        search(query);
                    }
                } else {
                    mNoSearchResult.setVisibility(View.INVISIBLE);
                    mSearchClear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE only hides the keyboard and consumes the action, since results already load
                // as the text changes; other actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utility.hideSoftKey(MediaActivity.this);
                    return true;
                }
                return false;
            }
        });
    }

    private void searchItemClicked(View view, MediaFile mediaFile) {

        // A null mediaFile skips the existence check and goes straight to toggleChecking.
        if (mediaFile != null) {
            String path = mediaFile.getPath();
            // An empty path counts as existing. Only a non-empty path whose file is gone removes
            // the row, and in that case nothing is toggled.
            boolean isFileExists = TextUtils.isEmpty(path) || new File(path).exists();
            if (!isFileExists) {
                mSearchAdapter.remove(mediaFile);
                return;
            }
        }
        boolean add = mSearchAdapter.toggleChecking(mediaFile);
        // The check overlay on the tapped row is updated directly from the state the adapter
        // returns.
        view.findViewById(R.id.ll_active).setVisibility(add ? View.VISIBLE : View.INVISIBLE);
    }

    private void search(String query) {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        // restartLoader with the fixed id 6 drops the previous loader's results and creates a new
        // one with this query.
        getSupportLoaderManager().restartLoader(6, bundle, mSearchCallback);
    }

}
