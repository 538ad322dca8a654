/*
 * Shows one guide's details and lets the user download, update, cancel, open or delete it. The
 * guide id comes from the "guide" intent extra. onResume registers this screen as the download
 * service's listener, rebuilds the info panel from the location store and sets the buttons.
 * onPause unregisters it and stops the clock. Download and update taps pass a Wi-Fi check, then a
 * free-space check, before the service is asked to download, and later service changes arrive
 * through guidesUpdated, which refreshes the buttons.
 */
package com.valvovio.droidguide.world;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.Network;
import com.valvovio.droidguide.util.TrackedActivity;
import com.valvovio.droidguide.world.location.LocationStub;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GuideDownloadActivity extends TrackedActivity implements
        GuideDownloadService.Listener {
  /**
   * Read from the "guide" extra in onCreate and replaced by onNewIntent; every lookup in the
   * service and the store uses it.
   */
  private String guideId;
  /**
   * Created by showGuideInfo only when the guide has a time zone; updateTime writes to it.
   */
  private TextView localTimeText;
  private View updateButton;

  private View downloadButton;
  private View cancelButton;
  private View openButton;
  private View deleteButton;

  /**
   * Set together with localTimeText and given the guide's time zone; updateTime needs both.
   */
  private SimpleDateFormat simpleDateFormat;
  /**
   * Last stub read by showGuideInfo; deleteGuide reads its id and name, so the stub must have been
   * found first.
   */
  private LocationStub guideInfo;

  /**
   * Opened in onCreate and closed in onDestroy, so it can be used in every lifecycle step between
   * them.
   */
  private LocationStore locationStore;
  /**
   * Runs the clock ticks, which onPause removes.
   */
  private final Handler clockHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Opened before anything else, since showGuideInfo and getCapitalName read from it.
    locationStore = LocationStore.openWorld(this);

    setContentView(R.layout.guide_download);

    // getExtras() returns null for an intent with no extras, so this screen must be started with
    // the "guide" extra.
    guideId = getIntent().getExtras().getString("guide");

    updateButton = findViewById(R.id.update);
    downloadButton = findViewById(R.id.download);
    cancelButton = findViewById(R.id.cancel);
    openButton = findViewById(R.id.open);
    deleteButton = findViewById(R.id.delete);

    // Update and download start the same Wi-Fi and space checks and end in the same download call.
    updateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkForWifiThenMaybeDownloadGuide();
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkForWifiThenMaybeDownloadGuide();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cancelGuideDownload();
      }
    });

    openButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openGuide(guideId);
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        deleteGuide();
      }
    });
  }

  /**
   * Returns the capital's display name, or its id when the store has no stub for it, or an empty
   * string when the guide has no capital.
   */
  private String getCapitalName(LocationStub guideInfo) {
    String capitalId = guideInfo.getCapital();
    String capitalName = "";
    if (!Strings.isNullOrEmpty(capitalId)) {
      // Falls back to the capital's id when its stub is unknown.
      capitalName = capitalId;
      LocationStub capitalGuide = locationStore.getGuideStub(capitalId);
      if (capitalGuide != null) {
        capitalName = capitalGuide.getName();
      }
    }
    return capitalName;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Registered before the panel and buttons are drawn, so updates that arrive afterwards refresh
    // the buttons.
    GuideDownloadService service = GuideDownloadService.get(this);
    service.setListener(this);

    // Runs on every resume, so returning from another screen shows fresh store data.
    showGuideInfo();
    updateButtonsVisibility();
  }

  /**
   * Rebuilds the name, description, property rows and image from the current guide stub. When the
   * store has no stub for guideId it returns at once, leaves every view as it was and starts no
   * clock.
   */
  private void showGuideInfo() {
    guideInfo = locationStore.getGuideStub(guideId);
    if (guideInfo == null) { return; }

    final TextView nameText = (TextView) findViewById(R.id.name);
    nameText.setText(guideInfo.getName());

    // Description.
    InternalWebView contentWebView = (InternalWebView) findViewById(R.id.content);
    // The base URL in the asset folder lets relative links resolve against the app's assets; the
    // final argument is the history URL.
    contentWebView.loadDataWithBaseURL(
        "file:///android_asset/" + guideInfo.getId() + ".html",
        "<html><head>\n"
        + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n"
        + "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n"
        + "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n"
        + "</head><body>" + guideInfo.getDescriptionHTML() + "</body></html>", "text/html", "UTF-8", "");

    // Properties.
    TableLayout properties = (TableLayout) findViewById(R.id.properties);
    // Cleared first because this runs on each resume; without it every resume would append another
    // set of rows.
    properties.removeAllViews();

    // Capital.
    String capitalName = getCapitalName(guideInfo);
    // The row depends on the capital id, so a capital missing from the store is still shown, by
    // its id.
    if (!Strings.isNullOrEmpty(guideInfo.getCapital())) {
      TableRow row = new TableRow(this);

      TextView name = new TextView(this);
      name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      name.setText(getString(R.string.capital));
      row.addView(name);

      TextView value = new TextView(this);
      value.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      value.setText(capitalName);
      row.addView(value);

      properties.addView(row);
    }

    // Currency.
    Currency currency = guideInfo.getCurrency();
    TableRow currencyRow = createCurrencyRow(currency);
    if (currencyRow != null) {
      properties.addView(currencyRow);
    }

    // Local time.
    TimeZone timeZone = guideInfo.getTimeZone();
    if (timeZone != null) {
      // The pattern gives hours, minutes and the zone offset, e.g. "14:05 (+0100)".
      simpleDateFormat = new SimpleDateFormat("HH:mm (Z)");
      simpleDateFormat.setTimeZone(timeZone);

      TableRow row = new TableRow(this);

      TextView name = new TextView(this);
      name.setEllipsize(TextUtils.TruncateAt.MARQUEE);

      // A capital gets the plain local-time label; any other place labels the time as its
      // capital's, using capitalName.
      if (guideInfo.isCapital()) {
        name.setText(getString(R.string.local_time));
      } else {
        name.setText(getString(R.string.local_time_in_capital, capitalName));
      }
      row.addView(name);

      localTimeText = new TextView(this);

      row.addView(localTimeText);

      properties.addView(row);

      // Fills the text at once, since the first tick comes only a second later.
      updateTime();
      // Each resume starts a new tick chain; onPause removes the old one, so only one runs at a
      // time.
      scheduleClockTick();
    }

    // Price level.
    TableRow priceLevelRow = createPriceLevelRow(guideInfo);
    if (priceLevelRow != null) {
      properties.addView(priceLevelRow);
    }

    // Size.
    GuideDownloadService service = GuideDownloadService.get(this);
    // The size row appears only when the service has a manifest for this guide.
    GuideManifest guideManifest = service.getGuide(guideId);
    if (guideManifest != null) {
      TableRow row = new TableRow(this);

      TextView name = new TextView(this);
      name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      name.setText(getString(R.string.size));
      row.addView(name);

      TextView value = new TextView(this);
      value.setEllipsize(TextUtils.TruncateAt.MARQUEE);

      // Megabytes from the manifest, e.g. 5242880 bytes gives 5.0, placed into an HTML string
      // resource.
      value.setText(Html.fromHtml(getString(R.string.size_megabytes_html, guideManifest
          .getSizeMegabytes())));
      row.addView(value);

      properties.addView(row);
    }

    // Image.
    ImageView image = (ImageView) findViewById(R.id.image);
    View imageLayout = findViewById(R.id.imageLayout);
    try {
      // On IOException the image is cleared and its layout is resized to fill the width and wrap
      // its height.
      image.setImageDrawable(locationStore.loadImage(guideInfo.getImagePath()));
    } catch (IOException e) {
      image.setImageDrawable(null);
      imageLayout.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

  }

  @Override
  public void onPause() {
    super.onPause();

    GuideDownloadService service = GuideDownloadService.get(this);
    // Cleared here so no service updates reach a paused screen.
    service.clearListener();
    // The clock starts again with the guide info that onResume shows.
    clockHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Only the id changes here; the panel and buttons follow it at the next onResume.
    guideId = intent.getExtras().getString("guide");
  }

  /**
   * Returns null when the guide has no currency. Otherwise it prefers a conversion line against
   * the currency of the device's default locale and falls back to the symbol and code.
   */
  private TableRow createCurrencyRow(Currency currency) {
    TableRow currencyRow = null;
    if (currency != null) {
      currencyRow = new TableRow(this);
      {
        TextView name = new TextView(this);
        name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        name.setText(getString(R.string.currency));
        currencyRow.addView(name);

        TextView value = new TextView(this);
        value.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        String currencyText = null;
        try {
          // Currency.getInstance throws IllegalArgumentException when the default locale's country
          // has no currency; the catch below then leads to the fallback text.
          Currency usersCurrency = Currency.getInstance(Locale.getDefault());
          Double currencyRate = CurrencyService.get(this).getCurrencyRate(currency.getCurrencyCode());
          Double usersCurrencyRate = CurrencyService.get(this).getCurrencyRate(
              usersCurrency.getCurrencyCode());
          // A missing rate for either currency leaves currencyText null.
          if (currencyRate != null && usersCurrencyRate != null) {
            double conversion = usersCurrencyRate / currencyRate;
            int unit = 1;
            // Scales the left side up by tens until the right side reaches 0.1. For example, rates
            // 1.0 and 50.0 give 0.02, which becomes unit 10 and 0.2, shown as "10 X = 0.20 Y".
            while (conversion < 0.1) {
              unit *= 10;
              conversion *= 10;
            }
            currencyText = String.format("%d %s = %2.2f %s", unit, currency.getSymbol(),
                conversion, usersCurrency.getSymbol());
          }
        } catch (IllegalArgumentException e) {
          // Couldn't detect users currency.
        }

        // Fallback: when the symbol equals the code only the code is shown, otherwise both, e.g.
        // "€ (EUR)".
        if (currencyText == null) {
          final String symbol = currency.getSymbol();
          final String currencyCode = currency.getCurrencyCode();
          if (currencyCode.equals(symbol)) {
            currencyText = currencyCode;
          } else {
            currencyText = String.format("%s (%s)", symbol, currencyCode);
          }
        }

        value.setText(currencyText);
        currencyRow.addView(value);
      }
    }
    return currencyRow;
  }

  /**
   * Returns a row with the guide's price level text, or null when it has none.
   */
  private TableRow createPriceLevelRow(LocationStub guide) {
    TableRow priceRow = null;
    String priceLevel = guide.getPriceLevel();
    if (priceLevel != null) {
      priceRow = new TableRow(this);

      TextView name = new TextView(this);
      name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      name.setText(getString(R.string.price_level));
      priceRow.addView(name);

      TextView value = new TextView(this);
      value.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      value.setText(priceLevel);
      priceRow.addView(value);
    }
    return priceRow;
  }
  
  /**
   * Reads guideInfo, so it relies on showGuideInfo having found a stub.
   */
  private void deleteGuide() {
    askDeleteGuide(this, guideInfo.getId(), guideInfo.getName());
  }

  /**
   * Static so other screens can ask for the same confirmation with only a Context. Yes deletes
   * through the download service, and No only closes the dialog.
   */
  public static void askDeleteGuide(final Context context, final String guideId,
      String guideName) {
    final AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(R.string.delete_guide_confirmation)
        .setMessage(context.getString(R.string.delete_guide_confirmation, guideName))
        .setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            GuideDownloadService.get(context).deleteGuide(guideId);
          }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
          }
        }).create();
    alertDialog.show();
  }

  /**
   * The Handler is created on the UI thread, so updateTime touches the view there. Each tick posts
   * the next one a second later, until onPause.
   */
  private void scheduleClockTick() {
    clockHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        updateTime();
        scheduleClockTick();
      }
    }, 1000L);
  }

  /**
   * While the guide is downloading or queued, only Cancel is shown. Otherwise Download appears
   * when the guide is not installed, Open and Delete when it is, and Update when the service
   * reports one. With no manifest for the guide the buttons keep their current visibility.
   */
  private void updateButtonsVisibility() {
    GuideDownloadService service = GuideDownloadService.get(this);
    GuideManifest guideManifest = service.getGuide(guideId);
    if (guideManifest != null) {
      boolean downloadingOrPending = service.isBeingDownloadedOrWillBe(guideId);
      if (!downloadingOrPending) {
        boolean installed = service.isInstalled(guideId);
        boolean updateAvailable = service.isUpdatable(guideId);
        downloadButton.setVisibility(installed ? View.GONE : View.VISIBLE);
        updateButton.setVisibility(updateAvailable ? View.VISIBLE : View.GONE);
        openButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(View.GONE);
      } else {
        downloadButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        openButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Needs localTimeText and simpleDateFormat from showGuideInfo; it is called only from there and
   * from the ticks that showGuideInfo starts.
   */
  private void updateTime() {
    localTimeText.setText(simpleDateFormat.format(new Date()));
  }
  
  /**
   * Without Wi-Fi it asks first: Yes goes on to the space check and No drops the request.
   */
  private void checkForWifiThenMaybeDownloadGuide() {
    if (Network.hasWifiConnectivity(this)) {
      checkForSpaceThenMaybeDownloadGuide();
    } else {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
          .setMessage(R.string.download_guide_without_wifi_warning)
          .setCancelable(true)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              checkForSpaceThenMaybeDownloadGuide();
            }
          })
          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          })
          .create();
      alertDialog.show();
    }
    
  }
  
  private void checkForSpaceThenMaybeDownloadGuide() {
    GuideDownloadService guideDownloadService = GuideDownloadService.get(this);
    long sizeNeeded = guideDownloadService.extraSpaceNeededFor(guideId);
    // A positive result means more space is needed, so the download is not started and the user
    // gets only an OK dialog.
    if (sizeNeeded > 0) {
      final int bytesInMegabyte = 1024 * 1024;
      float sizeNeededMb = sizeNeeded / (float) bytesInMegabyte;
      // Raised to 0.1 so a small shortfall never shows as zero, e.g. 52428 bytes is 0.05 MB and
      // shows as 0.1.
      sizeNeededMb = Math.max(0.1f, sizeNeededMb);
      String message = getResources().getString(R.string.more_megabytes_required, sizeNeededMb);
      AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
          .setCancelable(true)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
          })
          .create();
      alertDialog.show();
    } else {
      downloadGuide();
    }
  }
  
  private void downloadGuide() {
    trackEvent("Download", "request", guideId, 0);
    GuideDownloadService.get(this).download(guideId);
    // Refreshed at once so the buttons show the state the service reports right after the request.
    updateButtonsVisibility();
  }

  /**
   * Leaves the buttons alone; they change on the next guidesUpdated call or resume.
   */
  protected void cancelGuideDownload() {
    trackEvent("Download", "cancel", guideId, 0);
    GuideDownloadService.get(this).cancelDownload(guideId);
  }
  
  private void openGuide(String guideId) {
    // Passes the id both as the guide and as the starting location; finish removes this screen so
    // Back does not return to it.
    Intent intent = new Intent(this, RootLocationActivity.class);
    intent.putExtra("guide", guideId);
    intent.putExtra("location", guideId);
    startActivity(intent);
    finish();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.guide_menu, menu);
    return true;
  }  

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items that MenuUtil handles stop here; the rest go to the default handling.
    return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // closeQuietly ignores a failing close, so onDestroy still reaches super.
    Closeables.closeQuietly(locationStore);
    super.onDestroy();
  }

  @Override
  public void guidesUpdated() {
    updateButtonsVisibility();
  }

}
