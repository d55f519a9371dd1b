/*
 * Stand-in for com.wenchao.cardstack.CardStack (the card stack view library, not served by any
 * registry): a small working card stack written from the app's calls. It shows the adapter's
 * cards from the current index on, the top one last; a drag moves the top card and reports to
 * the listener, a release asks swipeEnd whether to discard it, a touch without a drag is a tap.
 * A discarded card flies out for 250 ms, and the listener hears of the discard at its end.
 */
package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CardStack extends FrameLayout {

    /**
     * Directions (sections) are quadrants of the drag: 0 up-left, 1 up-right, 2 down-left,
     * 3 down-right.
     */
    public interface CardEventListener {
        /** A drag starts; returning false leaves the card where it is. */
        boolean swipeStart(int section, float distance);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        /** The drag ends; returning true discards the top card. */
        boolean swipeEnd(int section, float distance);

        /** The card is off the stack; index is the new current index. */
        void discarded(int index, int direction);

        void topCardTapped();
    }

    private ArrayAdapter<?> mAdapter;
    private int mIndex = 0;
    private int mNumVisible = 4;
    private int mContentResource = 0;
    private int mStackMargin = 20;
    private CardEventListener mEventListener;
    /** The cards shown, the top card last. */
    private final List<View> mCards = new ArrayList<>();
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mTouching, mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadData();
        }

        @Override
        public void onInvalidated() {
            loadData();
        }
    };

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        loadData();
    }

    public ArrayAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setContentResource(int res) {
        mContentResource = res;
        loadData();
    }

    public void setStackMargin(int margin) {
        mStackMargin = margin;
        loadData();
    }

    public void setVisibleCardNum(int visibleNum) {
        mNumVisible = visibleNum;
        loadData();
    }

    public void setListener(CardEventListener listener) {
        mEventListener = listener;
    }

    public int getCurrIndex() {
        return mIndex;
    }

    /** Shows the cards again, from the first one when resetIndex is true. */
    public void reset(boolean resetIndex) {
        if (resetIndex) {
            mIndex = 0;
        }
        loadData();
    }

    /** The top card, or null when no card is left. */
    public View getTopView() {
        return mCards.isEmpty() ? null : mCards.get(mCards.size() - 1);
    }

    /** Moves the top card off the stack in the given direction. */
    public void discardTop(int direction) {
        View top = getTopView();
        if (top != null) {
            discard(top, direction);
        }
    }

    private void loadData() {
        removeAllViews();
        mCards.clear();
        if (mAdapter == null) {
            return;
        }
        int last = Math.min(mIndex + mNumVisible, mAdapter.getCount()) - 1;
        // The deepest card is added first, so the top card is drawn last.
        for (int i = last; i >= mIndex; i--) {
            FrameLayout card = new FrameLayout(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.topMargin = (i - mIndex) * mStackMargin;
            View content = mContentResource != 0
                    ? LayoutInflater.from(getContext()).inflate(mContentResource, card, false) : null;
            card.addView(mAdapter.getView(i, content, card));
            addView(card, lp);
            mCards.add(card);
        }
    }

    private void discard(final View top, final int direction) {
        final int index = ++mIndex;
        loadData();
        // The card that left stays on top of the others until it has flown out of sight.
        addView(top);
        float w = Math.max(getWidth(), 1);
        float h = Math.max(getHeight(), 1);
        top.animate()
                .translationX(direction % 2 == 1 ? 2 * w : -2 * w)
                .translationY(direction < 2 ? -h / 2 : h / 2)
                .setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(top);
                        if (mEventListener != null) {
                            mEventListener.discarded(index, direction);
                        }
                    }
                });
    }

    private static int section(float dx, float dy) {
        return (dx >= 0 ? 1 : 0) + (dy >= 0 ? 2 : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return getTopView() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View top = getTopView();
        if (top == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouching = true;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mTouching) {
                    return false;
                }
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = mEventListener == null
                            || mEventListener.swipeStart(section(dx, dy), (float) Math.hypot(dx, dy));
                    if (!mDragging) {
                        mTouching = false;
                        return true;
                    }
                }
                if (mDragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(15f * dx / Math.max(getWidth(), 1));
                    if (mEventListener != null) {
                        mEventListener.swipeContinue(section(dx, dy), dx, dy);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTouching) {
                    return false;
                }
                mTouching = false;
                if (!mDragging) {
                    if (mEventListener != null) {
                        mEventListener.topCardTapped();
                    }
                } else if (mEventListener != null
                        && mEventListener.swipeEnd(section(dx, dy), (float) Math.hypot(dx, dy))) {
                    discard(top, section(dx, dy));
                } else {
                    top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
                }
                mTouching = false;
                mDragging = false;
                return true;
        }
        return false;
    }
}
