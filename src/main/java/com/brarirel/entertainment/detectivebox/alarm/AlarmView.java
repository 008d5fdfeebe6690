/*
 * Draws the alarm screen as a strobe. Each redraw fills the view white or black, the opposite of
 * the last frame, and draws the chosen bitmap centred on top. A runnable on m_flashHandler
 * invalidates the view every 100 ms. The loop starts when the view gets a size and stops or
 * restarts as its visibility changes. setAlarmType must run before the first size change, because
 * onSizeChanged reads the bitmap's size to compute the centring offsets.
 */
package com.brarirel.entertainment.detectivebox.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.brarirel.entertainment.detectivebox.R;

public class AlarmView extends View {
    
    private Handler m_flashHandler;
    private Paint m_imgPaint;
    private Bitmap m_alarmImg;
    /**
     * Left offset that centres the bitmap, computed at size change. For example, a 480-wide view
     * and a 200-wide image give (480 - 200) / 2 = 140.
     */
    private float m_halfWidth;
    private float m_halfHeight;
    /**
     * Chooses the next fill: true draws white and sets it false, so successive frames alternate
     * white and black.
     */
    private boolean m_isBgBlack = true;
    
    /**
     * Reposts itself every C.MS_F (100 ms), giving about ten redraws a second, while the view is
     * shown.
     */
    private Runnable m_fpsTask = new Runnable() {
        @Override
        public void run() {
            // Reposting first keeps the loop running; only removeCallbacks on m_flashHandler ends
            // it.
            m_flashHandler.postDelayed(m_fpsTask, C.MS_F);
            invalidate();
        }
        
    };
    
    public AlarmView(Context context) {
        super(context);
    }
    
    public AlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AlarmView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int imgWidth = m_alarmImg.getWidth();
        int imgHeight = m_alarmImg.getHeight();
        // Float division keeps half pixels. For example, a difference of 281 gives 140.5 rather
        // than 140.
        m_halfWidth = (w - imgWidth) / 2.0F;
        m_halfHeight = (h - imgHeight) / 2.0F;
        
        m_imgPaint = new Paint();
        m_imgPaint.setDither(true);
        m_imgPaint.setAntiAlias(true);
        
        // A new size replaces the handler, so the loop on the old one is removed first.
        if (m_flashHandler != null) {
            m_flashHandler.removeCallbacks(m_fpsTask);
        }
        m_flashHandler = new Handler();
        
        m_flashHandler.postDelayed(m_fpsTask, C.MS_F);
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * Stops the redraw loop when the view is hidden and starts it again when it is shown.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (m_flashHandler != null) {
            m_flashHandler.removeCallbacks(m_fpsTask);
            // isShown is true only if this view and all its ancestors are visible and attached, so
            // hiding a parent stops the loop too.
            if (isShown()) {
                m_flashHandler.postDelayed(m_fpsTask, C.MS_F);
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (m_isBgBlack) {
            // Every channel is set to 255, giving opaque white; the else branch gives opaque
            // black.
            canvas.drawARGB(C.FF, C.FF, C.FF, C.FF);
            m_isBgBlack = false;
        } else {
            canvas.drawARGB(C.FF, C.ZERO, C.ZERO, C.ZERO);
            m_isBgBlack = true;
        }
        
        canvas.drawBitmap(m_alarmImg, m_halfWidth, m_halfHeight, m_imgPaint);
    }
    
    public void setAlarmType(int p_alarmType) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        
        // A type matching no case leaves the previous bitmap in place.
        switch (p_alarmType) {
            case C.ALARMTYPE_CAR:
                m_alarmImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.alarm_car_off, options);
                break;
            case C.ALARMTYPE_FIRE:
                m_alarmImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.alarm_fire_off, options);
                break;
            case C.ALARMTYPE_POLICE:
                m_alarmImg = BitmapFactory.decodeResource(getResources(),
                        R.drawable.alarm_police_off, options);
                break;
        }
    }
    
}
