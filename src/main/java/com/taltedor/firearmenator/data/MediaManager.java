/*
 * Stores images for records of other tables in a SQLCipher database, keyed by a foreign table name
 * and foreign id, and returns them as bytes, bitmaps or a stream. addImage compresses a bitmap to
 * JPEG and keeps a small thumbnail and the first 768 KB in a media row. It spreads the rest over
 * numbered media_extra segments under the same _id; getMediaBytes and openMediaStream reassemble
 * them in that order, and deletes must clear both tables. Photos come through launchCamera, which
 * on first use asks which camera to use, then starts either the platform capture intent or
 * CameraActivity; PictureSaveCallback feeds the custom camera's pictures to addImage, and
 * addImageFromPath decodes files through decodeSampledBitmap. All database work goes through
 * DatabaseManager's shared database, and the singleton instance holds two memory caches sized from
 * the heap.
 */
package com.taltedor.firearmenator.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.taltedor.firearmenator.CameraActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.DatabaseManager;
import unnamed.AppLockManager;
import unnamed.PermissionChecker;
import unnamed.SettingsStore;

public class MediaManager {

  /**
   * Set lazily by getInstance; it owns the caches, so every caller that goes through getInstance
   * shares them.
   */
  public static MediaManager instance;

  /**
   * Fixed file in the app's external pictures directory; every system-camera capture is directed
   * at this one file.
   */
  public static File getLastPictureFile(Context context) {
    return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GunSafeLastPic.gsp");
  }

  /**
   * Wraps the last-picture file in a content URI so an external camera app can write to it; the
   * FileProvider authority switches on AppLockManager.isTestMode() and must match a provider
   * declared for that build.
   */
  public static Uri getLastPictureUri(Context context) {

    boolean useTestMode = AppLockManager.isTestMode();
    String authority = useTestMode ?
            "com.taltedor.firearmenator.free.tempimageprovider" :
            "com.taltedor.firearmenator.tempimageprovider";

    return FileProvider.getUriForFile(context, authority, getLastPictureFile(context));

  }

  /**
   * Schema for a fresh database: media holds one head row per item with its thumbnail, first
   * segment and total length, and media_extra holds the remaining segments keyed by (_id,
   * segment). MEDIA_INDEX_1 serves the owner lookups ordered by foreign_order.
   */
  public static void createTables(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE media (_id TEXT PRIMARY KEY , foreign_table TEXT NOT NULL, foreign_id TEXT NOT NULL, foreign_order INTEGER NOT NULL, kind_of_media TEXT NOT NULL, thumbnail BLOB, media BLOB, media_length INTEGER NOT NULL );");
    db.execSQL("CREATE TABLE media_extra (_id TEXT NOT NULL , segment INTEGER NOT NULL, media BLOB, PRIMARY KEY(_id, segment) );");
    db.execSQL("CREATE INDEX MEDIA_INDEX_1 ON media( foreign_table , foreign_id , foreign_order , kind_of_media , _id );");
    db.execSQL("CREATE INDEX MEDIA_INDEX_2 ON media( _id );");
    db.execSQL("CREATE INDEX MEDIA_EXTRA_INDEX ON media_extra( _id , segment );");
  }

  public static void clearAllMedia(SQLiteDatabase db) {
    db.execSQL("DELETE FROM media");
    db.execSQL("DELETE FROM media_extra");
  }

  /**
   * Steps run in order by version threshold, so a database several versions behind gets every
   * applicable step in one call; newVersion is not read.
   */
  public static void upgradeMediaTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 7) {
      try {

        db.execSQL("CREATE TABLE media_extra (_id TEXT NOT NULL , segment INTEGER NOT NULL, media BLOB, PRIMARY KEY(_id, segment) );");
      } catch (Exception e) {
        // The table may already exist; ignore and continue.
        Log.i("GunSafe", "Guess we are ok");
      }
    }
    // Rebuilds media_extra by renaming the old table, recreating it with the current schema and
    // copying rows one (_id, segment) pair at a time, then drops orphan segments whose head row is
    // gone.
    if (oldVersion < 7) {
      Log.i("GunSafe", "Upgrading MEDIA tables");
      Cursor cursor;

      db.execSQL("ALTER TABLE media_extra RENAME TO temp_table");
      db.execSQL("CREATE TABLE media_extra (_id TEXT NOT NULL , segment INTEGER NOT NULL, media BLOB, PRIMARY KEY(_id, segment) );");


      cursor = db.query("temp_table", new String[] { "_id", "segment" }, null, null, null,
              null, null);

      while (cursor.moveToNext()) {
        Log.i("GunSafe", "Upgrading a chunk of data");
        // SELECT * relies on temp_table having the same three columns in the same order as the new
        // media_extra.
        String sql = "INSERT INTO media_extra SELECT * FROM temp_table WHERE _id = ? AND segment = ?";
        db.execSQL(sql, new Object[] { cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("segment")) });
      }
      cursor.close();
      db.execSQL("DROP TABLE temp_table");
      Log.i("GunSafe", "Done with MEDIA table upgrades");

      // Same orphan rule deleteMediaForForeign uses: a segment whose _id has no media row can
      // never be reached by the readers.
      db.execSQL("DELETE FROM media_extra WHERE _id NOT IN (SELECT _id FROM media)");
      Log.i("GunSafe", "Any Spurious MEDIA chunks removed");

    }
    // Brings older databases up to the indexes createTables builds; CREATE INDEX without IF NOT
    // EXISTS fails if an index of that name already exists.
    if (oldVersion < 25) {
      db.execSQL("CREATE INDEX MEDIA_INDEX_1 ON media( foreign_table , foreign_id , foreign_order , kind_of_media , _id );");
      db.execSQL("CREATE INDEX MEDIA_INDEX_2 ON media( _id );");
      db.execSQL("CREATE INDEX MEDIA_EXTRA_INDEX ON media_extra( _id , segment );");
      Log.i("GunSafe", "New indexes added");
    }
  }

  /**
   * Heap ceiling in kilobytes, the unit both cache sizes and sizeOf use; for example a 256 MB heap
   * gives 262144, so each cache gets 32768 KB.
   */
  public final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

  /**
   * Capped at one eighth of the heap; sizeOf reports truncated kilobytes, so a bitmap under 1 KB
   * counts as zero.
   */
  public final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxMemoryKb / 8) {
    @Override
    public int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getByteCount() / 1024;
    }

  };
  /**
   * Holds whole reassembled image bytes filled by getMediaBytes; the same eighth-of-heap cap
   * applies separately, so the two caches together can take a quarter of the heap.
   */
  public final LruCache<String, byte[]> byteCache = new LruCache<String, byte[]>(maxMemoryKb / 8) {
    @Override
    public int sizeOf(String key, byte[] bitmap) {
      return bitmap.length / 1024;
    }

  };

  /**
   * Both deletes share one transaction, so a failure rolls back both. The segment delete is not
   * limited to this owner: it also clears segments orphaned by any earlier delete.
   */
  public void deleteMediaForForeign(String foreignTable, String foreignId) {
    try {
      DatabaseManager.getInstance().getWritableDatabase().beginTransaction();
      DatabaseManager.getInstance().getWritableDatabase().delete("media",
              "foreign_table = ? AND foreign_id = ?", new String[] { foreignTable, foreignId });

      // The owner's segments are the ones whose head row in media is now gone.
      DatabaseManager.getInstance().getWritableDatabase().delete("media_extra",
              "_id NOT IN (SELECT _id FROM media)", null);

      DatabaseManager.getInstance().getWritableDatabase().setTransactionSuccessful();
    } finally {
      DatabaseManager.getInstance().getWritableDatabase().endTransaction();
    }
  }

  /**
   * Scales by the smaller of the two ratios so the longer side becomes maxImageSize and the aspect
   * is kept; 4000x3000 with 1000 gives ratio 0.25 and 1000x750, while 500x400 gives ratio 2 and is
   * enlarged to 1000x800.
   */
  public Bitmap scaleBitmap(Bitmap realImage, float maxImageSize, boolean filter) {

    float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize
            / realImage.getHeight());
    int width = Math.round(ratio * realImage.getWidth());
    int height = Math.round(ratio * realImage.getHeight());

    return Bitmap.createScaledBitmap(realImage, width, height, filter);
  }

  /**
   * Rewrites foreign_order to 0, 1, 2 and so on in argument order within one transaction; rows not
   * listed keep their old values, and an unknown id updates nothing.
   */
  public synchronized void updateForeignOrder(String... idsInSortedOrder) {

    DatabaseManager.getInstance().getWritableDatabase().beginTransaction();
    ContentValues cv = new ContentValues();

    try {
      for (int i = 0; i < idsInSortedOrder.length; ++i) {
        cv.clear();
        cv.put("foreign_order", i);
        DatabaseManager.getInstance().getWritableDatabase().update("media", cv, "_id = ?",
                new String[] { idsInSortedOrder[i] });
      }

      DatabaseManager.getInstance().getWritableDatabase().setTransactionSuccessful();
    } finally {

      DatabaseManager.getInstance().getWritableDatabase().endTransaction();
    }
  }

  /**
   * On the very first call the choice dialog runs, and isFirstCameraPrompt records it as shown;
   * later calls follow the stored system-camera setting. Both camera paths report back under
   * request code 100.
   */
  public void launchCamera(Activity context, String foreignTable, String foreignId, boolean portrait) {
    if (isFirstCameraPrompt(context)) {
      showCameraChoiceDialog(context, foreignTable, foreignId, portrait);
    } else if (SettingsStore.isUseSystemCamera(context)) {
      startSystemCamera(context);
    } else {
      startCustomCamera(context, foreignTable, foreignId, portrait);
    }
  }

  public void addImage(String foreignTable, String foreignId, Bitmap image) {

    // Null input is logged and skipped, so no transaction is opened and no row is written.
    if (image == null) {
      Log.w("GunSafe", "Can't add null image.");
      return;
    }
    ContentValues cv = new ContentValues();

    DatabaseManager.getInstance().getWritableDatabase().beginTransaction();
    try {

      cv.clear();
      // A random UUID is the media id and also the key shared by every media_extra segment of this
      // image.
      String id = UUID.randomUUID().toString();
      cv.put("_id", id);
      cv.put("foreign_table", foreignTable);
      cv.put("foreign_id", foreignId);
      cv.put("kind_of_media", "image");
      // Appends after the owner's current highest image order, giving 0 for the first image.
      cv.put("foreign_order", nextForeignOrder(foreignTable, foreignId));
      // The thumbnail is at most 150 px high and is stored as JPEG in the head row.
      cv.put("thumbnail", compressToBytes(createThumbnail(image, 150)));
      final byte[] combinedBytes = compressToBytes(image);
      // Split point of 786,432 bytes: a 2,000,000-byte JPEG stores 786,432 bytes in media, then
      // segment 0 with 786,432 and segment 1 with 427,136 bytes in media_extra. media_length holds
      // the full 2,000,000 in both branches so readers can size their buffer.
      int segmentSize = 768 * 1024;
      if (combinedBytes.length <= segmentSize) {

        cv.put("media", combinedBytes);
        cv.put("media_length", combinedBytes.length);
        DatabaseManager.getInstance().getWritableDatabase().insert("media", null, cv);
      } else {

        byte[] first = new byte[segmentSize];
        System.arraycopy(combinedBytes, 0, first, 0, segmentSize);
        cv.put("media", first);
        cv.put("media_length", combinedBytes.length);
        DatabaseManager.getInstance().getWritableDatabase().insert("media", null, cv);
        // The ContentValues is reused for media_extra rows, so the head-row columns must be
        // cleared, since media_extra has no such columns.
        cv.clear();

        // Segments are numbered from 0 after the head row; readers concatenate them in ascending
        // segment order.
        int segment = 0;
        int offset = segmentSize;
        while (offset < combinedBytes.length) {
          int length = Math.min(segmentSize, combinedBytes.length - offset);
          byte[] part = new byte[length];
          System.arraycopy(combinedBytes, offset, part, 0, length);
          offset += length;
          cv.put("_id", id);
          cv.put("segment", segment);
          cv.put("media", part);
          DatabaseManager.getInstance().getWritableDatabase().insert("media_extra", null, cv);
          cv.clear();
          segment++;
        }
      }
      // Any exception before this leaves the transaction unmarked, so endTransaction rolls back
      // the head row and all segments together.
      DatabaseManager.getInstance().getWritableDatabase().setTransactionSuccessful();
    } finally {
      DatabaseManager.getInstance().getWritableDatabase().endTransaction();
    }
  }

  /**
   * Rows come back ordered by foreign_order ascending, so the last row holds the highest value;
   * orders 0, 1, 4 give 5. Only image rows of this owner count, and none gives 0.
   */
  public final int nextForeignOrder(String foreignTable, String foreignId) {

    Cursor c = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "foreign_table", "foreign_id", "kind_of_media",
                    "foreign_order" }, "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
            new String[] { foreignTable, foreignId, "image" }, null, null, "foreign_order", null);
    try {

      if (!c.moveToLast()) {
        return 0;
      }
      return c.getInt(c.getColumnIndex("foreign_order")) + 1;
    } finally {
      c.close();
    }
  }

  /**
   * Opens the gallery picker with multiple selection; the result arrives in the activity under
   * request code 101, and a device without a picker gets a toast instead.
   */
  public void pickImages(Activity context) {
    Intent mediaChooser = new Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    mediaChooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    mediaChooser.setType("image/*");

    try {
      context.startActivityForResult(mediaChooser, 101);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "Device does not support choosing images.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * JPEG at quality 90; any alpha channel is dropped because JPEG stores none.
   */
  public final byte[] compressToBytes(Bitmap source) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    source.compress(Bitmap.CompressFormat.JPEG, 90, baos);
    return baos.toByteArray();
  }

  /**
   * Shrinks to maxThumbHeight tall and divides the width by the truncated height ratio: 1000x600
   * with 150 gives ratio 4 and 250x150, and 1000x700 also gives 4 and 250x150, so the aspect is
   * only approximate. Images already short enough keep their own size.
   */
  public final Bitmap createThumbnail(Bitmap source, int maxThumbHeight) {

    int inSampleSize = 1;

    if (source.getHeight() > maxThumbHeight) {
      inSampleSize = source.getHeight() / maxThumbHeight;
    }

    return Bitmap.createScaledBitmap(source, source.getWidth() / inSampleSize, Math.min(
            maxThumbHeight, source.getHeight()), true);
  }

  /**
   * Removes the head row and its segments together, then runs incremental_vacuum for up to 1000
   * free pages; SQLite reclaims pages this way only when the database uses incremental
   * auto_vacuum.
   */
  public void deleteMedia(String mediaId) {

    DatabaseManager.getInstance().getWritableDatabase().beginTransaction();

    try {
      DatabaseManager.getInstance().getWritableDatabase().delete("media", "_id = ?",
              new String[] { mediaId });
      DatabaseManager.getInstance().getWritableDatabase().delete("media_extra", "_id = ?",
              new String[] { mediaId });
      DatabaseManager.getInstance().getWritableDatabase()
              .execSQL("PRAGMA incremental_vacuum (1000);");

      DatabaseManager.getInstance().getWritableDatabase().setTransactionSuccessful();
    } finally {

      DatabaseManager.getInstance().getWritableDatabase().endTransaction();
    }
  }

  /**
   * Decodes the reassembled stream; closing it closes the segment cursors. Returns null if
   * BitmapFactory cannot decode the bytes.
   */
  public Bitmap loadBitmap(String mediaId) {

    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(openMediaStream(mediaId));
      return BitmapFactory.decodeStream(is);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        Log.e("GunSafe", "Could not close stream.", e);
      }
    }
  }

  /**
   * Streams an image without building the whole array: first the head blob, then each media_extra
   * segment in segment order, each fetched by its own query only when the previous blob is used
   * up. mediaId must name an existing media row, because the initializer reads the head row
   * without checking moveToFirst.
   */
  public final InputStream openMediaStream(final String mediaId) {
    return new InputStream() {

      // Read position within currentBlob; reset to 0 whenever a new blob is loaded.
      public int offset;
      // Starts at media_length and drops by one per byte returned, so available() reports what is
      // left of the whole image.
      public int remaining;
      public byte[] currentBlob;
      public Cursor mediaCursor;
      public Cursor chunkCursor;
      // Lists this image's segment numbers in ascending order; each moveToNext in openNextChunk
      // advances to the next segment.
      public Cursor segmentCursor;
      {
        mediaCursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
                new String[] { "_id", "media", "media_length" }, "_id = ?",
                new String[] { mediaId }, null, null, null, null);

        mediaCursor.moveToFirst();
        remaining = mediaCursor.getInt(mediaCursor.getColumnIndex("media_length"));
        currentBlob = mediaCursor.getBlob(mediaCursor.getColumnIndex("media"));
        mediaCursor.close();
        segmentCursor = DatabaseManager.getInstance().getReadableDatabase().query("media_extra",
                new String[] { "_id", "segment" }, "_id = ?", new String[] { mediaId }, null,
                null, "segment");
        // Positions on the first segment if there is one; an image stored in one row leaves
        // chunkCursor null, and read ends after the head blob.
        chunkCursor = openNextChunk();
      }

      @Override
      public int available() {
        return remaining;
      }

      // Each chunk cursor holds at most one row because (_id, segment) is the primary key, so the
      // second call on it returns null and triggers the move to the next segment.
      public byte[] nextBlob() {
        return chunkCursor != null && chunkCursor.moveToNext() ? chunkCursor.getBlob(chunkCursor
                .getColumnIndex("media")) : null;
      }

      @Override
      public void close() {
        if (chunkCursor != null) {
          chunkCursor.close();
        }
        if (segmentCursor != null) {
          segmentCursor.close();
        }
        currentBlob = null;
      }

      // Assigns chunkCursor as well as returning it; null once segmentCursor has no more segment
      // numbers.
      public Cursor openNextChunk() {
        if (segmentCursor != null && segmentCursor.moveToNext()) {
          chunkCursor = DatabaseManager.getInstance().getReadableDatabase().query("media_extra",
                  new String[] { "_id", "segment", "media" }, "_id = ? AND segment = ?",
                  new String[] { mediaId,
                          String.valueOf(segmentCursor.getInt(segmentCursor
                                  .getColumnIndex("segment"))) }, null, null, "segment");
          return chunkCursor;
        }
        return null;
      }

      @Override
      public int read() throws IOException {
        // When the current blob is used up, read first tries the current chunk cursor, then the
        // next segment, and retries through recursion; -1 comes only after every segment is
        // consumed. A head blob plus two segments yields the head bytes, then segment 0, then
        // segment 1, then -1.
        if (currentBlob == null || offset >= currentBlob.length) {
          offset = 0;
          currentBlob = nextBlob();
          if (currentBlob == null) {
            if (chunkCursor != null) {
              chunkCursor.close();
            }
            chunkCursor = openNextChunk();
            if (chunkCursor == null) {
              return -1;
            }
            return read();
          }

          return read();
        }

        --remaining;
        try {
          // Masks to 0..255 as InputStream.read requires, keeping -1 free for end of stream.
          return currentBlob[offset++] & 255;
        } catch (Throwable t) {
          Log.d("GunSafe", "So T Happened", t);
          throw new IOException(t);
        }

      }
    };
  }

  /**
   * Opens the default camera through the legacy Camera API; returns null if it is busy or absent,
   * so callers must check.
   */
  public Camera openCamera() {
    Camera cam = null;
    try {
      cam = Camera.open();
    } catch (Exception e) {
      Log.e("MediaManager", "Can't open camera", e);
    }

    return cam;
  }

  /**
   * Id of the owner's image with the lowest foreign_order, or null when it has none.
   */
  public String getFirstImageId(String foreignTable, String foreignId) {
    Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "_id", "foreign_table", "foreign_id", "kind_of_media",
                    "foreign_order" }, "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
            new String[] { foreignTable, foreignId, "image" }, null, null, "foreign_order", null);

    String first = null;
    if (cursor.moveToFirst()) {
      first = cursor.getString(cursor.getColumnIndex("_id"));
    }
    cursor.close();
    return first;
  }

  /**
   * Ids in foreign_order order; the array is sized from getCount, so an owner without images gets
   * an empty array, not null.
   */
  public String[] getImageIds(String foreignTable, String foreignId) {
    Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "_id", "foreign_table", "foreign_id", "kind_of_media",
                    "foreign_order" }, "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
            new String[] { foreignTable, foreignId, "image" }, null, null, "foreign_order", null);
    String[] result = new String[cursor.getCount()];
    int index = 0;
    if (cursor.moveToFirst()) {
      do {
        result[index++] = cursor.getString(cursor.getColumnIndex("_id"));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return result;
  }

  /**
   * Returns whole image bytes, from byteCache when present. A hit returns the very array stored
   * there, so a caller that modifies it changes the cached copy. A null id gives null.
   */
  public byte[] getMediaBytes(String mediaId) {
    if (mediaId == null) {
      return null;
    }
    byte[] cachedBitmap = byteCache.get(mediaId);
    if (cachedBitmap != null) {
      Log.i("GunSafe", "Cache Hit");
      return cachedBitmap;
    }
    Log.i("GunSafe", "Cache MISS");

    Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "_id", "media", "media_length" }, "_id = ?",
            new String[] { mediaId }, null, null, null, null);

    // Assumes the id exists; the head row supplies media_length, which sizes the full buffer
    // before any segment is read.
    cursor.moveToFirst();

    int length = cursor.getInt(cursor.getColumnIndex("media_length"));

    byte[] bitmapContent = new byte[length];

    int index = 0;

    byte[] part = cursor.getBlob(cursor.getColumnIndex("media"));

    System.arraycopy(part, 0, bitmapContent, index, part.length);
    index += part.length;

    cursor.close();

    // Same segment walk as openMediaStream: list segment numbers ascending, then fetch each
    // segment's blob with its own query and append it at the running index. The blobs must add up
    // to media_length or arraycopy throws.
    cursor = DatabaseManager.getInstance().getReadableDatabase().query("media_extra",
            new String[] { "_id", "segment" }, "_id = ?", new String[] { mediaId }, null, null,
            "segment");
    while (cursor.moveToNext()) {
      Cursor segmentCursor = DatabaseManager.getInstance().getReadableDatabase().query("media_extra",
              new String[] { "_id", "segment", "media" }, "_id = ? AND segment = ?",
              new String[] { mediaId,
                      String.valueOf(cursor.getInt(cursor.getColumnIndex("segment"))) }, null,
              null, "segment");
      while (segmentCursor.moveToNext()) {
        part = segmentCursor.getBlob(segmentCursor.getColumnIndex("media"));
        System.arraycopy(part, 0, bitmapContent, index, part.length);
        index += part.length;
      }
      segmentCursor.close();
    }
    cursor.close();
    Log.i("GunSafe", "Called RawBitmap");
    // Cached only after a database read, so later calls for this id skip the queries until the
    // entry is evicted.
    byteCache.put(mediaId, bitmapContent);
    return bitmapContent;
  }

  /**
   * Decodes the small stored thumbnail, not the full media; the id must exist and have a non-null
   * thumbnail.
   */
  public Bitmap getThumbnail(String mediaId) {

    Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "_id", "thumbnail" }, "_id = ?", new String[] { mediaId }, null, null,
            null, null);

    cursor.moveToFirst();

    byte[] bitmapContent = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
    cursor.close();

    return BitmapFactory.decodeByteArray(bitmapContent, 0, bitmapContent.length);
  }

  /**
   * Existence check only: true when the owner has at least one image row.
   */
  public boolean hasImage(String foreignTable, String foreignId) {

    Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().query("media",
            new String[] { "thumbnail" }, "foreign_table = ? AND foreign_id = ? AND kind_of_media = ? ",
            new String[] { foreignTable, foreignId, "image" }, null, null, "foreign_order", null);

    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  /**
   * Returns true only on the first call for this preferences file and sets the flag in that same
   * call, so the prompt counts as shown even if the caller never shows it; commit writes
   * synchronously.
   */
  public static boolean isFirstCameraPrompt(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences("system_camera_info_shown", Context.MODE_PRIVATE);
    boolean result = !prefs.getBoolean("have_shown_dialog", false);
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putBoolean("have_shown_dialog", true);
      editor.commit();
    }
    return result;
  }

  /**
   * Both buttons store the choice in SettingsStore before launching, so later launchCamera calls
   * skip this dialog and follow the stored setting.
   */
  public static void showCameraChoiceDialog(final Activity activity, final String foreignTable, final String foreignId, final boolean portraitOrientation) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("Use System Camera");
    builder.setMessage("You can use your device's default system camera for taking photos. Alternatively, you can use the Gun Safe custom camera.  The system camera is often more user friendly.  The Gun Safe custom camera is more secure, as it does not depend on external features. You can always change this option via the Preferences.");
    builder.setPositiveButton("Use System Camera", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        SettingsStore.setUseSystemCamera(activity, true);
        launchSystemCamera(activity);
      }
    });
    builder.setNegativeButton("Use Gun Safe Camera", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        SettingsStore.setUseSystemCamera(activity, false);
        launchCustomCamera(activity, foreignTable, foreignId, portraitOrientation);
      }
    });
    builder.show();
  }

  /**
   * Passes the owner and orientation to CameraActivity as string extras; PictureSaveCallback later
   * puts ID in the result.
   */
  public static void startCustomCamera(Activity context, String foreignTable, String foreignId, boolean portraitOrientation) {
    Intent takePicture = new Intent(context, CameraActivity.class);
    takePicture.putExtra("ID", foreignId);
    takePicture.putExtra("TABLE", foreignTable);
    takePicture.putExtra("ORIENTATION", portraitOrientation ? "PORTRAIT" : "LANDSCAPE");
    context.startActivityForResult(takePicture, 100);
  }

  /**
   * Asks an external camera app to write to the shared last-picture file through its FileProvider
   * URI; without camera permission only a toast is shown and no activity starts.
   */
  public static void startSystemCamera(Activity context) {
    if (PermissionChecker.hasCameraPermission(context)) {
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getLastPictureUri(context));
      context.startActivityForResult(takePictureIntent, 100);
    } else {
      Toast.makeText(context, "You must enable Camera permission.",
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Preview surface for the legacy Camera: the preview starts when the surface is created and
   * restarts on size changes, and failures cancel the host activity. The view's context must be an
   * Activity, since the error paths cast it.
   */
  public static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public SurfaceHolder holder;
    public Camera camera;

    public CameraPreview(Context context, Camera camera) {
      super(context);
      this.camera = camera;
      this.holder = getHolder();

      this.holder.addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

      // Without a surface there is nothing to attach; a later callback starts the preview.
      if (this.holder.getSurface() == null) {

        return;
      }
      // Stopping a preview that never started can throw, so that error is ignored before
      // re-attaching.
      try {
        camera.stopPreview();
      } catch (Exception e) {
      }
      try {
        camera.setPreviewDisplay(this.holder);
        camera.startPreview();
      } catch (Exception e) {

        ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
        ((Activity) (getContext())).finish();
      }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      try {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (Exception e) {

        ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
        ((Activity) (getContext())).finish();
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // Losing the surface ends the capture screen with RESULT_CANCELED.
      getHolder().removeCallback(this);

      ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
      ((Activity) (getContext())).finish();
    }

  }

  /**
   * Receives the JPEG from takePicture, decodes it, rotates it 90 degrees when portrait, stores it
   * with addImage and finishes the activity with RESULT_OK and the owner id.
   */
  public static class PictureSaveCallback implements Camera.PictureCallback {

    public String foreignId;
    public String foreignTable;
    public boolean rotateImage;

    public Activity activity;

    public PictureSaveCallback(String foreignTable, String foreignId,
                               Activity activity, boolean portraitOrientation) {
      this.foreignId = foreignId;
      this.foreignTable = foreignTable;
      this.activity = activity;
      this.rotateImage = portraitOrientation;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

      Bitmap bm = decodePicture(data);

      if (bm == null) {
        Toast.makeText(activity, "Unable to take picture. Please email support@vendor.example", Toast.LENGTH_LONG).show();
        return;
      }

      // On out-of-memory the bitmap is shrunk to 30% per side before retrying the rotation;
      // 4000x3000 becomes 1200x900.
      if (rotateImage) {
        Matrix m = new Matrix();
        m.preRotate(90);
        try {

          bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError err) {

          bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * .3),
                  (int) (bm.getHeight() * .3), true);

          bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }

      }

      // Stored before the activity finishes, so the caller can read the new image once its result
      // arrives.
      MediaManager.getInstance().addImage(foreignTable, foreignId, bm);

      if (activity != null) {

        activity.getIntent().putExtra("ID", foreignId);
        activity.setResult(Activity.RESULT_OK, activity.getIntent());
        activity.finish();
        // Cleared so a repeated callback still stores an image but does not finish the activity or
        // set the result again.
        activity = null;
      }
    }

    /**
     * Tries a full decode; on out-of-memory it reads only the bounds and retries with a sample
     * size aimed at 40% per side, then at 100x100. For 4000x3000 the 1600x1200 targets give ratios
     * of 2.5, rounded to 3; the last resort gives min(30, 40) = 30.
     */
    public final Bitmap decodePicture(byte[] data) {
      final BitmapFactory.Options opts = new BitmapFactory.Options();
      Bitmap bm;
      try {
        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
      } catch (OutOfMemoryError e) {

        Toast.makeText(activity, "Problems getting image... still trying.", Toast.LENGTH_LONG)
                .show();
        try {

          opts.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(data, 0, data.length, opts);
          opts.inJustDecodeBounds = false;

          opts.inSampleSize = calculateInSampleSize(opts, (int) (opts.outWidth * .4),
                  (int) (opts.outHeight * .4));
          bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (OutOfMemoryError second) {

          opts.inJustDecodeBounds = false;

          Toast.makeText(activity, "Big problems getting image... still trying.",
                  Toast.LENGTH_LONG)
                  .show();
          opts.inSampleSize = calculateInSampleSize(opts, 100, 100);
          bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
      }
      return bm;
    }
  }

  /**
   * Returns the EXIF orientation tag, ORIENTATION_NORMAL when the tag is absent, or 0 when the
   * file cannot be read; 0 matches none of the rotation cases.
   */
  public static int readExifOrientation(String file) {
    int orientation = 0;
    try {
      ExifInterface exif = new ExifInterface(file);
      orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL);

    } catch (IOException ex) {
      Log.e("GunSafe", ex.getMessage(), ex);
    }
    return orientation;
  }

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
    return computeSampleSize(options, reqWidth, reqHeight);

  }

  /**
   * Takes the smaller of the rounded height and width ratios, so neither side falls far below its
   * target; 4000x3000 for 1000x1000 gives ratios 3 and 4 and picks 3. A -1 target ignores that
   * dimension, and BitmapFactory rounds the value down to a power of two, so 3 decodes as 2.
   */
  public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);

      if (reqHeight == -1) {
        inSampleSize = widthRatio;
      } else if (reqWidth == -1) {
        inSampleSize = heightRatio;
      } else {
        // Choose the smallest ratio as inSampleSize value.
        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
      }
    }
    return inSampleSize;

  }

  /**
   * Two passes: a bounds-only decode sizes the sample, then the real decode runs. With rotate, an
   * EXIF orientation of 90, 180 or 270 degrees is applied after decoding, and any other value
   * leaves the image as stored. Returns null when the file cannot be decoded.
   */
  public static Bitmap decodeSampledBitmap(String bitMapPath, int reqWidth, int reqHeight,
                                           boolean rotate) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(bitMapPath, options);

    options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;

    if (rotate) {

      final int exifOrientation = readExifOrientation(bitMapPath);
      Matrix matrix = new Matrix();

      if (ExifInterface.ORIENTATION_ROTATE_90 == exifOrientation) {
        matrix.postRotate(90f);
      } else if (ExifInterface.ORIENTATION_ROTATE_180 == exifOrientation) {
        matrix.postRotate(180f);
      } else if (ExifInterface.ORIENTATION_ROTATE_270 == exifOrientation) {
        matrix.postRotate(270f);
      }

      Bitmap bitmap = BitmapFactory.decodeFile(bitMapPath, options);

      return (bitmap == null) ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
              bitmap.getHeight(), matrix, true);
    } else {
      return BitmapFactory.decodeFile(bitMapPath, options);
    }
  }

  /**
   * synchronized so two first callers cannot create two instances with separate caches.
   */
  public synchronized static MediaManager getInstance() {
    if (instance == null) {
      instance = new MediaManager();
    }
    return instance;
  }

  /**
   * Decodes near 2000 px per side with EXIF rotation, then stores it like a camera photo;
   * 4000x3000 gives ratios 2 and 2 (1.5 rounds up) and decodes at 2000x1500. A file that cannot be
   * decoded is skipped with no message.
   */
  public void addImageFromPath(String foreignTable, String foreignId, String path) {
    Bitmap bitmap = MediaManager.decodeSampledBitmap(path, 2000, 2000, true);
    if (bitmap != null) {
      addImage(foreignTable, foreignId, bitmap);
    }
  }

  public static void launchCustomCamera(Activity activity, String foreignTable, String foreignId, boolean portraitOrientation) {
    startCustomCamera(activity, foreignTable, foreignId, portraitOrientation);
  }

  public static void launchSystemCamera(final Activity activity) {
    startSystemCamera(activity);
  }

  /**
   * Returns the same image ids as getImageIds.
   */
  public String[] getMediaIds(String foreignTable, String foreignId) {
    return getImageIds(foreignTable, foreignId);
  }

  /**
   * Returns media ids from getImageIds, not file paths.
   */
  public String[] getImagePaths(String foreignTable, String foreignId) {
    return getImageIds(foreignTable, foreignId);
  }

  public void addImageFile(String foreignTable, String foreignId, String path) {
    addImageFromPath(foreignTable, foreignId, path);
  }

  public void saveImage(String foreignTable, String foreignId, Bitmap image) {
    addImage(foreignTable, foreignId, image);
  }

  /**
   * Id of the first image by foreign_order, through getFirstImageId.
   */
  public String getPrimaryImageName(String foreignTable, String foreignId) {
    return getFirstImageId(foreignTable, foreignId);
  }

  public byte[] readImage(String mediaId) {
    return getMediaBytes(mediaId);
  }

  /**
   * The bytes of every image of this owner, in foreign_order order. Empty when it has none.
   */
  public byte[][] getImages(String foreignTable, String foreignId) {
    String[] ids = getImageIds(foreignTable, foreignId);
    byte[][] images = new byte[ids.length][];
    for (int i = 0; i < ids.length; i++) {
      // Each entry comes from getMediaBytes, so an entry may be the same array held in byteCache.
      images[i] = getMediaBytes(ids[i]);
    }
    return images;
  }

  /**
   * Passes its arguments unchanged to decodeSampledBitmap.
   */
  public static Bitmap decodeScaledBitmap(String bitMapPath, int reqWidth, int reqHeight,
                                          boolean rotate) {
    return decodeSampledBitmap(bitMapPath, reqWidth, reqHeight, rotate);
  }

}
