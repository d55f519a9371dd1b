/*
 * Adapts the data store's current cheers list to an adapter view. The count and items are read
 * from the store on every call, so after the store's list is replaced, notifyDataSetChanged is
 * enough to show it. Each cell shows the venue name in a Montserrat font loaded once per adapter,
 * the location, and the first image, cropped to the cell.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.android.Pablo;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Cheers;
import nl.mivenix.model.CheersList;

/**
 * One cell per venue of the data store's cheers list: first picture, name and location.
 */
public class CheersAdapter extends BaseAdapter {

    private Context context;
    private Typeface typeFace;
    /**
     * Read live in getCount and getItem rather than copied, so the adapter always reflects the
     * list the store holds at that moment.
     */
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();

    public CheersAdapter(Context context) {
        this.context = context;
        // Created once here, so binding a cell never loads the font asset again.
        typeFace = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
    }

    @Override
    public int getCount() {
        CheersList cheersList = mivenixDataStore.getCheersList();
        // A store with no list yet gives an empty adapter.
        return cheersList == null ? 0 : cheersList.get().size();
    }

    @Override
    public Cheers getItem(int position) {
        // Relies on a list being present, as it was whenever getCount returned more than zero.
        return mivenixDataStore.getCheersList().get().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cheers_content, parent, false);
        }
        Cheers item = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.cheersName);
        TextView location = (TextView) convertView.findViewById(R.id.cheersLocation);
        ImageView image = (ImageView) convertView.findViewById(R.id.cheersImage);
        name.setTypeface(typeFace);
        name.setText(item.getName());
        location.setText(item.getLocation());
        // fit() waits for the image view's measured size and centerCrop fills it, trimming the
        // overflow. A reused cell shows the placeholder, not the previous venue's picture, until
        // the new image arrives.
        Pablo.ruiz().Picasso(context)
                .load(item.getImages().get(0).getURLStr())
                .placeholder(R.drawable.loading)
                .fit()
                .centerCrop()
                .into(image);
        return convertView;
    }
}
