/*
 * Lists the activities that can handle an intent as rows with an icon and a label, and maps a
 * position back to the ComponentName to launch. The list is copied at construction, so remove
 * changes only this adapter's rows.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.bluetooth_app_sender_apk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the apps that take an intent, each with its icon and label.
 */
public class IntentChooserAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ResolveInfo> mActivities;

    public IntentChooserAdapter(Context context, List<ResolveInfo> activities) {
        mContext = context;
        mActivities = new ArrayList<>(activities);
    }

    @Override
    public int getCount() {
        return mActivities.size();
    }

    /** The component of the app's activity that takes the intent. */
    @Override
    public ComponentName getItem(int position) {
        ResolveInfo info = mActivities.get(position);
        // Built from the activity's package and class name, which is the form Intent.setComponent
        // takes to target that one activity.
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void remove(int position) {
        // Rows after the removed one shift down by one, so a position saved before the call now
        // names the next row.
        mActivities.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.intent_chooser_item, parent, false);
        }
        PackageManager packageManager = mContext.getPackageManager();
        ResolveInfo info = mActivities.get(position);
        ((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(info.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.title)).setText(info.loadLabel(packageManager));
        return convertView;
    }
}
