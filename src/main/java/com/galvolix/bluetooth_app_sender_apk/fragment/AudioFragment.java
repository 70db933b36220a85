/*
 * Shows the device's audio files in two switchable views, a flat list and a list grouped by
 * artist. A loader queries the media store newest-first. When it finishes, the cursor becomes
 * AudioFile objects that fill the flat adapter and are regrouped into the expandable adapter, and
 * then a tab is styled and shown. Row clicks from both views go through one handler that drops
 * vanished files or toggles selection, while long clicks play the file. A loading flag on the flat
 * adapter is set when the loader is created and cleared when it finishes, and it gates tab
 * switching and the refresh callbacks.
 */
package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.AudioAdapter;
import com.galvolix.bluetooth_app_sender_apk.adapter.AudioExpandableListAdapter;
import com.galvolix.bluetooth_app_sender_apk.data.SafeCursorLoader;
import com.galvolix.bluetooth_app_sender_apk.model.AudioFile;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Logger;
import com.galvolix.bluetooth_app_sender_apk.widget.AnimatedExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFragment extends MediaFragment {
    private static final Uri CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Columns requested from the media store. Their positions must match the COL_*_INDEX constants
     * below, which parseCursor reads by position, so reordering one without the other reads the
     * wrong column.
     */
    String[] PROJECTION = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DURATION
    };
    public static final int COL_TITLE_INDEX = 0;
    public static final int COL_DATA_INDEX = 1;
    public static final int COL_ARTIST_INDEX = 2;
    public static final int COL_ALBUM_INDEX = 3;
    public static final int COL_ALBUM_ID_INDEX = 4;
    public static final int COL_SIZE_INDEX = 5;
    public static final int COL_DATE_MODIFIED_INDEX = 6;
    public static final int COL_MIME_TYPE_INDEX = 7;
    public static final int COL_DURATION_INDEX = 8;
    private static final int ALL_TAB = 0;
    private static final int CATEGORY_TAB = 1;
    private AudioAdapter mAdapter;
    /**
     * -1 means no tab has been styled yet, and onLoadFinished then falls back to ALL_TAB.
     */
    private int mCurrentTab = -1;
    @BindView(R.id.all_tab)
    FrameLayout mAllTab;
    @BindView(R.id.audio_list_view)
    ListView mListView;
    @BindView(R.id.expandable_list)
    AnimatedExpandableListView mExpandableListView;
    @BindView(R.id.loading)
    RelativeLayout mLoading;
    @BindView(R.id.category_tab)
    FrameLayout mCategoryTab;
    @BindView(R.id.all_text_view)
    TextView mAllTextView;
    @BindView(R.id.category_text_view)
    TextView mCategoryTextView;
    @BindView(R.id.simple_tabs_container)
    LinearLayout mTabsContainer;
    private AudioExpandableListAdapter mAudioExpandableListAdapter;

    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Runs before the query starts. Showing the spinner and setting the loading flag make
            // selectTab, onReselectTab, clearSelections and forced notifyChanged return early
            // until onLoadFinished clears the flag.
            mLoading.setVisibility(View.VISIBLE);
            mAdapter.isLoading(true);
            // No selection or arguments, so every audio row is returned, sorted newest-modified
            // first; the flat list and each artist group keep that order.
            return new SafeCursorLoader(getActivity(), CONTENT_URI,
                    PROJECTION, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results can arrive after the fragment has been detached, and those late deliveries
            // are dropped instead of touching views.
            if (!isAdded()) return;
            mLoading.setVisibility(View.INVISIBLE);
            List<AudioFile> audioList = parseCursor(data);
            mAdapter.changeList(audioList);
            refreshExpandableByArtist(audioList);
            // The flag must be cleared before selectTab, which returns at once while loading.
            // After the first load mCurrentTab is still -1, so ALL_TAB is chosen. On later loads
            // the current tab is passed back, so selectTab returns early and the tab styling stays
            // as it was.
            mAdapter.isLoading(false);
            selectTab(mCurrentTab != -1 ? mCurrentTab : ALL_TAB);
        }

        private List<AudioFile> parseCursor(Cursor data) {
            // A null cursor or one with no rows yields null rather than an empty list, and the
            // callers handle that the same way as a reset.
            if (data == null) return null;
            List<AudioFile> audioList = null;
            if (data.moveToFirst()) {
                audioList = new ArrayList<>();
                // Reads every row in cursor order, pulling each field by its fixed column index.
                do {
                    String path = data.getString(COL_DATA_INDEX);
                    String mime = data.getString(COL_MIME_TYPE_INDEX);
                    long modDate = data.getLong(COL_DATE_MODIFIED_INDEX);
                    String name = data.getString(COL_TITLE_INDEX);
                    String artist = data.getString(COL_ARTIST_INDEX);
                    long albumId = data.getLong(COL_ALBUM_ID_INDEX);
                    String albumName = data.getString(COL_ALBUM_INDEX);
                    long size = data.getLong(COL_SIZE_INDEX);
                    long duration = data.getLong(COL_DURATION_INDEX);
                    Logger.i("Duration::", String.valueOf(duration) + "");
                    AudioFile audioFile = new AudioFile(path, mime, modDate, name, size, albumId, albumName, artist, duration);
                    audioList.add(audioFile);
                } while (data.moveToNext());
            }
            return audioList;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (!isAdded()) return;
            // The loader's cursor is being released, so both adapters drop their data.
            mAdapter.changeList(null);
            refreshExpandableByArtist(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        ButterKnife.bind(this, view);
        // Both adapters start empty and are filled by the loader; both get the parent's share
        // listener.
        mAdapter = new AudioAdapter(getActivity(), null, getShareListener());
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mListView.setAdapter(mAdapter);
        mAudioExpandableListAdapter = new AudioExpandableListAdapter(getActivity(), null, null, getShareListener());
        mExpandableListView.setAdapter(mAudioExpandableListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(view, mAdapter.getItem(position));
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning playMediaFile's result tells the list whether the long press was
                // consumed.
                return playMediaFile(getActivity(), mAdapter.getItem(position));

            }
        });
        // initLoader reuses an existing loader with id 3 on the activity's loader manager if there
        // is one. forceLoad then starts a fresh query either way, so each new view reloads the
        // audio list.
        getActivity().getSupportLoaderManager().initLoader(3, null, mLoadingCallback).forceLoad();
        // Both tabs stay semi-transparent; selectTab marks the chosen one only through background
        // and text colour.
        mAllTab.setAlpha(0.8f);
        mCategoryTab.setAlpha(0.8f);
        mCategoryTextView.setText(getString(R.string.album));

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
        return view;
    }

    /**
     * A file that no longer exists on disk is removed from mAdapter and from the by-artist list,
     * and is not toggled. A null item or an empty path skips the check and goes straight to
     * toggling.
     */
    private void itemClicked(View view, MediaFile item) {
        if (item != null) {
            String path = item.getPath();
            if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
                mAdapter.remove((AudioFile) item);
                refreshExpandableByArtist(mAdapter.getListItems());
                return;
            }
        }
        // The returned flag decides whether the clicked row's ll_active overlay shows.
        boolean checked = mAdapter.toggleChecking(item);
        view.findViewById(R.id.ll_active).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    private void selectTab(int tabIndex) {
        // Does nothing while loading or when the requested tab is already current, so repeated
        // taps cause no restyling.
        if (mAdapter.inLoading() || mCurrentTab == tabIndex) return;
        switch (tabIndex) {
            // Any index other than CATEGORY_TAB, ALL_TAB included, shows the flat list and hides
            // the grouped one.
            default:
                mAllTextView.setTextColor(ContextCompat
                        .getColor(getActivity(), R.color.unselected_top_simple_tab));
                mAllTab.setBackgroundResource(R.drawable.left_radius_selected_tab);
                mCategoryTextView.setTextColor(ContextCompat.getColorStateList(getActivity(),
                        R.color.top_simple_tab_text_color));
                mCategoryTab.setBackgroundResource(R.drawable.right_radius_tab_bg);
                mListView.setVisibility(View.VISIBLE);
                mExpandableListView.setVisibility(View.INVISIBLE);
                mAdapter.notifyDataSetChanged();
                break;
            case CATEGORY_TAB:
                mAllTextView.setTextColor(ContextCompat.getColorStateList(getActivity(),
                        R.color.top_simple_tab_text_color));
                mAllTab.setBackgroundResource(R.drawable.left_radius_tab_bg);
                mCategoryTextView.setTextColor(ContextCompat
                        .getColor(getActivity(), R.color.unselected_top_simple_tab));
                mCategoryTab.setBackgroundResource(R.drawable.right_radius_selected_tab);
                mListView.setVisibility(View.INVISIBLE);
                mExpandableListView.setVisibility(View.VISIBLE);
                mAudioExpandableListAdapter.notifyDataSetChanged();
                break;
        }
        // Recorded only after a real switch; onReselectTab reads it to pick which list to scroll.
        mCurrentTab = tabIndex;
    }


    private void refreshExpandableByArtist(List<AudioFile> data) {
        if (data == null) {
            mAudioExpandableListAdapter.changeList(null, null);
            return;
        }
        // artists keeps the groups in first-appearance order, and the map collects each artist's
        // files. Example: f1 by A, f2 by B and f3 by A give groups [A, B], with A holding [f1, f3]
        // and B holding [f2]. The contains check is linear, so the work grows with files times
        // artists.
        List<String> artists = new ArrayList<>();
        Map<String, List<AudioFile>> audioDataByArtist = new HashMap<>();
        for (AudioFile audioFile : data) {
            // A null artist forms its own group, since ArrayList and HashMap both accept null.
            String audioArtistKey = audioFile.getArtist();
            if (!artists.contains(audioArtistKey)) {
                artists.add(audioArtistKey);
                audioDataByArtist.put(audioArtistKey, new ArrayList<AudioFile>());
            }
            audioDataByArtist.get(audioArtistKey).add(audioFile);
        }
        mAudioExpandableListAdapter.changeList(artists, audioDataByArtist);
        // The listener is replaced on every refresh. Short clicks look the item up by group and
        // child index, while long clicks cast the passed object directly.
        mAudioExpandableListAdapter.setChildItemClickListener(new AudioExpandableListAdapter.OnChildItemClick() {
            @Override
            public void onChildClick(Object object, View view, int groupIndex, int childIndex) {
                itemClicked(view, mAudioExpandableListAdapter.getItem(groupIndex, childIndex));
            }

            @Override
            public void onLongChildClick(Object object, View view, int groupIndex, int childIndex) {
                MediaFragment.playMediaFile(getActivity(), (MediaFile) object);

            }
        });
    }

    @Override
    public void notifyChanged(int count, boolean forceAction) {
        // With forceAction set, both adapters are only redrawn, and that is skipped before the
        // adapter exists or while loading. Otherwise the tabs container's bottom margin moves by
        // one bottom-bar height: up for a positive count and down for zero or less. The resulting
        // margin therefore depends on the sequence of calls, not on the size of count.
        if (!isAdded()) return;
        if (forceAction) {
            if (mAdapter == null || mAdapter.inLoading()) return;
            mAdapter.notifyDataSetChanged();
            mAudioExpandableListAdapter.notifyDataSetChanged();
            return;
        }
        if (count > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTabsContainer.getLayoutParams();
            params.bottomMargin += getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
            mTabsContainer.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTabsContainer.getLayoutParams();
            params.bottomMargin -= getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);
            mTabsContainer.setLayoutParams(params);
        }
    }

    @Override
    public void onReselectTab() {
        if (!isAdded()) return;
        if (mAdapter == null || mAdapter.inLoading()) return;
        if (mCurrentTab == CATEGORY_TAB) {
            // smoothScrollBy(0, 0) stops any fling in progress, so it cannot override the
            // following setSelection(0) jump to the top.
            mExpandableListView.smoothScrollBy(0, 0);
            mExpandableListView.setSelection(0);
        } else {
            mListView.smoothScrollBy(0, 0);
            mListView.setSelection(0);
        }
    }

    @Override
    public void clearSelections() {
        if (!isAdded()) return;
        if (mAdapter == null || mAdapter.inLoading()) return;
        // Redraws both lists so their rows are rebuilt from the current adapter state.
        mAdapter.notifyDataSetChanged();
        mAudioExpandableListAdapter.notifyDataSetChanged();
    }


}
