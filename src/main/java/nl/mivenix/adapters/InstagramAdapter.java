/*
 * Shows the Instagram images of a User or of Me as a grid of square cells, each a third of the
 * screen width. The constructor collects the URLs of all images once. Each cell is inflated on its
 * first request and cached by position, so later getView calls return the same view. A real image
 * starts a MivenixGridImageTask with its small picture and the target to open. The dummy gets a
 * fixed icon that opens its link in InstagramWebActivity.
 */
package nl.mivenix.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import nl.mivenix.R;
import nl.mivenix.activities.InstagramWebActivity;
import nl.mivenix.log.Logger;
import nl.mivenix.model.InstagramImage;
import nl.mivenix.model.InstagramImages;
import nl.mivenix.model.InstagramPicture;
import nl.mivenix.model.Me;
import nl.mivenix.model.User;
import nl.mivenix.tasks.MivenixGridImageTask;
import nl.mivenix.util.CommonUtil;

/**
 * The Instagram grid of a profile, three square cells a row. A photo opens the full-screen
 * gallery, a video its Instagram page; the last entry (the dummy) links to the Instagram profile.
 */
public class InstagramAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<InstagramImage> images;
    /**
     * URLs of the whole image list, built once by CommonUtil and passed to every grid task along
     * with its own image.
     */
    private final String[] gallery;
    private final int cellSize;
    /** Each cell is built once, so its picture is loaded once however often the grid measures. */
    private final View[] cells;

    public InstagramAdapter(Context context, User user, DisplayMetrics metrics) {
        this(context, user.getInstagramImages(), metrics);
    }

    public InstagramAdapter(Context context, Me me, DisplayMetrics metrics) {
        this(context, me.getInstagramImages(), metrics);
    }

    private InstagramAdapter(Context context, InstagramImages instagramImages, DisplayMetrics metrics) {
        this.context = context;
        images = instagramImages.get();
        gallery = CommonUtil.getInstagramImageURLs(images);
        // Integer division drops the remainder: 1080 px gives 360 px cells, and 1000 px gives 333
        // with one pixel left over.
        cellSize = metrics.widthPixels / 3;
        // One slot per image, sized at construction, so the image list must not grow afterwards.
        cells = new View[images.size()];
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public InstagramImage getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cached cell is returned as is and convertView is ignored, so a recycled view never
        // shows another position's picture.
        if (cells[position] != null) {
            return cells[position];
        }
        View cell = LayoutInflater.from(context).inflate(R.layout.instagram_cell, parent, false);
        // The height is fixed to cellSize and the width spans the column, which makes cells square
        // when each column is a third of the screen.
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
        ImageView imageView = (ImageView) cell.findViewById(R.id.instagramImage);
        final InstagramImage image = images.get(position);
        // The dummy has no picture to load. It shows the bundled icon and opens its link under the
        // "user.video" extra, which the web screen reads.
        if (image.isDummy()) {
            imageView.setImageResource(R.drawable.instagram_more);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, InstagramWebActivity.class);
                    intent.putExtra("user.video", image.getLink());
                    context.startActivity(intent);
                }
            });
        } else {
            cell.findViewById(R.id.instagramVideo).setVisibility(image.isVideo() ? View.VISIBLE : View.GONE);
            // The low-resolution picture is preferred; the thumbnail is used when none exists.
            InstagramPicture small = image.getLowRes() != null ? image.getLowRes() : image.getThumbnail();
            // A malformed URL is only logged; the cell is still cached and stays without a
            // picture.
            try {
                // A photo opens at its standard size in the gallery, a video at its page.
                URL target = image.isVideo() ? image.getURL() : new URL(image.getStandard().getURLStr());
                new MivenixGridImageTask(context, imageView, gallery, image.isVideo()).execute(new URL(small.getURLStr()), target);
            } catch (MalformedURLException e) {
                Logger.print(e.getMessage());
            }
        }
        cells[position] = cell;
        return cell;
    }
}
