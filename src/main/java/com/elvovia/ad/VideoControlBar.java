/*
 * Builds the video control bar: optional left and right button groups, an elapsed-time label, a
 * seek bar and a total-duration label in one horizontal row over a colored background. Position
 * and duration are read once in the constructor, after which FullScreenLayout keeps the thumb,
 * label and icons current through progressAt, formatTime, iconHolders and pickIconBitmap. A drag
 * is tracked in isSeeking and the listener's pending progress and reported once, on release,
 * through SeekListener. Bar height and button size come from the screen's short side, and the
 * resulting height is written back into seekBarLayout for the current orientation.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvovia.ad.data.behavior.ControlButton;
import com.elvovia.ad.data.behavior.ElementPosition;
import com.elvovia.ad.data.behavior.EndControlButton;
import com.elvovia.ad.data.behavior.SoundToggle;

import java.util.ArrayList;
import java.util.List;

class VideoControlBar extends FrameLayout {
    /**
     * Called once per release of the thumb with a progress between 0 and the bar's max of 100;
     * isDragging is true only when the user moved the thumb during that touch on a seekable bar.
     */
    interface SeekListener {
        void onSeekChanged(SeekBar seekBar, int newProgress, boolean isDragging);
    }

    private static final String TAG = VideoControlBar.class.getName();

    private final Context context;
    private final FullScreenAdController playbackController;
    /**
     * True from the first user-driven progress change until release. Progress updates in
     * FullScreenLayout skip the seek bar while it is set.
     */
    boolean isSeeking;
    final SeekBar seekBar;
    final TextView timeLabel;
    /**
     * Width and height fractions for positioning the bar; the height fraction is measured against
     * the bar's width, not the screen.
     */
    final ElementPosition seekBarLayout;
    /**
     * Captured once; it is not refreshed if the player's duration changes later.
     */
    final int durationMs;
    /**
     * One entry per created button, tagged with its ControlButton or EndControlButton value;
     * updateProgress walks it to refresh icons. Right-group entries are added in reverse list
     * order.
     */
    final List<TaggedIcon<Object, ImageView>> iconHolders = new ArrayList<>();

    // control button icons
    private final Bitmap pauseBitmap;
    private final Bitmap playBitmap;
    private final Bitmap replayBitmap;
    private final Bitmap volumeOffBitmap;
    private final Bitmap volumeOnBitmap;

    VideoControlBar(Context context, final FullScreenAdController playbackController, LayoutMetrics layoutMetrics, final SoundToggle soundToggle, final SeekListener listener) {
        super(context);
        this.context = context;
        this.playbackController = playbackController;
        this.durationMs = playbackController.movieView.durationMs;

        // Read once to set the initial thumb and time label.
        int positionMs = playbackController.movieView.getCurrentPosition();

        // Custom icons come from ColorParser's shared bitmaps. If a chosen bitmap is null,
        // pickIconBitmap returns null for that state, and a create method called in that state
        // leaves its button out.
        if (soundToggle.customIcons) {
            this.pauseBitmap = ColorParser.customPauseIcon;
            this.playBitmap = ColorParser.customPlayIcon;
            this.replayBitmap = ColorParser.customReplayIcon;
            this.volumeOffBitmap = ColorParser.customVolumeOffIcon;
            this.volumeOnBitmap = ColorParser.customVolumeIcon;
        } else {
            this.pauseBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_pause);
            this.playBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_play);
            this.replayBitmap = ColorParser.replayIcon;
            this.volumeOffBitmap = ColorParser.volumeOffIcon;
            this.volumeOnBitmap = ColorParser.volumeIcon;
        }

        // create the components

        // create the seek bar
        seekBar = new SeekBar(context);
        // Progress is a percentage: progressAt and the seek conversion in FullScreenLayout both
        // scale by this max.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress set by the user's finger during the current touch; read only while
            // isSeeking is set.
            private int pendingProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false and are ignored; on a
                // non-seekable bar no drag is ever recorded, so release reports isDragging false
                // and FullScreenLayout performs no seek.
                if (soundToggle.seekable && fromUser) {
                    isSeeking = true;
                    pendingProgress = newProgress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Animation animation = VideoControlBar.this.getAnimation();
                if (animation != null) {
                    // drop the listener so that the end callback does not fire
                    animation.setAnimationListener(null);
                    animation.cancel();
                }
                // stop animation
                VideoControlBar.this.clearAnimation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, dragging to 40 reports 40 with isDragging true, while a touch that
                // changes nothing reports the current progress with false.
                int newProgress = isSeeking ? pendingProgress : seekBar.getProgress();
                boolean isDragging = isSeeking;
                // Cleared before the callback, so thumb updates from updateProgress resume as soon
                // as the seek is handed on.
                isSeeking = false;
                listener.onSeekChanged(seekBar, newProgress, isDragging);
            }
        });
        // Must follow setMax, because progressAt scales by getMax.
        seekBar.setProgress(progressAt(positionMs));

        // size of the bar relative to the screen
        seekBarLayout = new ElementPosition();
        seekBarLayout.landscapeWidth = 0.9;
        seekBarLayout.landscapeHeight = 0.111;
        seekBarLayout.portraitWidth = 0.9;
        seekBarLayout.portraitHeight = 0.0625;

        layoutMetrics.update();
        final int orientation = layoutMetrics.getOrientation();
        final int shortSide = layoutMetrics.getShortSide();
        // Only custom icons get a minimum font-based size; otherwise fontSize is 0 and the
        // drawable and screen fractions decide.
        final int fontSize = soundToggle.customIcons ? layoutMetrics.dp(48) : 0;
        // extend the hardcoded heights if needed
        int barHeight = Math.max(seekBar.getProgressDrawable().getMinimumHeight(), fontSize * 10 / 9);
        int buttonSize;
        if (orientation == ScreenOrientation.LANDSCAPE) {
            // For example, with shortSide 1080: 1080 * 0.9 = 972, and 972 * 0.111 floors to 107 px.
            // The button size is 972 / 10 = 97 unless fontSize * 10 / 9 is larger, for example 144
            // gives 160.
            barHeight = Math.max(barHeight, (int) (shortSide * seekBarLayout.landscapeWidth * seekBarLayout.landscapeHeight));
            buttonSize = Math.max(((int) (shortSide * seekBarLayout.landscapeWidth)) / 10, fontSize * 10 / 9);
            // The fraction is rewritten to the final height, for example 160 / 972 ≈ 0.165, so
            // positioning the bar with seekBarLayout yields barHeight; only the current
            // orientation's value changes.
            seekBarLayout.landscapeHeight = barHeight / (shortSide * seekBarLayout.landscapeWidth);
        } else {
            // In portrait with short side 1080 this gives 972 * 0.0625 = 60.75, floored to 60 px,
            // and a button size of 97.
            barHeight = Math.max(barHeight, (int) (shortSide * seekBarLayout.portraitWidth * seekBarLayout.portraitHeight));
            buttonSize = Math.max(((int) (shortSide * seekBarLayout.portraitWidth)) / 10, fontSize * 10 / 9);
            seekBarLayout.portraitHeight = barHeight / (shortSide * seekBarLayout.portraitWidth);
        }
        // TextViews
        timeLabel = new TextView(context);
        timeLabel.setText(formatTime(positionMs));
        timeLabel.setTextColor(Color.WHITE);
        timeLabel.setGravity(Gravity.CENTER);
        timeLabel.setSingleLine(true);
        // label for total ad length
        TextView durationLabel = new TextView(context);
        durationLabel.setText(formatTime(durationMs));
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setGravity(Gravity.CENTER);
        durationLabel.setSingleLine(true);

        final LinearLayout leftButtonLayout;
        // A null or empty list leaves the group out of the row entirely.
        if (soundToggle.leftButtons != null && soundToggle.leftButtons.size() > 0) {
            leftButtonLayout = new LinearLayout(this.context);
            leftButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            leftButtonLayout.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < soundToggle.leftButtons.size(); i++) {
                ControlButton leftButton = soundToggle.leftButtons.get(i);
                ImageView imageView = null;
                Object button = null;
                // Values other than the two handled leave imageView null, and the entry is
                // skipped.
                switch (leftButton) {
                    case PAUSE_RESUME:
                        imageView = createPlayPauseButton();
                        button = ControlButton.PAUSE_RESUME;
                        break;
                    case TOGGLE_SOUND:
                        imageView = createSoundButton();
                        button = ControlButton.TOGGLE_SOUND;
                        break;
                }
                if (imageView != null) {
                    iconHolders.add(TaggedIcon.of(button, imageView));
                    // Each button is a square of nine tenths of buttonSize with a twentieth on
                    // every side; for 97 that is 87 px plus 4 px margins, 95 px in all.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize * 9 / 10, buttonSize * 9 / 10);
                    lp.setMargins(buttonSize / 20, buttonSize / 20, buttonSize / 20, buttonSize / 20);
                    leftButtonLayout.addView(imageView, lp);
                }
            }
        } else {
            leftButtonLayout = null;
        }

        int seekBarHeight;

        // use the intrinsic height only if the API is 16+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBarHeight = seekBar.getThumb().getIntrinsicHeight();
        } else {
            seekBarHeight = barHeight;
        }

        final LinearLayout rightButtonLayout;
        if (soundToggle.rightButtons != null && soundToggle.rightButtons.size() > 0) {
            rightButtonLayout = new LinearLayout(this.context);
            rightButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
            rightButtonLayout.setGravity(Gravity.CENTER_VERTICAL);
            // layout the buttons right to left
            for (int i = soundToggle.rightButtons.size() - 1; i >= 0; i--) {
                EndControlButton rightButton = soundToggle.rightButtons.get(i);
                ImageView imageView = null;
                Object button = null;
                switch (rightButton) {
                    case PAUSE_RESUME:
                        imageView = createPlayPauseButton();
                        button = EndControlButton.PAUSE_RESUME;
                        break;
                    case TOGGLE_SOUND:
                        imageView = createSoundButton();
                        button = EndControlButton.TOGGLE_SOUND;
                        break;
                }
                if (imageView != null) {
                    iconHolders.add(TaggedIcon.of(button, imageView));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(buttonSize * 9 / 10, buttonSize * 9 / 10);
                    lp.setMargins(buttonSize / 20, buttonSize / 20, buttonSize / 20, buttonSize / 20);
                    rightButtonLayout.addView(imageView, lp);
                }
            }
        } else {
            rightButtonLayout = null;
        }

        // put the components together

        LinearLayout barLayout = new LinearLayout(context);
        barLayout.setOrientation(LinearLayout.HORIZONTAL);
        barLayout.setGravity(Gravity.CENTER);
        if (leftButtonLayout != null) {
            barLayout.addView(leftButtonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        barLayout.addView(timeLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, barHeight));
        // Weight 1 lets the seek bar take all width the labels and button groups leave over.
        barLayout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, seekBarHeight, 1));
        barLayout.addView(durationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, barHeight));
        if (rightButtonLayout != null) {
            barLayout.addView(rightButtonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        addView(barLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // backgroundColor must be a string Color.parseColor accepts, such as #RRGGBB, or the
        // constructor throws IllegalArgumentException.
        ColorParser.applyBackground(this, ViewUtils.createBackground(Color.parseColor(soundToggle.backgroundColor)));
    }

    // picks the icon of a control button from the current player state
    @Nullable
    final Bitmap pickIconBitmap(final Object button) {
        // While the overlay is shown, the play/pause slot gets replayBitmap; otherwise pause
        // while playing and play while paused. Both enum types map the same way, and any other
        // object gives null.
        Bitmap playPauseImage = playbackController.isOverlayShown() ?
                replayBitmap : (playbackController.movieView.isPlaying() ? pauseBitmap : playBitmap);
        // While sound is enabled the toggle shows volumeOffBitmap, and while muted volumeOnBitmap.
        Bitmap muteImage = playbackController.adPlayer.soundEnabled.get() ? volumeOffBitmap : volumeOnBitmap;
        if (button instanceof ControlButton) {
            switch ((ControlButton) button) {
                case PAUSE_RESUME:
                    return playPauseImage;
                case TOGGLE_SOUND:
                    return muteImage;
            }
        }
        if (button instanceof EndControlButton) {
            switch ((EndControlButton) button) {
                case PAUSE_RESUME:
                    return playPauseImage;
                case TOGGLE_SOUND:
                    return muteImage;
            }
        }
        return null;
    }

    /**
     * Returns null when no bitmap exists for the current state, leaving the button out. A click
     * replays while the overlay is shown and otherwise toggles playback; the icon itself changes
     * only when updateProgress next refreshes it.
     */
    @Nullable
    private ImageView createPlayPauseButton() {
        ImageView button;
        Bitmap bmp = pickIconBitmap(ControlButton.PAUSE_RESUME);
        if (bmp == null) {
            button = null;
        } else {
            button = new ImageView(context);
            button.setImageBitmap(bmp);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playbackController.isOverlayShown()) {
                        playbackController.replay();
                    } else {
                        playbackController.toggleMoviePlayback();
                    }
                }
            });
        }
        return button;
    }

    /**
     * The seek bar's progress at positionMs: for example, position 7500 of 30000 ms gives 25. A
     * bar built while the video was still preparing has a zero duration and stays at 0.
     */
    final int progressAt(int positionMs) {
        // getMax() * positionMs is computed in int first, which stays in range for positions below
        // about 21.47 million ms.
        return durationMs > 0 ? seekBar.getMax() * positionMs / durationMs : 0;
    }

    /**
     * Minutes are not wrapped into hours: 125400 ms gives 02:05, and 3725000 ms gives 62:05.
     */
    static String formatTime(int ms) {
        int min = ms / 1000 / 60;
        int s = (ms - min * 1000 * 60) / 1000;
        return String.format("%02d:%02d", min, s);
    }

    /**
     * Returns null when the sound icon for the current state is missing. A click flips the audio
     * setting; the new icon appears at the next updateProgress.
     */
    @Nullable
    private ImageView createSoundButton() {
        ImageView button;
        Bitmap bmp = pickIconBitmap(ControlButton.TOGGLE_SOUND);
        if (bmp == null) {
            button = null;
        } else {
            button = new ImageView(context);
            button.setImageBitmap(bmp);
            // register a click listener to toggle the sound
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    playbackController.setAudioEnabled(!playbackController.adPlayer.soundEnabled.get());
                }
            });
        }
        return button;
    }
}
