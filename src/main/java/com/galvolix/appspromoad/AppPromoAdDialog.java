/*
 * Builds and shows a promotional dialog for the ad that PromoManager currently supplies, either as
 * a YouTube video or as an image, with a title and description in the device language. create()
 * fetches the ad and builds the dialog. The constructor registers the dialog with the given
 * lifecycle, then inflates and binds the views, so rootView is ready before show() attaches it.
 * The YouTube player arrives later through onReady, which loads or only cues the video depending
 * on whether the dialog is already showing; show() starts playback if the player is already there.
 * Every dismiss() call, including the one from the install button, reports to the DismissListener.
 */
package com.galvolix.appspromoad;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.AppLog;

@SuppressWarnings("deprecation")
public class AppPromoAdDialog extends AlertDialog implements DefaultLifecycleObserver {
    /**
     * May be null when create() is called with a null listener; initViews then dismisses at once
     * instead of binding.
     */
    private final PromoAd promoAd;
    private final DismissListener dismissListener;
    private YouTubePlayerView playerView;
    private AspectRatioImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private View rootView;
    /**
     * Null until the player view calls onReady; show() calls play() only once this is set.
     */
    private YouTubePlayer youTubePlayer;

    /**
     * Chooses the video or image layout by the ad's type. Any type other than 1 must be an
     * ImagePromoAd for the cast below.
     */
    private void bindContent() {
        if (promoAd.getType() == 1) {
            imageView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);

            playerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    AppLog.log("AppPromoAdDialog", "onReady youTubePlayer");

                    AppPromoAdDialog.this.youTubePlayer = youTubePlayer;
                    String videoId = extractVideoId(promoAd.getMediaUrl());
                    if (videoId != null) {
                        // A showing dialog lets the library load or cue the video by lifecycle
                        // state. Otherwise the video is only cued, so that show() can start it
                        // later with play().
                        if (isShowing()) {
                            YouTubePlayerUtils.loadOrCueVideo(youTubePlayer, getLifecycle(), videoId, 0f);
                        } else {
                            youTubePlayer.cueVideo(videoId, 0f);
                        }
                    } else {
                        // No 11-character id was found, so the player area stays blank but keeps
                        // its space in the layout.
                        playerView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            ImagePromoAd imagePromoAd = (ImagePromoAd) promoAd;

            playerView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            // Auto adjusts to aspectRatio of a specified image
            if (imagePromoAd.getWidth() > 0 && imagePromoAd.getHeight() > 0) {
                imageView.setAspectRatioEnabled(true);
                imageView.setAspectRatio((float) imagePromoAd.getWidth() / imagePromoAd.getHeight());
            } else {
                imageView.setAspectRatioEnabled(false);
            }
            Glide.with(getContext()).load(promoAd.getMediaUrl()).into(imageView);
        }

        // Only the language code, such as "en", is passed to the ad to choose its localized text.
        String locale = Locale.getDefault().getLanguage();
        titleView.setText(promoAd.getTitle(locale));
        descriptionView.setText(promoAd.getDescription(locale));
    }

    /**
     * When no ad is available and a listener is given, it notifies the listener and returns null.
     * With no listener, a dialog is still built and dismisses itself in initViews. Dialogs made
     * here are not cancelable by back press or outside touch.
     */
    public static AppPromoAdDialog create(Context context, LifecycleOwner lifecycleOwner, DismissListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        PromoAd promoAd = PromoManager.getInstance(context).getPromoAd();
        if (promoAd == null && listener != null) {
            listener.onDismiss();
            return null;
        }
        return new AppPromoAdDialog(context, promoAd, lifecycleOwner, listener, false);
    }

    /**
     * Takes the first 11 id characters that follow v=, v/, vi=, vi/ or youtu.be/. For example, a
     * URL ending in watch?v=abcdefghijk yields abcdefghijk; it returns null if nothing matches.
     */
    private static String extractVideoId(String videoUrl) {
        String pattern = "(?<=v=|v\\/|vi=|vi\\/|youtu.be\\/)[a-zA-Z0-9_-]{11}";
        Matcher matcher = Pattern.compile(pattern).matcher(videoUrl);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    private static void openUrl(Context context, String url) {
        if (context != null && url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // API 21 and later open the link as a new document, and earlier versions open it in a
            // new task.
            intent.addFlags(Build.VERSION.SDK_INT >= 21 ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_NEW_TASK);

            // A missing handler for the link is only logged; the caller goes on to record the
            // click and dismiss.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("InflateParams")
    public void initViews() {
        // Inflated without a parent because show() attaches it through setView.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.app_promo_ad, null, false);
        playerView = rootView.findViewById(R.id.video);
        imageView = rootView.findViewById(R.id.image);
        titleView = rootView.findViewById(R.id.title);
        descriptionView = rootView.findViewById(R.id.description);
        // Opens the target URL, records the click with PromoManager, then dismisses, which also
        // notifies the listener.
        rootView.findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(v.getContext(), promoAd.getTargetUrl());
                PromoManager.getInstance(getContext()).onAdClicked();
                dismiss();
            }
        });
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs after the buttons are wired; a null ad has nothing to bind.
        if (promoAd == null) {
            dismiss();
            return;
        }
        bindContent();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        if (isShowing()) {
            playerView.onStateChanged(owner, Lifecycle.Event.ON_RESUME);
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
        if (playerView != null) {
            playerView.release();
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        if (isShowing()) {
            playerView.onStateChanged(owner, Lifecycle.Event.ON_STOP);
        }
    }

    /**
     * Registers as an observer before the views are built; lifecycleOwner must not be null.
     */
    protected AppPromoAdDialog(Context context, PromoAd promoAd, LifecycleOwner lifecycleOwner, DismissListener dismissListener, boolean cancelable) {
        super(context, R.style.PromoDialog);
        this.promoAd = promoAd;
        this.dismissListener = dismissListener;
        lifecycleOwner.getLifecycle().addObserver(this);
        setCancelable(cancelable);
        initViews();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void show() {
        // The view is attached here rather than in the constructor, and again on each show().
        setView(rootView);
        super.show();
        if (youTubePlayer != null) {
            youTubePlayer.play();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }
}
