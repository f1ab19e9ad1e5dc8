/*
 * A full-screen overlay that plays a raw video resource on a TextureView, covered by a poster
 * image until the first decoded frame arrives, over a tiled paper background drawn behind its
 * children. As playback nears its end, onSurfaceTextureUpdated reads the position to shrink the
 * video from covering the view to fitting inside it, and to fade in the app name and caption drawn
 * above the children. Playback starts only while the view is visible and, on Android 12 and later,
 * once the system splash has gone. Completion, error or timeout shows the end frame, and a fade
 * then removes the view. The flags finished and dismissing only ever turn on, so later callbacks
 * become no-ops.
 */
package fr.belvino.cellarink;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Locale;

/**
 * Opening intro video shown over the home page. It ends on a still poster with the app name and
 * caption, then fades out.
 */
final class LaunchIntro extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Runs on every detach from the window, including the removal at the end of the fade.
     */
    private final Runnable leaveFullScreen;
    private final TextureView video;
    private final ImageView poster;
    /**
     * Its bitmap size sets the framing scale and the text layout, so video, paper and words stay
     * aligned.
     */
    private final BitmapDrawable endFrame;
    private final Paint endPaper = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix framing = new Matrix();
    private MediaPlayer player;
    private Surface surface;
    /**
     * Starts true below Android 12 so playback never waits for a splash callback there.
     */
    private boolean splashGone = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    private boolean prepared;
    private boolean finished;
    private boolean pageDrawn;
    private boolean dismissing;
    /**
     * Blend from 0 (video covers the view) to 1 (video fits inside it), used by updateFraming.
     */
    private float logoProgress;
    private float textOpacity;
    private String brandName;
    private String captionText;
    /**
     * Position saved when the surface is destroyed mid-play, sought to after the next prepare.
     */
    private int resumeAt;

    /**
     * Kept as fields because removeCallbacks needs the same instance that was posted, and a method
     * reference makes a new one each time.
     */
    private final Runnable splashFallback = this::systemSplashExited;
    private final Runnable timeout = this::finishVideo;
    private final Runnable reveal = this::dismiss;

    LaunchIntro(Context context, Runnable leaveFullScreen) {
        super(context);
        this.leaveFullScreen = leaveFullScreen;
        endFrame = (BitmapDrawable) context.getDrawable(R.drawable.opening_end);
        BitmapDrawable paperDrawable = (BitmapDrawable) context.getDrawable(R.drawable.opening_paper);
        // Mirrored tiling repeats the paper past its bitmap edges without seams.
        endPaper.setShader(new BitmapShader(
                paperDrawable.getBitmap(), Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
        brandName = context.getString(R.string.app_name);
        captionText = context.getString(R.string.opening_caption);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setTextAlign(Paint.Align.CENTER);
        title.setColor(0xff242c25);
        caption.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        caption.setTextAlign(Paint.Align.CENTER);
        caption.setColor(0xff303c30);
        // FrameLayout skips onDraw by default, and the paper needs it.
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Taps dismiss only once the page behind has been drawn.
        setOnClickListener(view -> { if (pageDrawn) dismiss(); });

        video = new TextureView(context);
        // Non-opaque, so the paper shows wherever the scaled video leaves space.
        video.setOpaque(false);
        addView(video, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Poster shown until the first video frame arrives.
        poster = new ImageView(context);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImageResource(R.drawable.opening_poster);
        addView(poster, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        video.setSurfaceTextureListener(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (finished) {
            frameFinalPoster(width, height);
        } else {
            // Before the end, landscape poster fits and portrait poster covers, matching the
            // starting scale of updateFraming.
            poster.setScaleType(width > height
                    ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        }
        updateFraming();
    }

    private void updateFraming() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        int sourceWidth = endFrame.getBitmap().getWidth();
        int sourceHeight = endFrame.getBitmap().getHeight();
        float widthScale = (float) width / sourceWidth;
        float heightScale = (float) height / sourceHeight;
        float targetFraming = width > height
                ? Math.min(widthScale, heightScale)   // landscape: fit inside the view
                : Math.max(widthScale, heightScale);  // portrait: cover every edge
        // Example: a 1080x1920 view and a 1920x1080 source give scales 0.5625 and 1.778; portrait
        // starts at 1.778 and, at logoProgress 0.5, scale is 1.778 + (0.5625 - 1.778) * 0.5 =
        // 1.17.
        float scale = targetFraming + (Math.min(widthScale, heightScale) - targetFraming) * logoProgress;
        float scaledWidth = sourceWidth * scale;
        float scaledHeight = sourceHeight * scale;
        // The TextureView stretches video to the view, so this scales it back to the scaled source
        // size around the view centre.
        framing.setScale(scaledWidth / width, scaledHeight / height, width / 2f, height / 2f);
        video.setTransform(framing);
        // The same matrix is rebuilt here for the paper shader: the same scale, then centred, so
        // the paper moves with the video.
        framing.setScale(scale, scale);
        framing.postTranslate((width - scaledWidth) / 2f, (height - scaledHeight) / 2f);
        endPaper.getShader().setLocalMatrix(framing);
        invalidate();
    }

    private void frameFinalPoster(int width, int height) {
        int posterWidth = endFrame.getIntrinsicWidth();
        int posterHeight = endFrame.getIntrinsicHeight();
        // Fits inside and centres. With a 1080x1920 view and 1920x1080 poster, scale is 0.5625 and
        // y offset (1920 - 607.5) / 2 = 656.25. At width or height 0 the scale is 0; onSizeChanged
        // reframes later because finished is set.
        float scale = Math.min((float) width / posterWidth, (float) height / posterHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - posterWidth * scale) / 2f, (height - posterHeight * scale) / 2f);
        poster.setScaleType(ImageView.ScaleType.MATRIX);
        poster.setImageMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before children draw, so the paper sits behind the video and poster.
        canvas.drawRect(0, 0, getWidth(), getHeight(), endPaper);
    }

    /**
     * Reloads the caption in the language with the given tag.
     */
    void setCaptionLanguage(String languageTag) {
        // Copies the configuration so only this lookup changes language; the view's own resources
        // and the app name stay as they are.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(languageTag));
        captionText = getContext().createConfigurationContext(configuration)
                .getString(R.string.opening_caption);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the words appear above the video and poster.
        super.dispatchDraw(canvas);
        if (textOpacity <= 0f || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Place the words relative to the end frame fitted inside the view, so they line up with
        // the video and the final poster.
        float sourceAspect = (float) endFrame.getBitmap().getWidth()
                / endFrame.getBitmap().getHeight();
        // Width of the end frame fitted inside the view; a 1080x1920 view with a 16:9 frame gives
        // 1080 by 607.5, with fieldTop 656.25.
        float coverWidth = Math.min(getWidth(), getHeight() * sourceAspect);
        float coverHeight = coverWidth / sourceAspect;
        float centerX = getWidth() * 0.5f;
        float fieldTop = (getHeight() - coverHeight) * 0.5f;
        title.setTextSize(coverWidth * 0.086f);
        caption.setTextSize(coverWidth * 0.040f);
        // Shrink the caption so long translations still fit.
        float maximumWidth = coverWidth * 0.90f;
        float captionNeed = caption.measureText(captionText);
        if (captionNeed > maximumWidth) {
            // Text width scales linearly with size, so a caption needing 1200 px against a 972 px
            // limit is scaled by 0.81 and then fits exactly.
            caption.setTextSize(caption.getTextSize() * maximumWidth / captionNeed);
        }
        title.setAlpha(Math.round(textOpacity * 255));
        caption.setAlpha(title.getAlpha());
        canvas.drawText(brandName, centerX, fieldTop + coverHeight * 0.728f, title);
        canvas.drawText(captionText, centerX, fieldTop + coverHeight * 0.772f, caption);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The surface can come back after being destroyed; a finished or dismissing intro creates
        // no new player.
        if (finished || dismissing) {
            return;
        }
        surface = new Surface(texture);
        // The descriptor is closed when this block exits, after setDataSource has read it.
        try (AssetFileDescriptor descriptor =
                     getResources().openRawResourceFd(R.raw.cellar_opening)) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setSurface(surface);
            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            player.setOnPreparedListener(mediaPlayer -> {
                // Ignores a prepare callback from a player that release has since replaced.
                if (mediaPlayer != player) {
                    return;
                }
                prepared = true;
                if (resumeAt > 0) {
                    mediaPlayer.seekTo(resumeAt, MediaPlayer.SEEK_CLOSEST);
                }
                updatePlayback();
            });
            player.setOnCompletionListener(mediaPlayer -> finishVideo());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                finishVideo();
                // Returning true marks the error handled; finishVideo ignores any repeat call.
                return true;
            });
            player.prepareAsync();
            // While still preparing, this arms the 5-second timeout.
            updatePlayback();
        } catch (IOException | RuntimeException e) {
            // Any setup failure jumps straight to the end poster.
            finishVideo();
        }
    }

    /**
     * Also reached through splashFallback 1100 ms after a visible wait.
     */
    void systemSplashExited() {
        splashGone = true;
        updatePlayback();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so visibility is checked after attachment has completed.
        post(this::updatePlayback);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updatePlayback();
    }

    private void updatePlayback() {
        // Returns early if called before the constructor assigns video.
        if (video == null || finished || dismissing) {
            return;
        }
        // Each call cancels both pending runnables, so at most one is armed afterwards.
        removeCallbacks(splashFallback);
        removeCallbacks(timeout);
        boolean visible = isShown() && getWindowVisibility() == VISIBLE;
        if (!visible) {
            if (prepared && player.isPlaying()) {
                player.pause();
            }
            return;
        }
        if (!splashGone) {
            // No timeout is armed while waiting for the splash; the fallback re-enters here.
            postDelayed(splashFallback, 1100L);
        } else if (prepared) {
            if (!player.isPlaying()) {
                player.start();
            }
            // Remaining time plus 2500 ms slack; duration 10000 and position 3000 give 9500 ms.
            postDelayed(timeout, Math.max(0,
                    player.getDuration() - player.getCurrentPosition()) + 2500L);
        } else {
            postDelayed(timeout, 5000L);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (!prepared || finished || dismissing) {
            return;
        }
        int position = player.getCurrentPosition();
        // The poster stays until playback has moved past 0.
        if (position <= 0) {
            return;
        }
        poster.setVisibility(GONE);
        // Fade the words in between 8.65 s and 9.07 s.
        float words = Math.max(0f, Math.min(1f, (position - 8650) / 420f));
        if (textOpacity != words) {
            textOpacity = words;
            invalidate();
        }
        float progress = Math.max(0f, Math.min(1f, (position - 8050) / 550f));
        // Smoothstep easing: 8187.5 ms gives 0.25, eased to 0.25 * 0.25 * 2.5 = 0.156; the video
        // reaches fit at 8600 ms.
        progress = progress * progress * (3f - 2f * progress);
        if (progress != logoProgress) {
            logoProgress = progress;
            updateFraming();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Framing follows the view size in onSizeChanged.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Saves the position only if playback was underway.
        if (prepared && !finished && !dismissing) {
            resumeAt = player.getCurrentPosition();
        }
        release();
        // True tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    /**
     * Called once the page behind has been drawn.
     */
    void pageReady() {
        pageDrawn = true;
        if (finished) {
            // Replaces the pending reveal, so a finished intro waits 950 ms from now instead of
            // 1400 ms.
            removeCallbacks(reveal);
            postDelayed(reveal, 950L);
        }
    }

    /**
     * Reached from completion, error, either timeout or setup failure; it runs only once.
     */
    private void finishVideo() {
        if (finished || dismissing) {
            return;
        }
        finished = true;
        // Forces the end state even if playback stopped before the animated range.
        logoProgress = 1f;
        textOpacity = 1f;
        updateFraming();
        poster.setImageDrawable(endFrame);
        frameFinalPoster(getWidth(), getHeight());
        poster.setVisibility(VISIBLE);
        // Hold the final frame, shorter when the page behind is already drawn.
        postDelayed(reveal, pageDrawn ? 950L : 1400L);
    }

    /**
     * Fades this view out and removes it from its parent.
     */
    private void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        removeCallbacks(timeout);
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        // Removing the view from its parent triggers onDetachedFromWindow, which releases the
        // player.
        animate().alpha(0f).setDuration(200L).withEndAction(() -> {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }).start();
    }

    /**
     * The null checks let this run repeatedly, from surface loss and from detach.
     */
    private void release() {
        removeCallbacks(timeout);
        removeCallbacks(splashFallback);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so callbacks arriving during or after release do nothing.
        dismissing = true;
        removeCallbacks(reveal);
        release();
        leaveFullScreen.run();
        super.onDetachedFromWindow();
    }
}
