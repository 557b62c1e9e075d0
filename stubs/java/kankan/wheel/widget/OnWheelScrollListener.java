// Stand-in for the kankan Android wheel widget (kankan.wheel.widget.OnWheelScrollListener):
// told when a drag on a WheelView starts and ends.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
