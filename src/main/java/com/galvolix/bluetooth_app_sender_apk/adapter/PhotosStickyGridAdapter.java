/*
 * Adapts photos to a grid with sticky section headers. Each tile loads its image through Glide and
 * shows a checked marker taken from the share callback. The header for a position is the bucket
 * name of the photo at that position. The header library groups adjacent positions that have equal
 * header ids, so a bucket forms one section only when its photos sit next to each other in the
 * list.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.PhotoFile;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * Photo tiles under a header row per bucket; one instance backs both photo grids.
 */
public class PhotosStickyGridAdapter extends MediaAdapter<PhotoFile> implements StickyGridHeadersSimpleAdapter {

    public PhotosStickyGridAdapter(Context context, List<PhotoFile> files, MediaFragment.ShareCallback shareCallback) {
        super(context, files, shareCallback);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.photo_grid_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, PhotoFile photo) {
        // getItem gives null past the end of the list, and the tile is then left unbound.
        if (photo == null) {
            return;
        }
        MediaFragment.ShareCallback shareCallback = getShareCallback();
        View active = view.findViewById(R.id.ll_active);
        // Read from the callback on every bind, so after a toggle, a call to notifyDataSetChanged
        // updates the marker.
        active.setVisibility(shareCallback != null && shareCallback.isChecked(photo) ? View.VISIBLE : View.INVISIBLE);
        Glide.with(context).load(photo.getPath())
                .placeholder(R.drawable.img_placeholder)
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.image));
    }

    /**
     * Photos of one bucket share a header; the list is sorted so that each bucket is contiguous.
     */
    @Override
    public long getHeaderId(int position) {
        PhotoFile photo = getItem(position);
        // The id is the name's hashCode, so different names with the same hash also share a header
        // when adjacent; photos without a bucket name all get 0.
        return photo == null || photo.getBucketName() == null ? 0 : photo.getBucketName().hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticky_group_item, parent, false);
        }
        PhotoFile photo = getItem(position);
        ((TextView) convertView.findViewById(R.id.sticky_title)).setText(photo == null ? "" : photo.getBucketName());
        return convertView;
    }
}
