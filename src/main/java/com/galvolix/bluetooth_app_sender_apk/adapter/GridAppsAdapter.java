package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Apps as grid cells: icon, name, and a check overlay on checked ones. The original list holds
 * every app set; the shown list is the part of it that filterList keeps.
 */
public class GridAppsAdapter extends BaseAdapter {
    private final Context mContext;
    private List<AppInfo> mOriginalList;
    private List<AppInfo> mList;

    public GridAppsAdapter(List<AppInfo> list, Context context) {
        mContext = context;
        mOriginalList = list;
        mList = new ArrayList<>(list);
    }

    /** The cells have no per-app menu here, so there is no overflow icon to show or hide. */
    public void setShowOverflowIcon(boolean show) {
    }

    /** The shown list; removing from it removes the cell. */
    public List<AppInfo> getList() {
        return mList;
    }

    public List<AppInfo> getOriginalList() {
        return mOriginalList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setList(List<AppInfo> list) {
        mOriginalList = list;
        mList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /** Keeps shown only the apps whose APK file is still there, e.g. after an uninstall. */
    public void filterList(Context context) {
        mList = new ArrayList<>();
        for (AppInfo appInfo : mOriginalList) {
            if (new File(appInfo.getApkPath()).exists()) {
                mList.add(appInfo);
            }
        }
        notifyDataSetChanged();
    }

    /** Unchecks every app. */
    public void resetItems() {
        for (AppInfo appInfo : mOriginalList) {
            appInfo.setChecked(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.grid_app_item, parent, false);
        AppInfo appInfo = getItem(position);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(appInfo.getIcon());
        ((TextView) view.findViewById(R.id.app_name)).setText(appInfo.getName());
        view.findViewById(R.id.check_overlay).setVisibility(appInfo.isChecked() ? View.VISIBLE : View.GONE);
        return view;
    }
}
