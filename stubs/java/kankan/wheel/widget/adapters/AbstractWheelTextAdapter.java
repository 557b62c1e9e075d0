// Stand-in for the kankan Android wheel widget (kankan.wheel.widget.adapters.AbstractWheelTextAdapter):
// a wheel adapter whose items show text, either in a plain TextView or in a TextView of an item layout.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private static final int TEXT_COLOR = 0xFF585858;

    protected Context context;
    protected LayoutInflater inflater;
    /** Item layout; 0 means a plain TextView made by the adapter. */
    protected int itemResourceId;
    /** TextView inside the item layout; 0 means the item view itself is the TextView. */
    protected int itemTextResourceId;
    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** Text size in sp of the plain TextView items. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView;
        if (view == null) {
            view = itemResourceId == 0 ? new TextView(context) : inflater.inflate(itemResourceId, parent, false);
        }
        TextView textView = textViewOf(view);
        if (textView != null) {
            textView.setText(getItemText(index));
            // An item layout styles its own text; only the adapter's plain TextView is styled here.
            if (itemResourceId == 0) {
                configureTextView(textView);
            }
        }
        return view;
    }

    /** Styles a plain TextView item; runs after its text is set. */
    protected void configureTextView(TextView view) {
        view.setTextColor(TEXT_COLOR);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        view.setLines(1);
    }

    private TextView textViewOf(View view) {
        if (itemTextResourceId != 0) {
            return (TextView) view.findViewById(itemTextResourceId);
        }
        return view instanceof TextView ? (TextView) view : null;
    }
}
