package com.galvolix.bluetooth_app_sender_apk.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.fragment.MediaFragment;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchListAdapter extends MediaAdapter<MediaFile> implements StickyListHeadersAdapter {

    /**
     * Only successfully built thumbnails are stored here, so a failed video is retried on its next
     * bind. The map is read in loadPhoto and written in onPostExecute, and AsyncTask runs
     * onPostExecute on the main thread.
     */
    private HashMap<String, Bitmap> mVideoThumbs = new HashMap<>();
    /**
     * Synchronized because doInBackground reads it on a worker thread. A key mapped to null means
     * the lookup ran and found no art, so loadPhoto shows the audio icon without starting another
     * loader.
     */
    private Map<String, Uri> mAudioArts = Collections.synchronizedMap(new HashMap<String, Uri>());

    public SearchListAdapter(Context context, List<MediaFile> files, MediaFragment.ShareCallback shareCallback) {
        super(context, files, shareCallback);
    }

    @Override
    public View newView(Context context, int position, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.search_list_item, parent, false);
        // The holder rides on the view's tag so bindView can reach it again when the row is
        // recycled.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, MediaFile mediaFile) {
        ((ViewHolder) (view.getTag())).bind(mediaFile);
    }


    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder;
        // A recycled header view already carries its HeaderViewHolder, so only a fresh view is
        // inflated and tagged.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.sticky_group_item, viewGroup, false);
            headerViewHolder = new HeaderViewHolder(view);
            view.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) view.getTag();
        }
        MediaFile mediaFile = getItem(position);
        String text = getMediaTitleByType(mediaFile);
        headerViewHolder.mHeaderTitle.setText(text);
        return view;
    }

    // Media types: 1 = image, 2 = audio, 3 = video
    private String getMediaTitleByType(MediaFile mediaFile) {
        // Both a null item and any type outside the three handled ones, such as MEDIA_TYPE_NONE,
        // return the literal "Unknown", not a string resource.
        if (mediaFile == null) {
            return "Unknown";
        }
        switch (mediaFile.getMediaType()) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return getContext().getString(R.string.photos);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                return getContext().getString(R.string.audio);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return getContext().getString(R.string.videos);
            default:
                return "Unknown";
        }
    }

    /**
     * Returns null for a null item or an unhandled type, which clears the row's type icon when
     * bind passes it on.
     */
    private Drawable getMediaPlaceholderIconByType(MediaFile mediaFile) {
        if (mediaFile == null) {
            return null;
        }
        switch (mediaFile.getMediaType()) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                return ContextCompat.getDrawable(getContext(), R.drawable.img_icon);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                return ContextCompat.getDrawable(getContext(), R.drawable.audio_icon);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return ContextCompat.getDrawable(getContext(), R.drawable.video_icon);
        }
        return null;
    }

    @Override
    public long getHeaderId(int position) {
        MediaFile mediaFile = getItem(position);
        if (mediaFile == null) {
            return 0;
        }
        // The media type itself is the header id, so adjacent rows of one type share a header. A
        // null item gives 0, the same id as MEDIA_TYPE_NONE.
        return mediaFile.getMediaType();
    }

    private class HeaderViewHolder {
        TextView mHeaderTitle;

        HeaderViewHolder(View view) {
            mHeaderTitle = view.findViewById(R.id.sticky_title);
        }
    }

    /**
     * Fields are filled by the ButterKnife binding class during construction.
     */
    class ViewHolder {

        @BindView(R.id.photo)
        ImageView mPhoto;

        @BindView(R.id.title)
        TextView mTitle;

        @BindView(R.id.type_icon)
        ImageView mMediaTypeIcon;

        @BindView(R.id.size)
        TextView mSize;

        @BindView(R.id.ll_active)
        LinearLayout mActiveView;


        ViewHolder(View view) {
            ButterKnife.bind(this, view);
            // An alpha of 70 out of 255 makes the selection overlay about 27% opaque, letting the
            // preview show through.
            mActiveView.getBackground().setAlpha(70);
        }


        void bind(MediaFile mediaFile) {
            // A null item leaves the row exactly as it was last bound.
            if (mediaFile == null) {
                return;
            }

            final MediaFragment.ShareCallback shareCallback = getShareCallback();
            if (shareCallback != null && shareCallback.isChecked(mediaFile)) {
                mActiveView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the overlay's layout space, so checking a row
                // does not shift its contents.
                mActiveView.setVisibility(View.INVISIBLE);
            }
            mSize.setText(Utility.getReadableFileSize(mediaFile.getSize()));
            mTitle.setText(mediaFile.getTitle());
            mMediaTypeIcon.setImageDrawable(getMediaPlaceholderIconByType(mediaFile));
            loadPhoto(mediaFile);
        }


        private void loadPhoto(MediaFile mediaFile) {
            if (mediaFile == null) {
                mPhoto.setImageBitmap(null);
                return;
            }
            String data = mediaFile.getPath();
            String uri;
            // A loader or Glide request started for this row's previous item must not land on the
            // new one, so both tags and any pending Glide request are cleared first.
            mTitle.setTag(null);
            mMediaTypeIcon.setTag(null);
            Glide.with(getContext()).clear(mPhoto);
            // Only the three handled types get a new preview. Any other type leaves mPhoto as it
            // is after the Glide clear.
            switch (mediaFile.getMediaType()) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                    uri = "file://" + data;
                    mTitle.setTag(uri);
                    // There are three outcomes: art cached, so Glide loads the art URI; lookup
                    // cached with no art, so the icon is shown; nothing cached, so the icon is
                    // shown while a loader runs.
                    if (mAudioArts.containsKey(uri)) {
                        if (mAudioArts.get(uri) != null) {
                            Glide.with(getContext()).load(mAudioArts.get(uri))
                                    .fallback(R.drawable.audio_icon)
                                    .error(R.drawable.audio_icon)
                                    .placeholder(R.drawable.audio_icon)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(mPhoto);
                        } else {
                            mPhoto.setImageResource(R.drawable.audio_icon);
                        }
                    } else {
                        mPhoto.setImageResource(R.drawable.audio_icon);
                        // The title view is passed as the tag holder so the loader can later check
                        // whether this row still shows the same file.
                        new AlbumArtLoader(getContext(), uri, mPhoto, mTitle, data).execute();
                    }
                    break;
                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    uri = "file://" + data;
                    mMediaTypeIcon.setTag(uri);
                    // A cached bitmap is shown directly. Otherwise the video icon stands in until
                    // LoadVideoThumb finishes, and mMediaTypeIcon's tag marks which video the row
                    // expects.
                    if (mVideoThumbs.containsKey(uri)) {
                        mPhoto.setImageBitmap(mVideoThumbs.get(uri));
                    } else {
                        mPhoto.setImageResource(R.drawable.video_icon);
                        new LoadVideoThumb(data, uri, mPhoto, mMediaTypeIcon).execute();
                    }
                    break;
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    // Images need no tag check, because a later into() on the same ImageView
                    // replaces this Glide request.
                    Glide.with(getContext()).load(mediaFile.getPath())
                            .placeholder(R.drawable.img_placeholder)
                            .fallback(R.drawable.img_placeholder)
                            .centerCrop()
                            .into(mPhoto);
                    break;
            }
        }
    }

    /**
     * Builds a MINI_KIND video thumbnail off the main thread and shows it only if the target row
     * still expects that video.
     */
    private class LoadVideoThumb extends AsyncTask<Void, Void, Bitmap> {

        private String mVideoPath;
        private String mVideoTag;
        private ImageView mImageView;
        private View mTagHolder;

        private LoadVideoThumb(String videoPath, String videoTag, ImageView imageView, View tagHolder) {
            mVideoTag = videoTag;
            mVideoPath = videoPath;
            mImageView = imageView;
            mTagHolder = tagHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return ThumbnailUtils.createVideoThumbnail(mVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The result is dropped if the row was rebound in the meantime. For example, a row
            // bound to a.mp4 and then to b.mp4 carries b's key as its tag, which no longer equals
            // a's key.
            if (mImageView == null || mTagHolder == null || mVideoTag == null || !mVideoTag.equals(mTagHolder.getTag())) {
                return;
            }
            // createVideoThumbnail returns null when it cannot decode the file. The row then keeps
            // the video icon, and nothing is cached, so the next bind tries again.
            if (bitmap == null) {
                mImageView.setImageResource(R.drawable.video_icon);
            } else {
                mImageView.setImageBitmap(bitmap);
            }
            // The first stored bitmap for a key is kept, even if two tasks for the same video
            // finish.
            if (bitmap != null && !mVideoThumbs.containsKey(mVideoTag)) {
                mVideoThumbs.put(mVideoTag, bitmap);
            }
        }
    }

    /**
     * Looks up the album of an audio file in MediaStore, builds the album-art URI from the album
     * id, and loads it into the row through Glide. The result, including null, is recorded in
     * mAudioArts.
     */
    private class AlbumArtLoader extends AsyncTask<Void, Void, Uri> {

        private Context mContext;
        private String mMusicPath;
        private String mTag;
        private ImageView mPhoto;
        private View mTagHolder;

        AlbumArtLoader(Context context, String tag, ImageView photo, View tagHolder, String path) {
            mContext = context;
            mTag = tag;
            mMusicPath = path;
            mPhoto = photo;
            mTagHolder = tagHolder;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // Another loader for the same key may have filled the cache since this one started.
            // Its value, even a null, is reused without a new query.
            if (mAudioArts.containsKey(mTag)) {
                return mAudioArts.get(mTag);
            }
            return loadAlbumArt();
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // A stale row returns before the cache write, so the lookup result is lost and the
            // next bind starts a new loader.
            if (inValidData()) {
                return;
            }

            if (mContext != null) {
                // A finishing activity skips both the Glide load and the cache update.
                if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
                    return;
                }
                if (uri != null) {
                    Glide.with(mContext)
                            .load(uri)
                            .fallback(R.drawable.audio_icon)
                            .error(R.drawable.audio_icon)
                            .placeholder(R.drawable.audio_icon)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(mPhoto);
                }
                // Null results are stored too, so later binds skip the loader. An existing
                // non-null URI is never replaced, while a stored null may be overwritten.
                if (!mAudioArts.containsKey(mTag) || mAudioArts.get(mTag) == null) {
                    mAudioArts.put(mTag, uri);
                }
            }
        }

        private boolean inValidData() {
            return mPhoto == null || mTagHolder == null
                    || mTag == null || !mTag.equals(mTagHolder.getTag());
        }

        private Uri loadAlbumArt() {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");
            Cursor cursor = null;
            long albumId = -1;
            try {
                // Matches the row whose DATA column equals the file path and reads its ALBUM_ID.
                cursor = mContext.getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Audio.Media.ALBUM_ID},
                                MediaStore.Audio.Media.DATA + "=?",
                                new String[]{mMusicPath}, null
                        );
                if (cursor != null) {
                    // When no row matches, moveToFirst returns false and getInt throws. The catch
                    // below then closes the cursor, and albumId stays -1.
                    cursor.moveToFirst();
                    albumId = cursor.getInt(0);
                    cursor.close();
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return albumId <= 0 ? null : ContentUris.withAppendedId(sArtworkUri, albumId);
        }
    }
}
