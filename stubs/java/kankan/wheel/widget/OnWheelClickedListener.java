// Stand-in for the kankan Android wheel widget (kankan.wheel.widget.OnWheelClickedListener):
// told which item of a WheelView was tapped.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
