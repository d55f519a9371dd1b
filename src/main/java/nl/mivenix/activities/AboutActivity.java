package nl.mivenix.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;

import mehdi.sakout.aboutpage.Element;

import nl.mivenix.R;
import nl.mivenix.android.AboutPageNC;
import nl.mivenix.api.Mivenix;
import nl.mivenix.api.MivenixDataStore;
import nl.mivenix.util.StringUtils;

public class AboutActivity extends MivenixActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fallback text that stays only when the package lookup throws; a successful lookup
        // overwrites it.
        String version = "1.0 (?)";
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are read
            // from the result.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The DEV suffix is added only when MIVENIX_HOST equals STAGING.
            version = StringUtils.merge(pInfo.versionName, "(", String.valueOf(pInfo.versionCode), ")",
                Mivenix.MIVENIX_HOST.equals(Mivenix.STAGING)?" DEV":"");
        }
        catch (PackageManager.NameNotFoundException e) {
            // do nothing, just leave the 1.0 (?) as version number
        }
        final String versionName = StringUtils.merge(getString(R.string.version), " ", version);

        MivenixDataStore.getInstance().analyticsStart(this);

        // The group and item calls are made in the written order, and create() returns the View
        // that setContentView installs.
        final View aboutPage = new AboutPageNC(this)
            .isRTL(false)
            .setCustomFont("Montserrat-SemiBold.otf")
            .setImage(R.drawable.about03)
            .addItem(addWebsite("https://datewise.example", "mivenix"))
                .setCustomFont("Montserrat-SemiBold.otf")
                .addGroup(getString(R.string.socialMedia))
                    .addItem(addFacebook("DatewisePage"))
                    .addTwitter("datewiseapp")
                    .addInstagram("datewise.app")
                    .addPlayStore("nl.mivenix")
                .setCustomFont("Montserrat-Light.otf")
                .addGroup(getString(R.string.jurInfo))
                    .addItem(getWebsite(getString(R.string.privacy), "https://www.datewise.example/nl/juridisch/privacy-en-cookiebeleid", "privacy"))
                    .addItem(getWebsite(getString(R.string.serviceConditions), "https://www.datewise.example/nl/juridisch/gebruiksvoorwaarden", "service"))
                    .addItem(getLicenses())
                    .addItem(getCopyRightsElement(versionName))
            .create();

        setContentView(aboutPage);
    }

    private Element getCopyRightsElement(String versionName) {
        final Element copyRightsElement = new Element();
        // The year is read once, when the page is built, not when the entry is clicked.
        final String copyrights = StringUtils.merge(versionName, " ", String.format(getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR)), " ", "Datewise");
        copyRightsElement.setTitle(copyrights);
        copyRightsElement.setIcon(R.drawable.about_icon_copy_right);
        copyRightsElement.setColor(ContextCompat.getColor(this, R.color.about_item_icon_color));
        copyRightsElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MivenixDataStore.getInstance().analyticsLogEvent("link", "type", "copyright");
                Toast.makeText(AboutActivity.this, copyrights, Toast.LENGTH_SHORT).show();
            }
        });
        return copyRightsElement;
    }

    /**
     * Opens LicensesActivity inside the app; REORDER_TO_FRONT brings an existing instance forward
     * instead of stacking a second one. No analytics event is logged for this entry.
     */
    private Element getLicenses() {
        final Element licensesElement = new Element();
        licensesElement.setTitle(getString(R.string.thirdparty));
        licensesElement.setIcon(R.drawable.about_icon_copy_right);
        licensesElement.setColor(ContextCompat.getColor(this, R.color.about_item_icon_color));
        licensesElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LicensesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        return licensesElement;
    }

    /**
     * Builds a link row with the given title and uses the url as given, with no scheme added,
     * unlike addWebsite. type names the link in the analytics event, e.g. privacy or service.
     */
    private Element getWebsite(String title, String url, String type) {
        final Element websiteElement = new Element();
        websiteElement.setTitle(title);
        websiteElement.setIcon(R.drawable.about_icon_link);
        websiteElement.setColor(ContextCompat.getColor(getApplicationContext(), R.color.about_item_icon_color));
        websiteElement.setValue(url);

        // Parsed once when the element is built; the click listener reuses this Uri on every
        // click.
        final Uri uri = Uri.parse(url);

        websiteElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MivenixDataStore.getInstance().analyticsLogEvent("link", "type", type);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // setFlags replaces any earlier flags, then NO_ANIMATION is added, so the viewer
                // gets both flags and is not kept in the back stack after the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });
        return websiteElement;
    }

    public Element addWebsite(String url, String type) {
        //prepend http:// if no scheme is given
        if (!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://" + url;
        final Element websiteElement = new Element();
        websiteElement.setTitle(getApplicationContext().getString(R.string.about_website));
        websiteElement.setColor(ContextCompat.getColor(getApplicationContext(), R.color.trusticolor));

        final Uri uri = Uri.parse(url);

        websiteElement.setValue(url);
        websiteElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MivenixDataStore.getInstance().analyticsLogEvent("link", "type", type);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        return websiteElement;
    }

    /**
     * Unlike the other links, this entry sets an Intent on the element instead of a click
     * listener, so no analytics event is logged. The page id is appended to the mobile page
     * address and is also stored as the element value.
     */
    public Element addFacebook(String pageId) {
        final Element facebookElement = new Element();
        facebookElement.setTitle(getString(R.string.about_facebook));
        facebookElement.setIcon(R.drawable.about_icon_facebook);
        facebookElement.setColor(ContextCompat.getColor(this, R.color.about_facebook_color));
        facebookElement.setValue(pageId);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://m.facebook.com/" + pageId));
        facebookElement.setIntent(intent);

        return facebookElement;
    }
}
