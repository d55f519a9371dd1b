/*
 * Shows one establishment's details, its first product and an image gallery, and leads to booking.
 * Each onResume shows a progress dialog and runs MivenixEstablishmentTask with the "account"
 * extra. The task's onPostExecute then reads the establishment from the data store, fills the
 * texts, stores the first product's timeslots in the store, and picks between the reservation
 * button and the no-products notice. The reservation button opens InviteYourMatchActivity when
 * there is no match id extra, or TimeslotActivity when there is one. In both cases this screen
 * then closes.
 */
package nl.mivenix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nl.mivenix.R;
import nl.mivenix.android.Pablo;
import nl.mivenix.api.ProgressDialog;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.model.Establishment;
import nl.mivenix.model.Image;
import nl.mivenix.model.Product;
import nl.mivenix.model.Products;
import nl.mivenix.model.TimeSlots;
import nl.mivenix.tasks.MivenixEstablishmentTask;
import nl.mivenix.tasks.MivenixResult;
import nl.mivenix.tasks.MivenixTaskInterface;
import nl.mivenix.util.CommonUtil;
import nl.mivenix.util.DialogError;
import nl.mivenix.util.StringUtils;

public class ViewEstablishmentActivity extends MivenixActivity implements View.OnTouchListener, MivenixTaskInterface {

    private DisplayMetrics metrics;
    private TextView title, caption, about, intro, productName, productDescription, productPrice, productLabelOffer, noProducts;
    private View seperator1, seperator2;
    private String establishment_id;
    private ImageView cancelButton;
    private ImageView reservationButton;
    private MivenixDataStore mivenixDataStore = MivenixDataStore.getInstance();
    /**
     * Read once in onCreate from the "viewonly" extra, defaulting to false. When true,
     * onPostExecute never shows the reservation button, and setNoProducts changes nothing.
     */
    private boolean viewOnly;

    private ProgressDialog dialog;

    /**
     * A new dialog is created only when none is showing, so repeated resumes do not stack dialogs.
     */
    private void showDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(this);
            dialog.show();
        }
    }

    /**
     * An empty text hides the view with INVISIBLE, which keeps its space in the layout.
     */
    private void updateText(final TextView tv, final String text) {
        tv.setText(text);
        if (StringUtils.isEmpty(text))
            tv.setVisibility(View.INVISIBLE);
        else
            tv.setVisibility(View.VISIBLE);
    }

    private String getMatchId() {
        // Each extras getter requires the intent to carry an extras bundle.
        return getIntent().getExtras().getString("matchId");
    }

    private String getUserIdExtra() {
        return getIntent().getExtras().getString("id");
    }

    private String getEstablishmentId() {
        return getIntent().getExtras().getString("account");
    }

    private void getViewOnly() {
        viewOnly = getIntent().getExtras().getBoolean("viewonly", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showDialog();
        new MivenixEstablishmentTask(this).execute(establishment_id);
    }

    /**
     * Highlights the reservation box and shows the notice only when booking would otherwise be
     * possible: not view-only and reservations enabled. It reads from the store, so it must run
     * after the task has loaded the establishment.
     */
    private void setNoProducts() {
        Establishment e = mivenixDataStore.getEstablishment(establishment_id);
        LinearLayout box = (LinearLayout) findViewById(R.id.reservationBox);
        if (!viewOnly && e.isReservationsEnabled()) {
            box.setBackgroundColor(ContextCompat.getColor(this, R.color.textfeedback));
            noProducts.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Light.otf");
        Typeface typeFaceAboutMe = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Regular.otf");
        Typeface typeFaceBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "Montserrat-Bold.otf");

        setContentView(R.layout.activity_view_establishment);
        mivenixDataStore.analyticsStart(this);

        // The id must be read here, because every onResume passes it to the task.
        establishment_id = getEstablishmentId();
        title = (TextView) findViewById(R.id.title);
        caption = (TextView) findViewById(R.id.caption);
        about = (TextView) findViewById(R.id.aboutMe);
        intro = (TextView) findViewById(R.id.introText);
        productName = (TextView) findViewById(R.id.productName);
        productDescription = (TextView) findViewById(R.id.productDescription);
        productPrice = (TextView) findViewById(R.id.productPrice);
        productLabelOffer = (TextView) findViewById(R.id.labelProductOffer);
        noProducts = (TextView) findViewById(R.id.noProducts);
        seperator1 = findViewById(R.id.aboutMeseperator);
        seperator2 = findViewById(R.id.productSeperator);

        caption.setTypeface(typeFaceAboutMe);
        title.setTypeface(typeFaceAboutMe);
        productLabelOffer.setTypeface(typeFaceBold);
        about.setTypeface(typeFace);
        intro.setTypeface(typeFace);
        productName.setTypeface(typeFace);
        productPrice.setTypeface(typeFaceBold);
        productDescription.setTypeface(typeFace);
        noProducts.setTypeface(typeFace);

        HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hsv.getLayoutParams();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Makes the gallery square at full screen width. For example, a 1080-pixel-wide screen
        // gets a 1080 by 1080 gallery.
        lp.width = metrics.widthPixels;
        lp.height = lp.width;
        hsv.setLayoutParams(lp);

        reservationButton = (ImageView) findViewById(R.id.reservationButton);
        cancelButton = (ImageView) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Read in onCreate, which runs before the first onResume, so the task's onPostExecute
        // already sees the flag.
        getViewOnly();
        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Establishment establishment = mivenixDataStore.getEstablishment(establishment_id);
                Products products = establishment.getProducts();
                // Takes the first product, the same one whose details onPostExecute displays.
                Product product = products.get().get(0);

                String matchId = getMatchId();
                String userId = getUserIdExtra();
                Intent intent = null;
                // An empty or missing matchId means no match has been chosen yet, so the user is
                // sent to pick one. Otherwise the booking goes straight to time slots for that
                // match.
                if (StringUtils.isEmpty(matchId)) {
                    intent = new Intent(ViewEstablishmentActivity.this, InviteYourMatchActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("establishment", establishment_id);
                    intent.putExtra("product", product.getId());
                } else {
                    intent = new Intent(ViewEstablishmentActivity.this, TimeslotActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("establishment", establishment_id);
                    intent.putExtra("product", product.getId());
                    intent.putExtra("userId", userId);
                    intent.putExtra("matchId", matchId);
                    // NO_HISTORY keeps TimeslotActivity off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                startActivity(intent);
                // This screen closes on both branches, after the next screen is started.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        // Reports every touch it receives as consumed.
        return true;
    }

    @Override
    public void onPostExecute(MivenixResult e) {
        // The dialog is closed before the branch, so it also goes away on error.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (e == null) {
            Establishment establishment = mivenixDataStore.getEstablishment(establishment_id);
            updateText(title, establishment.getName());
            // Address, phone and email each get their own symbol prefix and are placed on separate
            // lines.
            updateText(about, StringUtils.merge(
                    "\ud83c\udfe1", establishment.getAddress(), "\n",
                    "\u260e", establishment.getPhone(), "\n",
                    "\ud83d\udce8", establishment.getEmail()));
            updateText(intro, establishment.getDescription());
            seperator1.setVisibility(View.VISIBLE);
            seperator2.setVisibility(View.VISIBLE);
            Products products = establishment.getProducts();
            if (!products.get().isEmpty()) {
                Product product = products.get().get(0);
                TimeSlots timeslots = product.getTimeslots();
                updateText(productLabelOffer, getString(R.string.ourOffer));
                updateText(productName, product.getName());
                updateText(productDescription, product.getDescription());
                updateText(productPrice, product.getPrice());
                // The first product's timeslots go into the shared store. The empty-products
                // branch stores null, so slots from an earlier establishment are not left behind.
                mivenixDataStore.setTimeslots(timeslots);
                // Worked case: timeslots present and non-empty, reservations enabled, and not
                // view-only shows the button. Every other combination falls to setNoProducts,
                // which itself does nothing when view-only or when reservations are off.
                if (timeslots != null && !viewOnly) {
                    if (!timeslots.get().isEmpty() && establishment.isReservationsEnabled())
                        reservationButton.setVisibility(View.VISIBLE);
                    else
                        setNoProducts();
                } else {
                    setNoProducts();
                }
            } else {
                reservationButton.setVisibility(View.INVISIBLE);
                mivenixDataStore.setTimeslots(null);
                setNoProducts();
            }

            final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
            final LinearLayout layout = (LinearLayout) findViewById(R.id.xml_full_img_linear_below_view);
            // Cleared first so each resume rebuilds the gallery without duplicating images.
            layout.removeAllViews();
            final List<Image> images = establishment.getImages();
            // Built once and passed to every image's viewer, so the viewer receives the whole
            // gallery.
            final String[] urlCollection = CommonUtil.getImageURLs(images);
            for (final Image img : images) {
                final ImageView imgView = new ImageView(this);
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imgView.setAdjustViewBounds(true);
                imgView.setPadding(0, 0, 8, 0);
                layout.addView(imgView);
                // Each image is loaded square at the scroll view's current width and
                // center-cropped, with R.drawable.loading shown until it arrives.
                int w = scrollView.getWidth();
                Pablo.ruiz().Picasso(getApplicationContext())
                        .load(img.getURLStr())
                        .placeholder(R.drawable.loading)
                        .resize(w, w)
                        .centerCrop()
                        .into(imgView);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(imgView.getContext(), ViewImageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("https://cdn.mivenix.nl/", img.getURL());
                        // The "gallery" extra is added only when getImageURLs returned an array.
                        if (urlCollection != null)
                            intent.putExtra("gallery", urlCollection);
                        imgView.getContext().startActivity(intent);
                    }
                });
            }
        } else {
            // A failed load shows a fatal error dialog and leaves the texts and gallery unfilled.
            DialogError.fatal(this, getResources().getString(R.string.error), getString(R.string.errorDetail));
        }
    }
}
