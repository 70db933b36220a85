package com.galvolix.bluetooth_app_sender_apk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.galvolix.bluetooth_app_sender_apk.R;
import com.galvolix.bluetooth_app_sender_apk.model.MediaFile;
import com.galvolix.bluetooth_app_sender_apk.utils.Utility;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A base fragment for the media tabs
 */
public abstract class MediaFragment extends Fragment {

    /**
     * Type codes for the media tabs; getPageTitle and newInstance accept only these four values.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_FILE = 3;

    //call back
    private ShareCallback mShareCallBack;


    /**
     * @param aContext - a {@link Context}
     * @param aType    - file type
     * @return - category title
     */
    public static String getPageTitle(Context aContext, @FragmentTypeDef int aType) {
        // Any value outside TYPE_PHOTO..TYPE_FILE throws IllegalArgumentException rather than
        // returning a title.
        Resources resources = aContext.getResources();
        switch (aType) {
            case TYPE_PHOTO:
                return resources.getString(R.string.photos);
            case TYPE_VIDEO:
                return resources.getString(R.string.videos);
            case TYPE_AUDIO:
                return resources.getString(R.string.audio);
            case TYPE_FILE:
                return resources.getString(R.string.files);
            default:
                throw new IllegalArgumentException("Unknown media type");
        }
    }


    public static MediaFragment newInstance(@FragmentTypeDef int aType) {

        // Every case assigns or throws, so the returned fragment is never null.
        MediaFragment fragment = null;
        switch (aType) {
            case TYPE_PHOTO:
                fragment = new PhotosFragment();
                break;
            case TYPE_VIDEO:
                fragment = new VideosFragment();
                break;
            case TYPE_AUDIO:
                fragment = new AudioFragment();
                break;
            case TYPE_FILE:
                fragment = new FilesFragment();
                break;
            default:
                throw new IllegalArgumentException("Unknown media type");
        }

        return fragment;
    }

    /**
     * Opens the file in the video or music player, or in a chooser for other types
     *
     * @param aActivity - a {@link Activity}
     * @param aFile     - a {@link MediaFile}
     * @return - true if the file was opened, otherwise false
     */
    public static boolean playMediaFile(Activity aActivity, MediaFile aFile) {
        // Stays false for a null activity, a null file or an empty path.
        boolean isPlayed = false;

        if (aActivity != null && aFile != null && !TextUtils.isEmpty(aFile.getPath())) {
            isPlayed = true;
            int fileType = Utility.getFileType(aFile.getPath());
            // The video and music branches always report true; only the chooser branch can fall
            // back to false.
            if (fileType == 3) {
                VideoPlayer.play(aActivity, aFile.getPath(),
                        TextUtils.isEmpty(aFile.getTitle()) ? aFile.getPath() : aFile.getTitle());
            } else if (fileType == 2) {
                MusicPlayer.play(aActivity, aFile.getPath());
            } else {
                Intent playIntent = Utility.getPlayIntent(aActivity, aFile.getPath());
                // Without this check, startActivity would throw ActivityNotFoundException when no
                // installed app can open the file.
                if (playIntent != null && playIntent.resolveActivity(aActivity.getPackageManager()) != null) {
                    // NEW_DOCUMENT exists only from Lollipop, so older versions open the viewer in
                    // a new task instead. setFlags replaces any flags the intent already had.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    } else {
                        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Added after setFlags so it is not wiped out; it lets the chosen app read a
                    // content URI.
                    playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    aActivity.startActivity(Intent.createChooser(playIntent, aActivity.getString(R.string.open_with)));
                } else {
                    isPlayed = false;
                }
            }
        }
        return isPlayed;
    }


    @Override
    public void onAttach(Context aContext) {
        // The callback is set only when the host implements ShareCallback. Otherwise it stays
        // null, so getShareListener can return null.
        if (aContext != null && aContext instanceof ShareCallback) {
            mShareCallBack = (ShareCallback) aContext;
        }
        super.onAttach(aContext);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Selected files deleted while the page was away are dropped from the share list.
        if (mShareCallBack != null) {
            mShareCallBack.validateShareList();
        }
    }

    @Override
    public void onDetach() {
        // Drops the host reference so a detached fragment does not keep the activity alive.
        mShareCallBack = null;
        super.onDetach();
    }

    /**
     * @return - {@link ShareCallback}
     */
    public ShareCallback getShareListener() {
        return mShareCallBack;
    }

    /**
     * Refreshes the views after the selections were cleared
     */
    public abstract void clearSelections();


    /**
     * Receive a notification.
     */
    public void notifyChanged(int aShareListSize, boolean aClearAll) {

    }


    /**
     * On pressing back key
     *
     * @return true for consuming back key event on the fragment, other false for whether pass the event to the parent activity
     */
    public boolean onBackPressed() {
        // By default the fragment does not consume back, and the activity handles it.
        return false;
    }

    /**
     * Used for only scrolling to top, if there is no else required then just left
     */
    public abstract void onReselectTab();

    /**
     * A callback to carry validation method in order to checking {@link MediaFile} live
     */
    public interface ShareCallback {
        /**
         * @param aFile - a {@link MediaFile}
         * @return - whether selected or not
         */
        boolean isChecked(MediaFile aFile);

        /**
         * Whether selected file is added to share list or not
         *
         * @param aFile - a {@link MediaFile}
         * @return - whether selected or not
         */
        boolean toggle(MediaFile aFile);

        /**
         * To verify the list is still exists
         */
        void validateShareList();

    }

    /**
     * Media types handled by the fragments
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface FragmentTypeDef {
    }

}
