/*
 * Keeps the add-favorite and remove-favorite buttons of the host activity in step with whether the
 * current place is saved in the user database. The host sets the place with setPlace and calls
 * updateButtons, which shows one of the two buttons, or neither when no place is set.
 * setButtonHandlers makes each click update the database, redraw the buttons and show a toast.
 * setViewFavoritesButtonHandler separately wires a button that opens the favorites screen for a
 * location.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.R;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;

import javax.annotation.Nullable;

public class FavoritesUtil {
    protected final UserDatabase userDatabase;
    protected final Activity activity;
    protected final LocationSnippet location;
    private final Button addButton;
    private final Button removeButton;
    private Place place = null;

    public FavoritesUtil(Activity activity, UserDatabase userDatabase, @Nullable LocationSnippet location) {
        this.activity = activity;
        // Both buttons are looked up in the activity's layout here, so its content view must
        // already be set.
        addButton = (Button) activity.findViewById(R.id.addFavoriteButton);
        removeButton = (Button) activity.findViewById(R.id.removeFavoriteButton);
        this.userDatabase = userDatabase;
        this.location = location;
    }

    @Nullable protected Place getPlace() {
        return place;
    }

    public void setPlace(@Nullable Place place) {
        this.place = place;
    }

    public void hideButtons() {
        addButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
    }

    public void updateButtons() {
        Place place = getPlace();
        int addButtonVisibility;
        int removeButtonVisibility;
        // No place hides both buttons; otherwise exactly one shows, depending on whether the place
        // is already saved.
        if (place == null) {
            addButtonVisibility = View.GONE;
            removeButtonVisibility = View.GONE;
        } else if (userDatabase.isFavorite(place)) {
            addButtonVisibility = View.GONE;
            removeButtonVisibility = View.VISIBLE;
        } else {
            addButtonVisibility = View.VISIBLE;
            removeButtonVisibility = View.GONE;
        }
        addButton.setVisibility(addButtonVisibility);
        removeButton.setVisibility(removeButtonVisibility);
    }

    public void setButtonHandlers(String locationId) {
    	addButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Analytics.getInstance(activity).trackEvent("Bookmark", "add",
    					(getPlace() == null ? null : getPlace().getId()));
                userDatabase.addFavorite(getPlace());
                // Run after the database change, this hides the add button and shows the remove
                // button.
                updateButtons();
                // The toast names the location passed to the constructor.
                String msg = activity.getString(R.string.favorite_added, getPlace().getName(), location.getName());
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Analytics.getInstance(activity).trackEvent("Bookmark", "remove",
            			(getPlace() == null ? null : getPlace().getId()));
                userDatabase.removeFavorite(getPlace());
                updateButtons();
                String msg = activity.getString(R.string.favorite_removed, getPlace().getName(), location.getName());
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setViewFavoritesButtonHandler(Button viewButton, final LocationSnippet location) {
        viewButton.setText(activity.getString(R.string.view_favorites_button, location.getName()));
        // The guide is read once when the handler is set, not on each click.
        final String guide = LocationStore.getGuideFromActivity(activity);
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, FavoritesActivity.class);
                intent.putExtra("guide", guide);
                intent.putExtra("location", location.getId());
                intent.putExtra("favorites", true);
                activity.startActivity(intent);
            }
        });
    }
}
