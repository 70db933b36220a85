/*
 * Feeds an expandable list in which each group is an artist name and its children are that
 * artist's tracks, looked up in the map by name. changeList swaps both structures together. Every
 * group and child accessor resolves a position through mArtists and then mFiles. Child rows reuse
 * AudioAdapter.bind and pass short and long taps, with the track and its indices, to the listener
 * set through setChildItemClickListener.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.AudioFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Artists as groups, each with its tracks as children; taps on a track go to the listener.
 */
public class AudioExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    private final MediaFragment.ShareCallback mShareCallback;
    private List<String> mArtists;
    /**
     * Keyed by artist name; each name in mArtists needs a key here, or getChildrenCount and
     * getItem fail on the null list.
     */
    private Map<String, List<AudioFile>> mFiles;
    private OnChildItemClick mChildItemClickListener;

    public AudioExpandableListAdapter(Context context, List<String> artists, Map<String, List<AudioFile>> files,
                                      MediaFragment.ShareCallback shareCallback) {
        mContext = context;
        mShareCallback = shareCallback;
        // Goes through changeList so null arguments get the same empty defaults as later updates.
        changeList(artists, files);
    }

    /** Null lists count as empty. */
    public void changeList(List<String> artists, Map<String, List<AudioFile>> files) {
        mArtists = artists != null ? artists : new ArrayList<String>();
        mFiles = files != null ? files : new HashMap<String, List<AudioFile>>();
        notifyDataSetChanged();
    }

    public void setChildItemClickListener(OnChildItemClick listener) {
        mChildItemClickListener = listener;
    }

    public AudioFile getItem(int groupPosition, int childPosition) {
        // Example: with artists [A, B], groupPosition 1 reads mFiles.get("B") and then that list's
        // element at childPosition.
        return mFiles.get(mArtists.get(groupPosition)).get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return mArtists.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mFiles.get(mArtists.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return mArtists.get(groupPosition);
    }

    @Override
    public AudioFile getChild(int groupPosition, int childPosition) {
        return getItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false: after changeList the
        // same id can name a different artist.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.artist_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getGroup(groupPosition));
        ((TextView) convertView.findViewById(R.id.size)).setText(String.valueOf(getChildrenCount(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_item, parent, false);
        }
        final AudioFile file = getItem(groupPosition, childPosition);
        AudioAdapter.bind(convertView, file, mShareCallback);
        // Listeners are set again on every bind, so a recycled row reports the file and indices it
        // now shows, not those from its earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after the rows were built
                // still receives taps.
                if (mChildItemClickListener != null) {
                    mChildItemClickListener.onChildClick(file, v, groupPosition, childPosition);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mChildItemClickListener != null) {
                    mChildItemClickListener.onLongChildClick(file, v, groupPosition, childPosition);
                }
                // Returns true even when no listener is set, so the long press is consumed and no
                // plain click follows it.
                return true;
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public interface OnChildItemClick {
        /**
         * The object passed is the AudioFile shown in the tapped row.
         */
        void onChildClick(Object object, View view, int groupIndex, int childIndex);

        void onLongChildClick(Object object, View view, int groupIndex, int childIndex);
    }
}
