/*
 * Shows the device's images from MediaStore in two tabs: a flat grid of all photos, and a list of
 * buckets that opens a second grid scrolled to the chosen bucket. One adapter backs both grids. A
 * cursor loader fills it with photos sorted so the camera bucket comes first, and the same list is
 * grouped into the category adapter. Tapping a photo toggles its share selection through the
 * adapter, and long-pressing opens it. The syncRequired flag makes the next tab switch redraw the
 * other grid. Tab switches are ignored while the adapter reports a load in progress.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.activity.MediaActivity;
import com.galvolix.bluetooth_app_sender_apk.adapter.PhotosCategoryAdapter;
import com.galvolix.bluetooth_app_sender_apk.adapter.PhotosStickyGridAdapter;
import com.galvolix.bluetooth_app_sender_apk.data.SafeCursorLoader;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.model.PhotoFile;
import com.galvolix.bluetooth_app_sender_apk.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for managing photos fragment
 */

public class PhotosFragment extends MediaFragment {

    /**
     * Projection columns
     */
    private final String[] PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE

    };
    /**
     * Source of the loaded images
     */
    private static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Column indexes into PROJECTION, so each must match the position of its column there; index
     * 0, the _ID column, has no constant and parseCursor does not read it.
     */
    public static final int COL_DATA = 1;
    public static final int COL_MIME_TYPE = 2;
    public static final int COL_DATE_MODIFIED = 3;
    public static final int COL_TITLE = 4;
    public static final int COL_BUCKET_ID = 5;
    public static final int COL_BUCKET_DISPLAY_NAME = 6;
    public static final int COL_SIZE = 7;

    /**
     * Tab ids passed to selectTab and stored in mCurrentTab; selectTab treats any value other than
     * CATEGORY_TAB as the all-photos tab.
     */
    private static int ALL_TAB = 0;
    private static int CATEGORY_TAB = 1;
    @BindView(R.id.photos_grid)
    StickyGridHeadersGridView mPhotosGrid;
    /**
     * Detail grid for the category tab; it shares mAdapter with mPhotosGrid, so a category click
     * only scrolls it to that bucket's section.
     */
    @BindView(R.id.expanded_sticky_grid)
    StickyGridHeadersGridView mExpandedPhotosGrid;
    @BindView(R.id.category_list)
    ListView mCategoriesList;

    /**
     * Created in onCreateView before the loader starts; its loading flag gates tab switches,
     * reselects and refreshes.
     */
    PhotosStickyGridAdapter mAdapter;
    /**
     * Stays null until the first finished load reaches refreshCategories; after that it only
     * receives new data.
     */
    PhotosCategoryAdapter mCategoryAdapter;
    @BindView(R.id.loading)
    RelativeLayout mLoading;
    @BindView(R.id.all_tab)
    FrameLayout mAllTab;
    @BindView(R.id.category_tab)
    FrameLayout mCategoryTab;
    @BindView(R.id.all_text_view)
    TextView mAllTextView;
    @BindView(R.id.category_text_view)
    TextView mCategoryTextView;
    @BindView(R.id.simple_tabs_container)
    LinearLayout mTabsContainer;
    /**
     * Set when a tap redraws only the tapped cell, so the next selectTab calls
     * notifyDataSetChanged and the grid that becomes visible shows the new check marks; that call
     * or clearSelections clears it.
     */
    private boolean syncRequired;
    /**
     * Using for only analyze is within category state at all
     *
     * @return - Whether selected category tab and showing detail of the category or not
     */
    private boolean inExpandingMode() {
        // True only while the category tab is current and the detail grid is shown;
        // selectTab(CATEGORY_TAB) hides that grid, so callers must read this before switching
        // tabs.
        return mCurrentTab == CATEGORY_TAB
                && mExpandedPhotosGrid.getVisibility() == View.VISIBLE;
    }

    /**
     * Currently selected tab, -1 when none was selected yet
     */
    private int mCurrentTab = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup aContainer, @Nullable Bundle aSavedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photos, aContainer,
                false);
        // Binding must come before initPhotosGrid, which configures the bound grids.
        ButterKnife.bind(this, rootView);

        initPhotosGrid();

        // The adapter starts with no data; initPhotosGrid has already run, but its listeners read
        // mAdapter only when a cell is clicked.
        mAdapter = new PhotosStickyGridAdapter(getActivity(), null, getShareListener());

        mAdapter.setEmptyView(rootView.findViewById(R.id.no_data));
        mPhotosGrid.setAreHeadersSticky(false);
        mPhotosGrid.setAdapter(mAdapter);
        // The same adapter instance is on both grids, so a selection toggled in one is in the
        // other's data too.
        mExpandedPhotosGrid.setAdapter(mAdapter);
        // Loader id 1 belongs to the activity's loader manager; initLoader reuses a loader already
        // registered under that id, and forceLoad starts a fresh query either way.
        getActivity().getSupportLoaderManager().initLoader(1, null, mLoadingCallback).forceLoad();

        mAllTab.setAlpha(0.8F);
        mCategoryTab.setAlpha(0.8F);

        mAllTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(ALL_TAB);
            }
        });
        mCategoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(CATEGORY_TAB);
            }
        });
        return rootView;
    }

    private void initPhotosGrid() {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        //Pixel size used for padding and item spacing
        float gridSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
        int gridPadding = (int) gridSpace;
        int numColumnGrid = 3;
        // Three columns leave four gaps of gridSpace: two side paddings and two spacings. Example:
        // a 1080 px screen at density 2.75 gives gridSpace 11 px, so (1080 - 44) / 3 = 345.33,
        // truncated to 345 px per column.
        int itemWidth = (int) ((screenWidth - (4 * gridSpace)) / numColumnGrid);
        mPhotosGrid.setNumColumns(numColumnGrid);
        mExpandedPhotosGrid.setNumColumns(numColumnGrid);
        mPhotosGrid.setColumnWidth(itemWidth);
        mExpandedPhotosGrid.setColumnWidth(itemWidth);
        // NO_STRETCH keeps the computed width instead of letting the grid widen columns to fill
        // leftover pixels.
        mPhotosGrid.setStretchMode(GridView.NO_STRETCH);
        mExpandedPhotosGrid.setStretchMode(GridView.NO_STRETCH);
        mPhotosGrid.setPadding(gridPadding, 0, gridPadding, (int) getResources().getDimension(R.dimen.footer_height));
        mExpandedPhotosGrid.setPadding(gridPadding, 0, gridPadding, (int) getResources().getDimension(R.dimen.footer_height));
        mPhotosGrid.setHorizontalSpacing(gridPadding);
        mExpandedPhotosGrid.setHorizontalSpacing(gridPadding);
        mPhotosGrid.setVerticalSpacing(gridPadding);
        mExpandedPhotosGrid.setVerticalSpacing(gridPadding);
        // Both grids route taps through itemClicked with a position in mAdapter, which both of
        // them show.
        mPhotosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition,
                                    long aId) {
                itemClicked(aView, aPosition);
            }
        });
        mExpandedPhotosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition,
                                    long aId) {
                itemClicked(aView, aPosition);
            }
        });
        // The long press counts as handled only when playMediaFile opened the file; it is false,
        // for example, for an empty path or a file no app can open.
        mPhotosGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return playMediaFile(
                        getActivity(), mAdapter.getItem(position));
            }
        });
        mExpandedPhotosGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return playMediaFile(
                        getActivity(), mAdapter.getItem(position));
            }
        });
        // Converts the tapped category into a cell position in the detail grid. Each earlier
        // category adds its child count rounded up to whole rows, and the aPosition term adds one
        // more row of numColumns cells per earlier category. Example with 3 columns, earlier
        // counts 5 and 2, and a tap at position 2: 6 + 3 + 2 * 3 = 15. mPhotosGrid's column count
        // is used because initPhotosGrid gives both grids 3.
        mCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition,
                                    long aId) {
                int selection = 0;
                for (int index = 0; index < aPosition; index++) {
                    selection += (int)
                            Math.ceil(mCategoryAdapter.getChildCount(
                                    index)
                                    / (double) mPhotosGrid.getNumColumns())
                            * mPhotosGrid.getNumColumns();
                }
                selection += aPosition * mPhotosGrid.getNumColumns();
                mExpandedPhotosGrid.setSelection(selection);
                // Swapping the list for the detail grid leaves mCurrentTab unchanged, and
                // inExpandingMode relies on exactly that combination.
                mExpandedPhotosGrid.setVisibility(View.VISIBLE);
                mCategoriesList.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Toggles the selection of the clicked photo, or removes it when its file no longer exists
     *
     * @param aView     - a {@link View}
     * @param aPosition - a position of {@link MediaFile} list
     */
    private void itemClicked(@NonNull View aView, int aPosition) {
        // A photo whose file was deleted after the load is dropped from the adapter, and nothing
        // is toggled or flagged for sync.
        MediaFile selectedMediaFile = mAdapter.getItem(aPosition);
        if (selectedMediaFile != null) {
            String mediaFilePath = selectedMediaFile.getPath();
            if (!TextUtils.isEmpty(mediaFilePath) && !new File(mediaFilePath).exists()) {
                // The cast holds because the adapter is filled only from parseCursor's PhotoFile
                // lists.
                mAdapter.remove((PhotoFile) selectedMediaFile);
                return;
            }
        }
        boolean isChecked = mAdapter.toggleChecking(selectedMediaFile);
        // Only the tapped cell is redrawn here; the other grid's cells catch up through
        // syncRequired.
        aView.findViewById(R.id.ll_active).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        syncRequired = true;
    }

    /**
     * Whether pressed on back pressed key or not by client
     *
     * @return true for consuming back key event on the fragment, other false for whether pass the event to the parent activity
     */
    @Override
    public boolean onBackPressed() {
        // From the detail grid, back returns to the category list and is consumed. mCurrentTab is
        // reset first, so if selectTab skips the switch during a load, the finished load falls
        // back to the all-photos tab.
        if (inExpandingMode()) {
            mCurrentTab = -1;
            selectTab(CATEGORY_TAB);
            return true;
        }
        //Let caller know it can close activity for the backward trip
        FragmentActivity activity = getActivity();
        // Otherwise the activity handles the back press and false is returned; the cast requires
        // the host to be a MediaActivity.
        if (activity != null) {
            ((MediaActivity) activity).performBackPressed();
        }
        return false;
    }

    private void selectTab(int aTabId) {
        // Skipped while loading; onLoadFinished calls selectTab again once the data is in.
        if (mAdapter.inLoading()) {
            return;
        }
        if (aTabId == CATEGORY_TAB) {
            mAllTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.top_simple_tab_text_color));
            mAllTab.setBackgroundResource(R.drawable.left_radius_tab_bg);
            mCategoryTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.unselected_top_simple_tab));
            mCategoryTab.setBackgroundResource(R.drawable.right_radius_selected_tab);
            mPhotosGrid.setVisibility(View.INVISIBLE);
            mExpandedPhotosGrid.setVisibility(View.INVISIBLE);
            mCategoriesList.setVisibility(View.VISIBLE);
        } else {
            mAllTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.unselected_top_simple_tab));
            mAllTab.setBackgroundResource(R.drawable.left_radius_selected_tab);
            mCategoryTextView.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.top_simple_tab_text_color));
            mCategoryTab.setBackgroundResource(R.drawable.right_radius_tab_bg);
            mPhotosGrid.setVisibility(View.VISIBLE);
            mExpandedPhotosGrid.setVisibility(View.INVISIBLE);
            mCategoriesList.setVisibility(View.INVISIBLE);
        }
        // One redraw of the shared adapter covers cells toggled in whichever grid was visible
        // before.
        if (syncRequired) {
            mAdapter.notifyDataSetChanged();
            syncRequired = false;
        }
        mCurrentTab = aTabId;
    }

    /**
     * onCreateLoader runs only when initLoader finds no loader under id 1; onLoadFinished runs for
     * each delivered cursor.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int aId, @Nullable Bundle aArgs) {
            // The overlay and the adapter flag are cleared again in onLoadFinished; while the flag
            // is set, tab switches and refreshes are skipped.
            mLoading.setVisibility(View.VISIBLE);
            mAdapter.isLoading(true);
            // Newest first by DATE_MODIFIED; the bucket sort in parseCursor is stable, so this
            // order is kept inside each bucket.
            return new SafeCursorLoader(getActivity(), CONTENT_URI, PROJECTION,
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoaderReset(Loader<Cursor> aLoader) {
            // The loader belongs to the activity, so results can arrive after this fragment is
            // detached; they are ignored then.
            if (!isAdded()) {
                return;
            }
            mAdapter.changeList(null);
            mCategoryAdapter.changeList(null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> aLoader, @Nullable Cursor aCursor) {
            if (!isAdded()) {
                return;
            }
            mLoading.setVisibility(View.INVISIBLE);
            // parseCursor returns null for a null or empty cursor, and refreshCategories treats
            // null as no photos.
            List<PhotoFile> photoFileList = parseCursor(aCursor);
            mAdapter.changeList(photoFileList);
            refreshCategories(photoFileList);
            // Cleared before selectTab, which would otherwise return early.
            mAdapter.isLoading(false);
            // Read before selectTab hides the detail grid, then used to reopen it so a reload
            // keeps the open category in view.
            boolean isExpanding = inExpandingMode();
            // On the first load mCurrentTab is still -1, so it lands on the all-photos tab.
            selectTab(mCurrentTab == -1 ? ALL_TAB : mCurrentTab);
            if (isExpanding) {
                mExpandedPhotosGrid.setVisibility(View.VISIBLE);
                mCategoriesList.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Make model {@link PhotoFile} list and sort it
         *
         * @param aCursor - loaded content for photos
         * @return - List of {@link PhotoFile}
         */
        private List<PhotoFile> parseCursor(@Nullable Cursor aCursor) {
            List<PhotoFile> photoList = null;
            // moveToFirst is false for an empty cursor, so photoList stays null.
            if (aCursor != null && aCursor.moveToFirst()) {
                photoList = new ArrayList<PhotoFile>();
                do {
                    String photoData = aCursor.getString(COL_DATA);
                    String photoMimeType = aCursor.getString(COL_MIME_TYPE);
                    long photoDateModified = aCursor.getLong(COL_DATE_MODIFIED);
                    String photoTitle = aCursor.getString(COL_TITLE);
                    long bucketId = aCursor.getLong(COL_BUCKET_ID);
                    String bucketName = aCursor.getString(COL_BUCKET_DISPLAY_NAME);
                    long size = aCursor.getLong(COL_SIZE);

                    photoList.add(new PhotoFile(photoData, photoMimeType, photoDateModified, photoTitle, size, bucketId, bucketName));
                } while (aCursor.moveToNext());

                //Camera bucket first, the other buckets by name
                Collections.sort(photoList, new Comparator<PhotoFile>() {

                    @Override
                    public int compare(PhotoFile aLeft, PhotoFile aRight) {
                        // A camera bucket, in any letter case, sorts before every other bucket;
                        // other buckets are ordered by case-sensitive String.compareTo. Example:
                        // Screenshots, Camera, Downloads sort as Camera, Downloads, Screenshots.
                        if (!aLeft.getBucketName().equalsIgnoreCase(aRight.getBucketName())
                                && "camera".equalsIgnoreCase(aRight.getBucketName())) {
                            return 1;
                        } else if (!aLeft.getBucketName().equalsIgnoreCase(aRight.getBucketName())
                                && "camera".equalsIgnoreCase(aLeft.getBucketName())) {
                            return -1;
                        } else if (aLeft.getBucketName().equalsIgnoreCase(aRight.getBucketName())
                                && "camera".equalsIgnoreCase(aLeft.getBucketName())) {
                            // Two camera photos compare equal, which keeps their date order.
                            return 0;
                        } else {
                            return aLeft.getBucketName().compareTo(aRight.getBucketName());
                        }

                    }
                });
            }
            return photoList;
        }

    };

    /**
     * Groups the photos by bucket and updates the category list
     *
     * @param aPhotoFiles - {@link PhotoFile} list
     */
    private void refreshCategories(@Nullable List<PhotoFile> aPhotoFiles) {
        // Names keep their first-seen order, which after parseCursor's sort is camera first and
        // then the other buckets in order; the contains check keeps each name once.
        ArrayList<String> categoriesName = new ArrayList<String>();
        Map<String, ArrayList<PhotoFile>> categoriesMaps = new HashMap<String, ArrayList<PhotoFile>>();

        if (aPhotoFiles == null) {
            aPhotoFiles = new ArrayList<PhotoFile>();
        }
        for (PhotoFile file : aPhotoFiles) {
            String categoryName = file.getBucketName();
            if (!categoriesName.contains(categoryName)) {
                categoriesName.add(categoryName);
                categoriesMaps.put(categoryName,
                        new ArrayList<PhotoFile>());
            }
            // Photos are grouped by display name, so separate buckets that share a name become one
            // category.
            categoriesMaps.get(categoryName).add(file);
        }

        //Create the adapter once, afterwards only swap its data
        if (mCategoryAdapter == null) {
            mCategoryAdapter = new PhotosCategoryAdapter(getActivity(),
                    categoriesName, categoriesMaps);
            mCategoriesList.setAdapter(mCategoryAdapter);
        } else {
            mCategoryAdapter.changeList(categoriesName, categoriesMaps);
        }
    }

    /**
     * Moves the tabs above the bottom bar, or refreshes the grid when everything was cleared
     */
    @Override
    public void notifyChanged(int aShareListSize, boolean aClearAll) {
        // The margin is shifted by bottom_bar_height on each call rather than set. The caller
        // needs exactly one call with a positive size when the bar appears and one with 0 when it
        // hides; otherwise the offsets stack.
        if (!isAdded()) {
            return;
        }
        if (!aClearAll) {
            if (aShareListSize > 0) {
                //Make room for the bottom bar
                FrameLayout.LayoutParams tabContainLayoutParams = (FrameLayout.LayoutParams) mTabsContainer.getLayoutParams();
                // The cast requires the parent of mTabsContainer to be a FrameLayout.
                tabContainLayoutParams.bottomMargin += getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
                mTabsContainer.setLayoutParams(tabContainLayoutParams);
            } else {
                //Bottom bar is hidden again
                FrameLayout.LayoutParams tabContainLayoutParams = (FrameLayout.LayoutParams) mTabsContainer.getLayoutParams();
                tabContainLayoutParams.bottomMargin -= getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
                mTabsContainer.setLayoutParams(tabContainLayoutParams);
            }
        } else {
            // After a clear-all, a full redraw refreshes both grids; it is skipped while loading.
            if (mAdapter == null || mAdapter.inLoading()) {
                return;
            }
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Used while updating adapter
     */
    @Override
    public void clearSelections() {
        if (!isAdded()) {
            return;
        }
        if (mAdapter == null || mAdapter.inLoading()) {
            return;
        }
        // The full redraw below covers both grids, so no sync is left pending for the next tab
        // switch.
        syncRequired = false;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Just back to top of the list
     */
    @Override
    public void onReselectTab() {
        if (!isAdded()) {
            return;
        }
        if (mAdapter == null || mAdapter.inLoading()) {
            return;
        }
        // Scrolls whichever view is showing: the detail grid, the category list or the all-photos
        // grid.
        if (mCurrentTab == CATEGORY_TAB) {
            if (inExpandingMode()) {
                // smoothScrollBy(0, 0) stops a running fling so it cannot move the list after
                // setSelection jumps to the top.
                mExpandedPhotosGrid.smoothScrollBy(0, 0);
                mExpandedPhotosGrid.setSelection(0);
            } else {
                mCategoriesList.smoothScrollBy(0, 0);
                mCategoriesList.setSelection(0);
            }
        } else {
            mPhotosGrid.smoothScrollBy(0, 0);
            mPhotosGrid.setSelection(0);
        }
    }

}
