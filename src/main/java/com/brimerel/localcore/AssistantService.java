/*
 * Runs a started service that adds a 48dp floating button as an overlay window, vertically centred
 * near the right screen edge. Its touch listener drags it vertically and tells a tap apart from a
 * drag. A tap reads the current screen text from Agent.screenText and opens ChatActivity with that
 * text as the "screen" extra. The static running flag keeps repeated start commands from adding a
 * second button, and it is cleared in onDestroy, which also removes the view.
 */
package com.brimerel.localcore;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 小助手：屏幕边缘常驻悬浮球，可上下拖动。
 * 点球 → 取当前屏幕文字 → 打开本地 AI 对话（已带上屏幕文本）。
 */
public class AssistantService extends Service {

    /**
     * This is set true only after addView succeeds, so if showBall fails the next start command
     * tries again.
     */
    public static boolean running = false;

    private WindowManager wm;
    private TextView ball;
    private WindowManager.LayoutParams lp;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) showBall();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null redelivery is harmless.
        return START_STICKY;
    }

    private void showBall() {
        try {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            ball = new TextView(this);
            ball.setText("助");
            ball.setTextSize(16);
            ball.setTextColor(Color.WHITE);
            ball.setGravity(Gravity.CENTER);
            ball.setBackground(Ui.fill(0xFF6750A4, this, 24));
            ball.setElevation(Ui.dp(this, 6));

            // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY, and older releases use
            // TYPE_PHONE; without overlay permission addView throws, the catch swallows it and
            // running stays false.
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE leaves key input and focus with the windows underneath, while
            // touches on the ball itself still arrive.
            lp = new WindowManager.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48), type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With END gravity, x is an inward offset from the right edge (a 12dp margin) and y is
            // an offset from the vertical centre, starting at 0.
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            lp.x = Ui.dp(this, 12);

            // 拖动 + 轻触点击
            ball.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: the raw down coordinates, the window's y at touch-down, the
                // touch-down time and whether the gesture has turned into a drag.
                float downX, downY; int startY; long downAt; boolean moved;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = e.getRawX(); downY = e.getRawY(); startY = lp.y; moved = false; downAt = System.currentTimeMillis();
                            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(110).start();
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            float mdy = e.getRawY() - downY;
                            // Movement past 14dp on either axis marks a drag; for example, a 20dp
                            // sideways swipe leaves the ball where it is but still cancels the
                            // tap.
                            if (Math.abs(mdy) > Ui.dp(AssistantService.this, 14) || Math.abs(e.getRawX() - downX) > Ui.dp(AssistantService.this, 14)) moved = true;
                            // Raw screen coordinates are used because the view moves under the
                            // finger, so view-relative coordinates would skew the offset.
                            lp.y = startY + (int) mdy;
                            try { wm.updateViewLayout(ball, lp); } catch (Exception ignore) {}
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            v.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                            // A tap is an unmoved press under 500ms; a 300ms press with 5dp of
                            // jitter opens the chat, while a 600ms hold does nothing.
                            if (!moved && System.currentTimeMillis() - downAt < 500) ask();
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });
            wm.addView(ball, lp);
            running = true;
        } catch (Exception ignore) {}
    }

    /** 取屏 + 打开 AI 对话（带上屏幕文本） */
    private void ask() {
        String screen = Agent.screenText();
        Intent it = new Intent(this, ChatActivity.class);
        // NEW_TASK is needed to start an activity from a Service context, and CLEAR_TOP reuses an
        // existing ChatActivity by clearing the activities above it.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra is left out when the screen text is empty, so ChatActivity sees no "screen"
        // key at all.
        if (screen.length() > 0) it.putExtra("screen", screen);
        startActivity(it);
    }

    @Override
    public void onDestroy() {
        running = false;
        try { if (wm != null && ball != null) wm.removeView(ball); } catch (Exception ignore) {}
        super.onDestroy();
    }
}
