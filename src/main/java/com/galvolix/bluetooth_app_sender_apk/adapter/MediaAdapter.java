package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over media items that makes rows with {@link #newView} and fills them with
 * {@link #bindView}. The empty view shows only when the list is empty and no load is running.
 */
public abstract class MediaAdapter<T extends MediaFile> extends BaseAdapter {
    private final Context mContext;
    private final MediaFragment.ShareCallback mShareCallback;
    private List<T> mItems = new ArrayList<>();
    private View mEmptyView;
    private boolean mLoading;

    public MediaAdapter(Context context, List<T> items, MediaFragment.ShareCallback shareCallback) {
        mContext = context;
        mShareCallback = shareCallback;
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public abstract View newView(Context context, int position, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item);

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, mContext, getItem(position));
        return view;
    }

    /** Replaces the items; null empties the list. */
    public void changeList(List<T> items) {
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void remove(T item) {
        if (mItems.remove(item)) {
            notifyDataSetChanged();
        }
    }

    /** The adapter's own list: removing from it removes items from the adapter. */
    public List<T> getListItems() {
        return mItems;
    }

    public void isLoading(boolean loading) {
        mLoading = loading;
        updateEmptyView();
    }

    public boolean inLoading() {
        return mLoading;
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    /** Selects or deselects the item through the share callback; true when it is now selected. */
    public boolean toggleChecking(MediaFile item) {
        return mShareCallback != null && mShareCallback.toggle(item);
    }

    public MediaFragment.ShareCallback getShareCallback() {
        return mShareCallback;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mItems.isEmpty() && !mLoading ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
