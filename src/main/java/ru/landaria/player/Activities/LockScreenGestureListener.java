/*
 * Turns touch gestures on the lock screen into actions: vertical scrolls slide the content upward
 * and close the screen past a threshold, and fast horizontal flings switch tracks. It reads and
 * writes the activity's scroll state (scrollOffset, resetPending, gestureLocked) directly. It uses
 * the activity's handler to post the runnables for the previous and next buttons after marking
 * those buttons pressed.
 */
package ru.landaria.player.Activities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class LockScreenGestureListener extends GestureDetector.SimpleOnGestureListener {

    final LockScreenActivity activity;
    private final int touchSlop;
    private final int flingVelocity;

    public LockScreenGestureListener(LockScreenActivity activity) {
        this.activity = activity;
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        // Both limits are 1.5 times the system values, so a swipe must travel further and faster
        // than a normal page swipe before it counts; a paging slop of 48 px, for example, becomes
        // 72.
        touchSlop = (int) (configuration.getScaledPagingTouchSlop() * 1.5F);
        flingVelocity = (int) (configuration.getScaledMinimumFlingVelocity() * 1.5F);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        if (!activity.gestureLocked) {
            if (distanceY != 0) {
                boolean top = activity.scrollOffset == 0;
                // distanceY is positive when the finger moves up, so the offset grows as the
                // content is pushed up; a negative total is clamped back to zero below.
                activity.scrollOffset += distanceY;

                boolean bottom = false;

                if (activity.scrollOffset <= 0) {
                    bottom = true;
                }
                if (bottom) {
                    activity.scrollOffset = 0;
                }
                // The content is already resting at zero and is pulled further down, so nothing
                // moves and the event is left unconsumed. Example: offset 0 and distanceY -10 give
                // -10, which is clamped to 0, and both flags are true.
                if (bottom && top) {

                } else {
                    if (activity.resetPending) {
                        // A pending reset is cancelled and run at once, so it cannot fire in the
                        // middle of the new drag.
                        activity.handler.removeCallbacks(activity.resetRunnable);
                        activity.resetRunnable.run();
                    }
                    activity.translateScroll(-activity.scrollOffset);
                    result = true;
                    if (activity.scrollOffset >= activity.dismissThreshold) {
                        activity.finish();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float distanceY = e1.getY() - e2.getY();
        float distanceX = e1.getX() - e2.getX();
        float absDistanceX = Math.abs(distanceX);
        float absDistanceY = Math.abs(distanceY);
        Math.abs(velocityY);
        float absVelocityX = Math.abs(velocityX);

        boolean result = true;
        // a swipe to the left is checked by its signed distance, any other horizontal swipe by its absolute one
        if (distanceX > touchSlop && absVelocityX > flingVelocity
                && distanceX > absDistanceY * 2.0F) {
            activity.showPrevious();
            // Removing the runnable first means a quick second fling restarts the 200 ms delay
            // rather than queueing two callbacks.
            activity.handler.removeCallbacks(activity.prevRunnable);
            activity.prevButton.setPressed(true);
            activity.handler.postDelayed(activity.prevRunnable, 200L);
        } else if (absDistanceX > touchSlop && absVelocityX > flingVelocity
                && absDistanceX > absDistanceY * 2.0F) {
            activity.showNext();
            activity.handler.removeCallbacks(activity.nextRunnable);
            activity.nextButton.setPressed(true);
            activity.handler.postDelayed(activity.nextRunnable, 200L);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Reporting every down event as handled lets a touch handler that returns the detector's
        // result keep receiving the rest of the gesture.
        return true;
    }
}
