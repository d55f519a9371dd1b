package nl.mivenix.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The texts of a spinner, each shown in the given item layout (a TextView). */
public class SpinnerAdapter extends ArrayAdapter<String> {
    public SpinnerAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }
}
