/*
 * Inflates audio rows and fills each one with title, artist, readable size and a checked marker.
 * The static bind method does all the filling. It is shared by bindView here and by the expandable
 * artist list, so both lists show the same check state, taken from the share callback.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.AudioFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.util.List;

/**
 * Audio tracks with title, artist and size; AudioExpandableListAdapter uses the same rows.
 */
public class AudioAdapter extends MediaAdapter<AudioFile> {

    public AudioAdapter(Context context, List<AudioFile> files, MediaFragment.ShareCallback shareCallback) {
        super(context, files, shareCallback);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.audio_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, AudioFile file) {
        bind(view, file, getShareCallback());
    }

    static void bind(View view, AudioFile file, MediaFragment.ShareCallback shareCallback) {
        // MediaAdapter.getItem returns null for an out-of-range position, and the row is then left
        // as inflated or as last bound.
        if (file == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title)).setText(file.getTitle());
        ((TextView) view.findViewById(R.id.artist)).setText(file.getArtist());
        ((TextView) view.findViewById(R.id.size)).setText(Utility.getReadableFileSize(file.getSize()));
        // INVISIBLE, not GONE, keeps the row the same size whether it is checked or not; a null
        // callback shows every row as unchecked.
        view.findViewById(R.id.ll_active).setVisibility(shareCallback != null && shareCallback.isChecked(file) ? View.VISIBLE : View.INVISIBLE);
    }
}
