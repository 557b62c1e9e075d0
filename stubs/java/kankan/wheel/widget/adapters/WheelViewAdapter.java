// Stand-in for the kankan Android wheel widget (kankan.wheel.widget.adapters.WheelViewAdapter):
// supplies the item count and item views of a WheelView.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The view of item index (convertView may be reused), or null if index is out of range. */
    View getItem(int index, View convertView, ViewGroup parent);
}
