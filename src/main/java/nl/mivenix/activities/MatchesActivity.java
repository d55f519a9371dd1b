package nl.mivenix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import nl.mivenix.R;

/**
 * Main screen of the matches: the matches grid (MatchesMatchesFragment) above the recent
 * messages (MatchesMessageFragment), both placed by the layout, with the bottom bar of the main
 * screens and the appbar container for the in-app banner.
 */
public class MatchesActivity extends MivenixActivity {

    /**
     * The other main screens open like this one is opened from them.
     */
    private static final int MAIN_SCREEN = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        openOnClick(R.id.button_swipe, CardDeckActivity.class, MAIN_SCREEN);
        openOnClick(R.id.button_datedeal, CheersActivity.class, MAIN_SCREEN);
        openOnClick(R.id.myprofile, ProfileActivity.class, 0);
    }

    private void openOnClick(int id, final Class<?> to, final int flags) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MatchesActivity.this, to);
                intent.addFlags(flags);
                startActivity(intent);
            }
        });
    }
}
