// Stand-in for the kankan Android wheel widget (kankan.wheel.widget.WheelView): a vertical column
// of the adapter's items centred on the current one. Dragging up or down by an item's height moves
// to the next or previous item, a tap reports the tapped item; with cyclic on, the items wrap.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

    /** Items shown at once: the current one in the middle and two on each side. */
    private static final int VISIBLE_ITEMS = 5;
    private static final float SIDE_ITEM_ALPHA = 0.4f;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private boolean isCyclic;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

    private float downY;
    private float lastY;
    private boolean isScrolling;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /** Sets the item source; the current index is kept. */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // Views of the previous adapter may use another layout, so none is reused.
        removeAllViews();
        rebuildItems();
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Selects item index and tells the changing listeners if it differs from the current one. Out of
     * range, a cyclic wheel wraps the index and any other wheel ignores the call. The change is shown
     * at once whether animated or not.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return;
            }
            index = wrap(index, count);
        }
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        int r = index % count;
        return r < 0 ? r + count : r;
    }

    /** Item index shown at position (the current item's index plus an offset), or -1 for none. */
    private int itemAt(int position) {
        int count = itemsCount();
        if (count == 0) {
            return -1;
        }
        if (isCyclic) {
            return wrap(position, count);
        }
        return position >= 0 && position < count ? position : -1;
    }

    private void rebuildItems() {
        int count = itemsCount();
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViews();
        if (count == 0) {
            return;
        }
        int half = VISIBLE_ITEMS / 2;
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            int index = itemAt(currentItem + i - half);
            View convertView = i < old.size() ? old.get(i) : null;
            // An empty slot of a non-cyclic wheel holds an invisible item so the rows keep their height.
            View item = viewAdapter.getItem(index >= 0 ? index : 0, convertView, this);
            if (item == null) {
                continue;
            }
            item.setVisibility(index >= 0 ? VISIBLE : INVISIBLE);
            item.setAlpha(i == half ? 1f : SIDE_ITEM_ALPHA);
            addView(item);
        }
    }

    private int itemHeight() {
        if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
            return getChildAt(0).getHeight();
        }
        return Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Items never take touches themselves; the wheel handles drags and taps.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                drag(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (isScrolling) {
                    finishScrolling();
                } else if (Math.abs(event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    click(event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isScrolling) {
                    finishScrolling();
                }
                return true;
            default:
                return true;
        }
    }

    /** Moves one item per item height dragged: up goes to the next item, down to the previous. */
    private void drag(float y) {
        int step = itemHeight();
        while (Math.abs(y - lastY) >= step) {
            if (!isScrolling) {
                isScrolling = true;
                for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                    listener.onScrollingStarted(this);
                }
            }
            boolean up = y < lastY;
            int before = currentItem;
            setCurrentItem(currentItem + (up ? 1 : -1));
            if (currentItem == before) {
                // At the end of a non-cyclic wheel.
                lastY = y;
                break;
            }
            lastY += up ? -step : step;
        }
    }

    private void finishScrolling() {
        isScrolling = false;
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private void click(float y) {
        int half = VISIBLE_ITEMS / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                int index = child.getVisibility() == VISIBLE ? itemAt(currentItem + i - half) : -1;
                if (index >= 0) {
                    for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
                        listener.onItemClicked(this, index);
                    }
                }
                return;
            }
        }
    }
}
