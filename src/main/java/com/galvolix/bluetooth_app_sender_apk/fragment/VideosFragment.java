/*
 * Lists the device's videos from MediaStore and lets the user check them for sharing or play them.
 * onCreateView builds the adapter first and then starts loader 2, so the callback can mark that
 * adapter as loading. The callback queries every video through SafeCursorLoader, turns the rows
 * into VideoFile objects grouped by bucket, and passes the list to the adapter. A tap toggles a
 * check, or drops a video whose file is gone. A long press plays the video. Tab reselection and
 * forced clears do nothing until loading has finished.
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

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.adapter.VideosAdapter;
import com.galvolix.bluetooth_app_sender_apk.data.SafeCursorLoader;
import com.galvolix.bluetooth_app_sender_apk.model.VideoFile;
import com.galvolix.bluetooth_app_sender_apk.widget.MyStickyListHeadersListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Videos, newest first, under one sticky header per bucket.
 */
public class VideosFragment extends MediaFragment {
    /**
     * This is the external volume's video table, so videos on other volumes never appear.
     */
    private static final Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * The COL_*_INDEX constants below are positions in this array.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DURATION
    };
    /**
     * These must match the order of PROJECTION. A new column is appended to the array and given
     * the next index; inserting one in the middle shifts every later index.
     */
    private static final int COL_DATA_INDEX = 0;
    private static final int COL_MIME_TYPE_INDEX = 1;
    private static final int COL_DATE_MODIFIED_INDEX = 2;
    private static final int COL_TITLE_INDEX = 3;
    private static final int COL_SIZE_INDEX = 4;
    private static final int COL_BUCKET_INDEX = 5;
    private static final int COL_DURATION_INDEX = 6;

    MyStickyListHeadersListView mListView;
    private View mLoading;
    VideosAdapter mAdapter;

    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Runs on the main thread before the query starts. The spinner and the adapter's
            // loading flag stay set until onLoadFinished clears them. While the flag is set,
            // onReselectTab and clearSelections return early.
            mLoading.setVisibility(View.VISIBLE);
            mAdapter.isLoading(true);
            // DATE_MODIFIED holds seconds since the epoch, so DESC puts the newest first before
            // parseCursor regroups the rows.
            return new SafeCursorLoader(getActivity(), CONTENT_URI,
                    PROJECTION, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A result can arrive after the fragment has been detached. In that case the spinner
            // and the adapter are left alone.
            if (!isAdded()) return;
            mLoading.setVisibility(View.INVISIBLE);
            mAdapter.changeList(parseCursor(data));
            mAdapter.isLoading(false);
        }

        // Rows keep the newest-first order inside each bucket; the stable sort by bucket name
        // puts each bucket's videos together under one header.
        private List<VideoFile> parseCursor(Cursor data) {
            List<VideoFile> videos = new ArrayList<>();
            // The cursor is null when SafeCursorLoader's query failed, and moveToFirst is false
            // when there are no rows. Both cases return an empty list without sorting.
            if (data != null && data.moveToFirst()) {
                do {
                    // A null bucket becomes "" so that compareTo never sees null. "" sorts before
                    // every named bucket.
                    String bucket = data.getString(COL_BUCKET_INDEX);
                    videos.add(new VideoFile(data.getString(COL_DATA_INDEX), data.getString(COL_MIME_TYPE_INDEX),
                            data.getLong(COL_DATE_MODIFIED_INDEX), data.getString(COL_TITLE_INDEX),
                            data.getLong(COL_SIZE_INDEX), bucket == null ? "" : bucket,
                            data.getLong(COL_DURATION_INDEX)));
                } while (data.moveToNext());
                // Example: rows Camera (time 30), Download (time 20), Camera (time 10) become
                // Camera 30, Camera 10, Download 20. compareTo is case-sensitive, so "camera"
                // sorts after "Download".
                Collections.sort(videos, new Comparator<VideoFile>() {
                    @Override
                    public int compare(VideoFile left, VideoFile right) {
                        return left.getBucketName().compareTo(right.getBucketName());
                    }
                });
            }
            return videos;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (!isAdded()) return;
            mAdapter.changeList(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);
        mListView = view.findViewById(R.id.videos_list);
        mLoading = view.findViewById(R.id.loading);
        // The adapter starts with no list. The loader fills it once the query completes.
        mAdapter = new VideosAdapter(getActivity(), null, getShareListener());
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(view, mAdapter.getItem(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The result of playMediaFile is returned as is, so false leaves the long press
                // unconsumed.
                return playMediaFile(getActivity(), mAdapter.getItem(position));
            }
        });
        // The loader belongs to the activity's LoaderManager, so id 2 must differ from the ids of
        // other loaders in that activity. initLoader reuses an existing loader 2. forceLoad then
        // runs a new query anyway, so the list is rebuilt each time the view is created.
        getActivity().getSupportLoaderManager().initLoader(2, null, mLoadingCallback).forceLoad();
        return view;
    }

    /**
     * A video whose file is gone is removed instead of toggled.
     */
    private void itemClicked(View view, VideoFile item) {
        // Removal happens only when the path is non-empty and the file no longer exists. No check
        // is toggled in that case. A null item falls through to toggleChecking.
        if (item != null && !TextUtils.isEmpty(item.getPath()) && !new File(item.getPath()).exists()) {
            mAdapter.remove(item);
            return;
        }
        // The row's ll_active overlay mirrors the state that toggleChecking returns.
        boolean checked = mAdapter.toggleChecking(item);
        view.findViewById(R.id.ll_active).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void notifyChanged(int count, boolean forceAction) {
        // Only a forced notification refreshes the rows. The count plays no part here.
        if (forceAction) {
            clearSelections();
        }
    }

    @Override
    public void onReselectTab() {
        if (!isAdded() || mAdapter == null || mAdapter.inLoading()) return;
        // A zero-length smooth scroll stops any running fling, so the jump to the top is not
        // carried further by it.
        mListView.smoothScrollBy(0, 0);
        mListView.setSelection(0);
    }

    @Override
    public void clearSelections() {
        if (!isAdded() || mAdapter == null || mAdapter.inLoading()) return;
        // This only redraws the rows. The checked state itself lives in the adapter.
        mAdapter.notifyDataSetChanged();
    }
}
