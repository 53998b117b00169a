/*
 * Hosts video output in a SurfaceView inside a centered container, with an inflated control
 * overlay (a seek bar and two buttons) stacked on top. On every measure, the view takes its full
 * spec size and resizes the container to the largest box that keeps the videoWidth to videoHeight
 * ratio and fits inside. Callers set videoWidth and videoHeight and draw into the surface from
 * getSurfaceHolder. The view registers itself as the listener for the seek bar and both buttons.
 */
package de.almelor.project.android.xworks.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melrolix.directbox.R;

import app.adapter.Refreshable;

public class XwMediaPlayerView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public interface PlayerDelegate {

    }

    public RelativeLayout  container;
    public SurfaceView     surfaceView;
    public ConstraintLayout overlay;
    public SeekBar seekBar;

    public ImageButton mediaControlButton;
    public ImageButton screenControlButton;

    /**
     * The source video size in pixels; while either value is 0, the container is not resized.
     */
    public int videoWidth;
    public int videoHeight;

    public Refreshable touchListener;

    public XwMediaPlayerView(Context context,
                             AttributeSet attributeSet) {

            this(context, attributeSet, 0);
    }

    public XwMediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    public void setDelegate(PlayerDelegate playerDelegate) {

    }

    public void initViews(Context context) {

        container = new RelativeLayout(context);
        // The container starts at 0 by 0 and gets a real size only from adjustAspectRatio.
        LayoutParams containerLayoutParams = new LayoutParams(0, 0);
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, container.getId());
        container.setLayoutParams(containerLayoutParams);
        addView(container);

        surfaceView = new SurfaceView(context);
        LayoutParams surfaceViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(surfaceViewLayoutParams);
        container.addView(surfaceView);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated without a parent, so the MATCH_PARENT params set next decide its
        // size. It is added after the surface, so it draws above the video.
        overlay = (ConstraintLayout) inflater.inflate(R.layout.media_player_overlay, null);
        LayoutParams overlayLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(overlayLayoutParams);
        container.addView(overlay);

        seekBar = overlay.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        mediaControlButton = overlay.findViewById(R.id.btn_media_control);
        mediaControlButton.setOnClickListener(this);

        screenControlButton = overlay.findViewById(R.id.btn_screen_control);
        screenControlButton.setOnClickListener(this);
    }

    /**
     * Every branch comes down to fitting the height when the video is relatively narrower than the
     * view, and fitting the width otherwise, so the result never exceeds the view. For a 1080 by
     * 1920 view and 1920 by 1080 video, the width is fitted: 1080 wide and 1080 / 1920 * 1080 =
     * 607.5 high, cast to 607.
     */
    public final void adjustAspectRatio(int viewWidth, int viewHeight) {

        if (viewWidth > 0 && viewHeight > 0 && videoWidth > 0 && videoHeight > 0) {
            float videoProportion = (float) videoWidth / (float) videoHeight;
            float viewProportion = (float) viewWidth / (float) viewHeight;
            float newWidth, newHeight;

            if (videoProportion < 1.0f && viewProportion < 1.0f) {
                if (videoProportion < viewProportion) {
                    newHeight = (float) viewHeight;
                    newWidth = (newHeight / videoHeight) * videoWidth;
                } else {
                    newWidth = (float) viewWidth;
                    newHeight = (newWidth / videoWidth) * videoHeight;
                }
            } else if (videoProportion < 1.0f) {
                newHeight = (float) viewHeight;
                newWidth = (newHeight / videoHeight) * videoWidth;
            } else if (viewProportion < 1.0f) {
                newWidth = (float) viewWidth;
                newHeight = (newWidth / videoWidth) * videoHeight;
            } else if (videoProportion < viewProportion) {
                newHeight = (float) viewHeight;
                newWidth = (newHeight / videoHeight) * videoWidth;
            } else {
                newWidth = (float) viewWidth;
                newHeight = (newWidth / videoWidth) * videoHeight;
            }

            LayoutParams layoutParams = (LayoutParams) container.getLayoutParams();
            // The int casts truncate, so the container can be up to a pixel smaller than the exact
            // fit.
            layoutParams.width = (int)newWidth;
            layoutParams.height = (int)newHeight;
            container.setLayoutParams(layoutParams);
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view always claims its full spec size, whatever super measured, so the letterbox
        // space around the container stays inside it.
        setMeasuredDimension(width, height);
        // super.onMeasure already measured the children with the container's previous params, so
        // the fitted size set here takes effect once the container is measured again.
        adjustAspectRatio(width, height);
    }

    public void setTouchListener(Refreshable refreshable) {
        touchListener = refreshable;
    }

    // OnClickListener

    @Override
    public void onClick(View v) {

    }

    // OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
