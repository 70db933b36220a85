/*
 * Lists photo buckets by name, each with its photo count and its first photo as a thumbnail loaded
 * through Glide. The names give the row order and the map gives each name's photos. changeList
 * replaces both at once and refreshes the list.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.model.PhotoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bucket rows: the first photo, the bucket name and its photo count.
 */
public class PhotosCategoryAdapter extends BaseAdapter {
    private final Context mContext;
    private List<String> mNames;
    /**
     * Keyed by bucket name; a name with no entry counts as holding zero photos.
     */
    private Map<String, ArrayList<PhotoFile>> mPhotos;

    public PhotosCategoryAdapter(Context context, List<String> names, Map<String, ArrayList<PhotoFile>> photos) {
        mContext = context;
        changeList(names, photos);
    }

    /** Null lists count as empty. */
    public void changeList(List<String> names, Map<String, ArrayList<PhotoFile>> photos) {
        mNames = names != null ? names : new ArrayList<String>();
        mPhotos = photos != null ? photos : new HashMap<String, ArrayList<PhotoFile>>();
        notifyDataSetChanged();
    }

    /** The number of photos in the bucket at this position. */
    public int getChildCount(int position) {
        List<PhotoFile> photos = mPhotos.get(mNames.get(position));
        // Example: a bucket that is missing from the map, or mapped to null, gives 0 instead of
        // throwing.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public String getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.photo_category_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position));
        ((TextView) convertView.findViewById(R.id.size)).setText(String.valueOf(getChildCount(position)));
        // Buckets with no photos start no Glide load and leave the ImageView as it is.
        if (getChildCount(position) > 0) {
            // The count check above guarantees that element 0 exists. Glide shows the placeholder
            // until the image arrives, and a new into call on the same ImageView replaces the
            // earlier request.
            Glide.with(mContext).load(mPhotos.get(getItem(position)).get(0).getPath())
                    .placeholder(R.drawable.img_placeholder)
                    .centerCrop()
                    .into((ImageView) convertView.findViewById(R.id.image));
        }
        return convertView;
    }
}
