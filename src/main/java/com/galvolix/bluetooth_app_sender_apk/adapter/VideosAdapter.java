/*
 * Fills a sticky-header list of video files grouped under their bucket name. Each row shows size,
 * duration, title, a selection overlay for items the share callback reports as checked, and a
 * frame that Glide decodes from the local file. newView attaches a ViewHolder to each inflated row
 * for bindView to reuse. Header views get a GroupViewHolder the same way.
 */
package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.VideoFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.io.File;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideosAdapter extends MediaAdapter<VideoFile> implements StickyListHeadersAdapter {

    /**
     * Kept for header inflation; rows inflate through the context passed to newView.
     */
    private LayoutInflater mLayoutInflater;

    public VideosAdapter(Context context, List<VideoFile> files, MediaFragment.ShareCallback shareCallback) {
        super(context, files, shareCallback);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, VideoFile videoFile) {
        // A null item leaves the recycled row showing its previous contents.
        if (videoFile == null) {
            return;
        }
        ((ViewHolder) (view.getTag())).bind(videoFile);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        GroupViewHolder groupViewHolder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.sticky_group_item, viewGroup, false);
            groupViewHolder = new GroupViewHolder(view);
            view.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        VideoFile videoFile = getItem(position);
        // With a null item, a recycled header keeps its previous text.
        if (videoFile != null) {
            groupViewHolder.mTextView.setText(videoFile.getBucketName());
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        VideoFile videoFile = getItem(position);
        if (videoFile == null) {
            return 0;
        }
        // Equal bucket names hash to equal ids, so adjacent videos from one bucket share a single
        // header. A null item gives id 0.
        return videoFile.getBucketName().hashCode();
    }


    class ViewHolder {

        @BindView(R.id.video_size)
        TextView mFileSize;

        @BindView(R.id.video_duration)
        TextView mVideoDuration;

        @BindView(R.id.video_title)
        TextView mVideoTitle;

        @BindView(R.id.photo)
        ImageView mPhoto;

        @BindView(R.id.ll_active)
        LinearLayout mActiveView;


        ViewHolder(View view) {
            ButterKnife.bind(this, view);
            // An alpha of 70 out of 255 makes the duration label's and the selection overlay's
            // backgrounds about 27% opaque.
            mVideoDuration.getBackground().setAlpha(70);
            mActiveView.getBackground().setAlpha(70);
        }


        void bind(VideoFile file) {
            mFileSize.setText(Utility.formatSize(file.getSize()));
            mVideoDuration.setText(Utility.formatTime(file.getDuration()));
            mVideoTitle.setText(file.getTitle());

            final MediaFragment.ShareCallback shareCallback = getShareCallback();
            if (shareCallback != null && shareCallback.isChecked(file)) {
                mActiveView.setVisibility(View.VISIBLE);
            } else {
                mActiveView.setVisibility(View.INVISIBLE);
            }

            // Glide decodes a frame from the file URI with no disk caching. Null fallback, error
            // and placeholder leave the view empty while loading or on failure. Because into() on
            // the same view replaces the earlier request, a recycled row does not receive the
            // previous video's frame.
            Glide.with(getContext()).load(Uri.fromFile(new File(file.getPath())))
                    .fallback(null)
                    .error((android.graphics.drawable.Drawable) null)
                    .placeholder(null)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mPhoto);
        }
    }


    /**
     * Holds the header's title view, bound through ButterKnife.
     */
    class GroupViewHolder {

        @BindView(R.id.sticky_title)
        TextView mTextView;

        GroupViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
