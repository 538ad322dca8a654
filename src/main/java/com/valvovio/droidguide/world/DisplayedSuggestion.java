package com.valvovio.droidguide.world;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.world.location.Suggestion;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * A suggestion card, filled by Gson through the SerializedName fields, that builds its own view.
 * createView inflates the suggestion layout and fills in an icon chosen by the reason code, an
 * optional reason text that can be toggled, an image, an upper title, a title and a snippet.
 * Title, snippet and image ids depend on the kind: POI suggestions read from the POI and daytrip
 * and location ones from the location. Activity and dish suggestions use this object's own fields,
 * the location or an HTML page. Any other kind throws RuntimeException, and the image tries up to
 * three ids before giving null.
 */
public class DisplayedSuggestion extends Suggestion {
    /**
     * Values of the reasonIcon field; getReasonIcon maps each to a drawable, and NO_REASON or any
     * other value to 0.
     */
    private static final int GENERAL_REASON = 1;
    private static final int WEATHER_WORSE_TOMORROW_REASON = 2;
    private static final int WEATHER_BETTER_TOMORROW_REASON = 3;
    private static final int TRIP_TIMING_REASON = 4;
    private static final int NO_REASON = 0;

    @SerializedName("title")
    private String title;

    @SerializedName("upperTitle")
    private String upperTitle;

    @SerializedName("reason")
    private String reasonText;

    /**
     * Numeric reason code compared against the constants above; Gson leaves it 0 when absent.
     */
    @SerializedName("reasonIcon")
    private int reasonIcon;

    /**
     * Used directly for activity and dish images, and as the last fallback in getImageDrawable.
     */
    @SerializedName("imageId")
    private String imageId;

    public View createView(LocationStore store, LayoutInflater inflater,
            View.OnClickListener onSuggestionClickedListener) {
        // Inflated without a parent; the caller attaches the returned view.
        View suggestionView = inflater.inflate(R.layout.suggestion, null);

        View placeNameBar = suggestionView.findViewById(R.id.placeNameBar);
        // Only the name bar gets the caller's click listener.
        placeNameBar.setOnClickListener(onSuggestionClickedListener);

        final ImageView suggestionImage = (ImageView) suggestionView
                .findViewById(R.id.placeImage);
        TextView upperTitleView = (TextView) suggestionView.findViewById(R.id.upperTitle);
        TextView suggestionName = (TextView) suggestionView.findViewById(R.id.placeName);
        TextView suggestionDescription = (TextView) suggestionView.findViewById(R.id.placeDescription);

        ImageView smartBarIcon = (ImageView) suggestionView.findViewById(R.id.smartBarIcon);
        smartBarIcon.setImageResource(getReasonIcon());
        final TextView smartBarText = (TextView) suggestionView.findViewById(R.id.smartBarText);
        // Without reason text the icon is hidden whatever its code, and neither listener is
        // attached.
        if (!Strings.isNullOrEmpty(reasonText)) {
            smartBarText.setText(reasonText);
            smartBarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@SuppressWarnings("unused") View view) {
                    // Tapping the icon toggles the reason text, and tapping the text itself hides
                    // it.
                    if (smartBarText.getVisibility() == View.GONE) {
                        smartBarText.setVisibility(View.VISIBLE);
                    } else {
                        smartBarText.setVisibility(View.GONE);
                    }
                }
            });
            smartBarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            smartBarIcon.setVisibility(View.GONE);
        }

        // The drawable is null when no image id could be loaded.
        suggestionImage.setImageDrawable(getImageDrawable(store));
        upperTitleView.setText(upperTitle);
        suggestionName.setText(getTitle(store));
        suggestionDescription.setText(getSnippet(store));
        return suggestionView;
    }

    /**
     * E.g. code 2 gives the bad-weather icon, and an unset field (0) gives 0.
     */
    private int getReasonIcon() {
        int icon;
        switch (reasonIcon) {
            case GENERAL_REASON:
                icon = R.drawable.ic_sug_tipsmart;
                break;
            case WEATHER_WORSE_TOMORROW_REASON:
                icon = R.drawable.ic_sug_weatherbad;
                break;
            case WEATHER_BETTER_TOMORROW_REASON:
                icon = R.drawable.ic_sug_weathergood;
                break;
            case TRIP_TIMING_REASON:
                icon = R.drawable.ic_sug_triptiming;
                break;
            default:
                icon = 0;
        }
        return icon;
    }

    @Nullable
    private Drawable getImageDrawable(LocationStore locationStore) {
        BitmapDrawable drawable = null;
        // Tries the kind's own image id, then the generic id (only if it is not null), then this
        // object's imageId; each IOException is logged and the next id is tried.
        String firstImageId = getImageId(locationStore);
        try {
            drawable = locationStore.loadImage(firstImageId);
        } catch (IOException e) {
            Log.w("Valvovio", "Image doesn't exist for suggestion: " + firstImageId);
            String mainGenericImageId = getGenericImageId(locationStore);
            if (mainGenericImageId != null) {
                try {
                    drawable = locationStore.loadImage(mainGenericImageId);
                } catch (IOException e1) {
                    Log.w("Valvovio", "Main generic image doesn't exist for suggestion: "
                            + mainGenericImageId);
                    // For activity suggestions this is the same id that was tried first.
                    String secondaryGenericImageId = imageId;
                    try {
                        drawable = locationStore.loadImage(secondaryGenericImageId);
                    } catch (IOException e2) {
                        Log.w("Valvovio", "Secondary generic image doesn't exist for suggestion: "
                                + secondaryGenericImageId);
                    }
                }
            }
        }
        // Null when every attempt failed, or when the first failed and the generic id was null.
        return drawable;
    }

    /**
     * Dish and activity titles come from the title field; the other kinds use the name of the POI
     * or location the store returns.
     */
    private CharSequence getTitle(LocationStore store) {
        CharSequence titleText;
        if (isPoiSuggestion()) {
            titleText = getPoi(store).getName();
        } else if (isDaytripSuggestion() || isLocationSuggestion()) {
            titleText = getLocation(store).getName();
        } else if (isActivitySuggestion() || isDishSuggestion()) {
            titleText = title;
        } else {
            // A suggestion of none of these kinds fails outright instead of getting an empty
            // title.
            throw new RuntimeException();
        }
        return titleText;
    }

    /**
     * Activity suggestions take the location's intro here, while their title and image come from
     * this object.
     */
    private synchronized String getSnippet(LocationStore store) {
        String placeDescription;
        if (isPoiSuggestion()) {
            placeDescription = getPoi(store).getSnippet();
        } else if (isDaytripSuggestion() || isLocationSuggestion() || isActivitySuggestion()) {
            placeDescription = getLocation(store).getIntro();
        } else if (isDishSuggestion()) {
            // Dish snippets come from the HTML page the store returns.
            placeDescription = getHtmlPage(store).getSnippet();
        } else {
            throw new RuntimeException();
        }
        return placeDescription;
    }

    private String getImageId(LocationStore store) {
        String id;
        if (isPoiSuggestion()) {
            id = getPoi(store).getImageId();
        } else if (isDaytripSuggestion() || isLocationSuggestion()) {
            id = getLocation(store).getImageId();
        } else if (isActivitySuggestion() || isDishSuggestion()) {
            id = this.imageId;
        } else {
            throw new RuntimeException();
        }
        return id;
    }

    /**
     * Second-choice image: the secondary id for POIs and locations, the location's main image for
     * activities, and null for dishes, so getImageDrawable stops after their first failure.
     */
    private String getGenericImageId(LocationStore store) {
        String id;
        if (isPoiSuggestion()) {
            id = getPoi(store).getSecondaryImageId();
        } else if (isDaytripSuggestion() || isLocationSuggestion()) {
            id = getLocation(store).getSecondaryImageId();
        } else if (isActivitySuggestion()) {
            id = getLocation(store).getImageId();
        } else if (isDishSuggestion()) {
            id = null;
        } else {
            throw new RuntimeException();
        }
        return id;
    }
}
