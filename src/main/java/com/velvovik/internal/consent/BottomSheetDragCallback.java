/*
 * Drives a bottom sheet through a ViewDragHelper. It decides whether a touch may grab the sheet
 * and keeps the sheet inside vertical bounds while it moves. It forwards each new top position to
 * the sheet behavior and, on release, picks a resting state to settle to. All shared state lives
 * in the sheet behavior: state codes, offsets, parent height and flags are read here and changed
 * only through setState and settleTo.
 */
package com.velvovik.internal.consent;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.math.MathUtils;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.Reference;

/**
 * Sheet states: 1 dragging, 3 expanded, 4 collapsed, 5 hidden, 6 half expanded.
 */
public final class BottomSheetDragCallback extends ViewDragHelper.Callback {

    public final ConsentSheetBehavior sheet;

    public BottomSheetDragCallback(ConsentSheetBehavior _sheet) {
        sheet = _sheet;
    }

    @Override
    public boolean tryCaptureView(@NonNull View child, int pointerId) {
        // A sheet already being dragged is not recaptured, and while events are ignored no drag
        // can start.
        if (sheet.state == 1) {
            return false;
        }
        if (sheet.ignoreEvents) {
            return false;
        }

        // When expanded, the already active pointer does not capture the sheet while the nested
        // scrolling child can still scroll up, so the gesture scrolls content instead.
        if (sheet.state == 3 && sheet.activePointerId == pointerId) {
            Reference nestedScrollingChildRef = sheet.nestedScrollingChildRef;
            View scroll = nestedScrollingChildRef != null ? (View) nestedScrollingChildRef.get() : null;
            if (scroll != null && scroll.canScrollVertically(-1)) {
                // Let the content scroll up
                return false;
            }
        }
        System.currentTimeMillis();
        // Only the sheet's own view, held by weak reference, can be captured; a cleared reference
        // rejects every capture.
        return sheet.viewRef != null && sheet.viewRef.get() == child;
    }

    @Override
    public void onViewPositionChanged(
            @NonNull View changedView,
            int left,
            int top,
            int dx,
            int dy) {
        sheet.dispatchOnSlide(top);
    }

    @Override
    public void onViewDragStateChanged(int state) {
        // Only a helper report of dragging on a draggable sheet moves the sheet into the dragging
        // state.
        if (state == 1 && sheet.draggable) {
            sheet.setState(1);
        }
    }

    @Override
    public void onViewReleased(@NonNull View releasedChild, float xVelocity, float yVelocity) {
        int targetState;
        // Any upward velocity expands; without fit-to-contents, a sheet still below the
        // half-expanded offset stops at half expanded first.
        if (yVelocity < 0) { // Moving up
            if (sheet.fitToContents) {
                targetState = 3;
            } else {
                int currentTop = releasedChild.getTop();
                System.currentTimeMillis();
                if (currentTop > sheet.halfExpandedOffset) {
                    targetState = 6;
                } else {
                    targetState = 3;
                }
            }
        } else if (sheet.hideable && sheet.shouldHide(releasedChild, yVelocity)) {
            // Hide the bottom sheet on a fast downward fling or when it is released in its lower half.
            if (Math.abs(xVelocity) < Math.abs(yVelocity) && yVelocity > 500.0F) {
                targetState = 5;
            } else {
                // Above the midpoint between the expanded offset and the parent height, the sheet
                // goes to the nearer of expanded and half expanded; below it, the sheet hides.
                // With parentHeight 2000 and expanded offset 0, the midpoint is 1000, so a top of
                // 1200 hides.
                int currentTop = releasedChild.getTop();
                if (currentTop <= (sheet.parentHeight + sheet.getExpandedOffset()) / 2) {
                    if (sheet.fitToContents
                            || Math.abs(currentTop - sheet.getExpandedOffset())
                            < Math.abs(currentTop - sheet.halfExpandedOffset)) {
                        targetState = 3;
                    } else {
                        targetState = 6;
                    }
                } else {
                    targetState = 5;
                }
            }
        } else if (yVelocity == 0.f || Math.abs(xVelocity) > Math.abs(yVelocity)) {
            // A still or mostly sideways release snaps by distance: with fit-to-contents, a top of
            // 300 with minOffset 0 and collapsedOffset 1000 is nearer 0, so the sheet expands.
            int currentTop = releasedChild.getTop();
            if (sheet.fitToContents) {
                if (Math.abs(currentTop - sheet.minOffset) < Math.abs(currentTop - sheet.collapsedOffset)) {
                    targetState = 3;
                } else {
                    targetState = 4;
                }
            } else {
                if (currentTop < sheet.halfExpandedOffset) {
                    if (currentTop < Math.abs(currentTop - sheet.collapsedOffset)) {
                        targetState = 3;
                    } else {
                        targetState = 6;
                    }
                } else {
                    if (Math.abs(currentTop - sheet.halfExpandedOffset) < Math.abs(currentTop - sheet.collapsedOffset)) {
                        targetState = 6;
                    } else {
                        targetState = 4;
                    }
                }
            }
        } else {
            // What remains is a downward release that did not hide, so with fit-to-contents the
            // sheet collapses.
            if (sheet.fitToContents) {
                targetState = 4;
            } else {
                // Settle to the nearest offset.
                int currentTop = releasedChild.getTop();
                if (Math.abs(currentTop - sheet.halfExpandedOffset)
                        < Math.abs(currentTop - sheet.collapsedOffset)) {
                    targetState = 6;
                } else {
                    targetState = 4;
                }
            }
        }
        sheet.settleTo(releasedChild, targetState, true);
    }

    @Override
    public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
        int expandedOffset = sheet.getExpandedOffset();
        // A hideable sheet may be dragged down to the parent height, otherwise only to the
        // collapsed offset; the top never goes above the expanded offset.
        int maxOffset = sheet.hideable ? sheet.parentHeight : sheet.collapsedOffset;
        return MathUtils.clamp(top, expandedOffset, maxOffset);
    }

    @Override
    public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
        // Returning the current left locks horizontal movement.
        return child.getLeft();
    }

    @Override
    public int getViewVerticalDragRange(@NonNull View child) {
        if (sheet.hideable) {
            return sheet.parentHeight;
        } else {
            return sheet.collapsedOffset;
        }
    }
}
