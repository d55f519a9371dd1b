/*
 * Supplies the card views for a deck of CardModel items held in the ArrayAdapter's own list,
 * reusing a recycled view when one is passed in. Each bind sets the title, shows the video mark
 * only for cards with a video, and starts loading the card's bitmap into the image view.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mivenix.R;
import nl.mivenix.android.Pablo;
import nl.mivenix.model.CardModel;

/**
 * The cards of the deck: each fills card_content with the photo, "name, age" and, when the user
 * has a promo video, the video mark.
 */
public class CardsDataAdapter extends ArrayAdapter<CardModel> {

    public CardsDataAdapter(Context context) {
        super(context, R.layout.card_content);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Inflated against the parent without attaching, so the layout's params apply while the
        // adapter view adds the row itself.
        if (contentView == null) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.card_content, parent, false);
        }
        CardModel card = getItem(position);
        ((TextView) contentView.findViewById(R.id.cardTitle)).setText(card.getTitle());
        // Visibility is set both ways on every bind, because a recycled view may still show the
        // previous card's mark.
        contentView.findViewById(R.id.cardVideo).setVisibility(card.getVideo() != null ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) contentView.findViewById(R.id.cardImage);
        Pablo.ruiz().Picasso(getContext()).load(card.getBitmap()).into(image);
        return contentView;
    }
}
