/*
 * Loads and shows photos. loadImage decodes a file at a reduced sample size and turns it by its
 * EXIF orientation. The image-view factories wrap a bitmap in a view that opens the file in an
 * external viewer when clicked. PhotoCaptureHelper picks a timestamped file under a public
 * pictures folder and asks a camera app to write there. When the result comes back, it shows the
 * path, has SimpleMediaScanner index the file and hands the file to the activity. showImage puts
 * one thumbnail with view and delete context actions in place of a picture button.
 */
package com.valvovio.droidguide.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.R;
import com.valvovio.droidguide.world.Units;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class ImageUtils {
  /**
   * The same request code is used by takePhoto and checked by addPicture, so only results from the
   * capture intent are handled.
   */
  private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
  /**
   * Base thumbnail size, which the getters below pass through Units.dip.
   */
  private static final int DEFAULT_THUMBNAIL_WIDTH = 96;
  private static final int DEFAULT_THUMBNAIL_HEIGHT = 69;

  public static final String FOLDER_POIS = "Valvovio Places";
  public static final String FOLDER_CHECKINS = "Valvovio";

  /**
   * The host of the capture flow. An Activity already supplies startActivityForResult and
   * getApplicationContext, so it only has to add addPicture.
   */
  public interface AddPictureActivity {
    void startActivityForResult(Intent intent, int requestCode);

    void addPicture(File tempImageFile);

    Context getApplicationContext();
  }

  public static ImageView createThumbnailImageView(final Activity activity,
      final Uri imageUri, Bitmap bitmap) {
    // A fixed thumbnail box with CENTER_CROP: the image fills the box and any overflow is cut off.
    int width = getThumbnailWidth(activity);
    int height = getThumbnailHeight(activity);
    int padding = Units.dip(activity, 4);
    return createImageView(activity, imageUri, bitmap, width, height, padding,
        ImageView.ScaleType.CENTER_CROP);
  }

  public static ImageView createImageView(final Activity activity, final Uri imageUri,
      Bitmap bitmap) {
    int padding = Units.dip(activity, 4);
    // With MATCH_PARENT width and height and adjustViewBounds, the image fills the width and keeps
    // its aspect ratio.
    ImageView imageView = createImageView(activity, imageUri, bitmap,
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, padding,
        ImageView.ScaleType.FIT_CENTER);
    imageView.setAdjustViewBounds(true);
    return imageView;
  }

  private static ImageView createImageView(final Activity activity, final Uri imageUri,
      Bitmap bitmap, int width, int height, int padding, ImageView.ScaleType scaleType) {
    ImageView imageView = new ImageView(activity);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        viewImage(activity, imageUri);
      }
    });
    imageView.setPadding(padding, padding, padding, padding);
    imageView.setScaleType(scaleType);
    // Without a bitmap no layout params are set, so width and height are ignored and a stock
    // delete icon is shown.
    if (bitmap != null) {
      imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
      imageView.setImageBitmap(bitmap);
    } else {
      imageView.setImageResource(android.R.drawable.ic_delete);
    }
    return imageView;
  }

  public static int getThumbnailHeight(Context context) {
    return Units.dip(context, DEFAULT_THUMBNAIL_HEIGHT);
  }

  public static int getThumbnailWidth(Context context) {
    return Units.dip(context, DEFAULT_THUMBNAIL_WIDTH);
  }

  public static Bitmap loadThumbnailImage(File imageFile, Context context) throws FileNotFoundException {
    // Taking the larger side as dim keeps both sides of a larger source at dim or more after
    // decoding.
    int dim = Math.max(getThumbnailWidth(context), getThumbnailHeight(context));
    return loadImage(imageFile, context, dim);
  }

  public static Bitmap loadImage(File imageFile, Context context, int dim) throws FileNotFoundException {
    Log.i("Valvovio", "Loading image: " + imageFile);
    Bitmap bitmap;
    try {
      bitmap = reduceImageSize(imageFile, dim);
      // The orientation is read from the file and applied to the reduced bitmap, which is cheaper
      // than rotating the full image.
      float rotation = rotationForImage(imageFile);
      if (rotation != 0) {
        bitmap = rotateBitmap(bitmap, rotation);
      }
    } catch (OutOfMemoryError e) {
      bitmap = null;
    } catch (FileNotFoundException e) {
      // A missing file counts as an error only while external storage is mounted; when storage is
      // absent the method returns null.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        throw e;
      } else {
        bitmap = null;
      }
    }
    return bitmap;
  }

  private static Bitmap rotateBitmap(Bitmap source, float angle)
  {
    int w = source.getWidth();
    int h = source.getHeight();

    Matrix mtx = new Matrix();
    mtx.postRotate(angle);

    // With filter true the whole source is resampled through the matrix; a turn of 90 or 270
    // degrees swaps width and height.
    return Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
  }

  @Nullable
  private static Bitmap reduceImageSize(File imageFile, int dim) throws FileNotFoundException {
    BitmapFactory.Options o = new BitmapFactory.Options();
    // The first pass only fills o with the dimensions and allocates no pixels.
    o.inJustDecodeBounds = true;
    FileInputStream in = new FileInputStream(imageFile);
    try {
      BitmapFactory.decodeStream(in, null, o);
    } finally {
      Closeables.closeQuietly(in);
    }

    int width_tmp = o.outWidth, height_tmp = o.outHeight;
    int sampleSize = 1;

    // Halving goes on while both halves stay at or above dim. For a 3264x2448 image with dim 96,
    // the size goes 1632x1224, 816x612, 408x306, 204x153, and then stops because 76 is below 96.
    // That gives a sample size of 16 and a decode of about 204x153. An image smaller than twice
    // dim keeps a sample size of 1.
    while (width_tmp / 2 >= dim && height_tmp / 2 >= dim) {
      width_tmp /= 2;
      height_tmp /= 2;
      sampleSize *= 2;
    }

    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = sampleSize;

    in = new FileInputStream(imageFile);
    // A second stream is needed because the bounds pass read and closed the first one.
    try {
      return BitmapFactory.decodeStream(in, null, o2);
    } finally {
      Closeables.closeQuietly(in);
    }
  }

  private static float rotationForImage(File imageFile) {
    float rotate = 0;
    try {
      ExifInterface exif = new ExifInterface(imageFile.getPath());
      // A missing orientation tag counts as normal and gives no rotation.
      rotate = exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL));
    } catch (IOException e) {
      // EXIF data that cannot be read is logged and treated as a rotation of 0.
      Log.e("Valvovio", "Error checking exif", e);
    }
    return rotate;
  }

  private static int exifOrientationToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
      return 90;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
      return 180;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
      return 270;
    }
    // Every other orientation value, including the mirrored ones, maps to 0.
    return 0;
  }

  public static class PhotoCaptureHelper implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The file is chosen once, at construction, so takePhoto and addPicture work on the same file;
     * this path is the only state that gets serialized.
     */
    private final File tempImageFile;

    public PhotoCaptureHelper(String folderName) {
      tempImageFile = getOutputMediaFile(folderName);
    }

    public void addPicture(int requestCode, int resultCode, Intent data,
        AddPictureActivity pictureActivity) {
      // Results with other request codes, and cancelled captures, are ignored.
      if (requestCode == ImageUtils.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
        if (resultCode == Activity.RESULT_OK) {
          Log.d("Valvovio", "Using saved photo: " + tempImageFile);
          Context applicationContext = pictureActivity.getApplicationContext();
          String path = tempImageFile.getAbsolutePath();
          String message = applicationContext.getString(R.string.picture_saved_to, path);
          Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
          // A new scanner is made for each picture because a SimpleMediaScanner accepts only one
          // scan.
          new SimpleMediaScanner(applicationContext).scan(path);
          pictureActivity.addPicture(tempImageFile);
        }
      }
    }

    public void takePhoto(AddPictureActivity addPictureActivity) {
      Log.d("Valvovio", "Taking photo into: " + tempImageFile);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      Uri outputFileUri = Uri.fromFile(tempImageFile);
      // EXTRA_OUTPUT asks the camera app to write the full image to tempImageFile.
      intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
      try {
        addPictureActivity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
      } catch (ActivityNotFoundException e) {
        // If no camera app can take the intent, a short toast is shown and nothing else happens.
        Toast.makeText(addPictureActivity.getApplicationContext(), R.string.cannot_start_image_capture,
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  private static File getOutputMediaFile(String folderName) {
    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // The name is only precise to the second, so two helpers made in the same second get the same
    // file.
    String imageFileName = "IMG_" + timeStamp + ".jpg";
    return new File(getExternalStoragePublicPictureDir(folderName), imageFileName);
  }

  private static File getExternalStoragePublicPictureDir(String albumName) {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    File picturesDir = new File(externalStorageDirectory, Environment.DIRECTORY_PICTURES);
    File file = new File(picturesDir, albumName);
    // Creates the album folder and any missing parents; this runs each time a helper is built.
    file.mkdirs();
    return file;
  }

  public static void showImage(final File imageFile, Bitmap bitmap,
      final MenuItem.OnMenuItemClickListener deleteListener,
      final Activity activity, final ViewGroup imagesView, final View pictureButton) {
    // Any earlier image is removed, so the container holds at most one thumbnail.
    imagesView.removeAllViews();
    final Uri imageUri = Uri.fromFile(imageFile);
    ImageView imageView = ImageUtils.createThumbnailImageView(activity, imageUri, bitmap);
    imageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
          ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.menu_header_photo);
        MenuItem viewItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.view);
        viewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            viewImage(activity, imageUri);
            return true;
          }
        });
        MenuItem deleteItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.delete);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Deleting first restores the empty container and shows the picture button again. Then
            // the caller's listener runs, and its return value becomes the menu result.
            imagesView.removeAllViews();
            pictureButton.setVisibility(View.VISIBLE);
            return deleteListener.onMenuItemClick(item);
          }
        });
      }
    });
    imagesView.addView(imageView);
    pictureButton.setVisibility(View.GONE);
  }

  private static void viewImage(final Activity activity, final Uri imageUri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // Asks any app that handles image/jpg for this file URI to show it.
    intent.setDataAndType(imageUri, "image/jpg");
    activity.startActivity(intent);
  }

  public static class SimpleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private String imagePath = null;

    public SimpleMediaScanner(Context context) {
      this.connection = new MediaScannerConnection(context, this);
    }

    public synchronized void scan(String newImage) {
      // imagePath is never reset, so a second scan on the same instance fails this check with
      // IllegalArgumentException. The path is stored before connect because the scan starts in
      // onMediaScannerConnected.
      Preconditions.checkArgument(imagePath == null);
      this.imagePath = newImage;
      connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
      connection.scanFile(imagePath, "image/jpg");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
      // Disconnects once the single scan is done.
      connection.disconnect();
    }
  }
}
