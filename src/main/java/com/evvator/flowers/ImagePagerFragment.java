/*
 * Shows the images listed in MainActivity.files in a swipeable pager and lets the user set the
 * current one as wallpaper, share it, save it or send it back to a calling app. Each page loads
 * through the activity's image loader under the key asset_path + folder_name + file name. Each
 * button handler looks up that same key, first in the memory cache and then in the disc cache.
 * Save, share and send first write a JPEG into a folder named after the app on external storage
 * through SaveImageAsy. That task then calls sharePhoto or sendPhoto again, which now find the
 * file and go on. An "action" argument leaves only the send button visible.
 */
package com.evvator.flowers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.mk.fbcommentphoto.utils.CommonMethods;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePagerFragment extends Fragment {

    /**
     * Key under which the current pager index is saved, so recreation reopens the same page.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * Set in onActivityCreated and used for the image loader, the progress HUD and view lookups,
     * so nothing here may run before that callback.
     */
    MainActivity activity;

    /**
     * Built once in onActivityCreated and reused by every page load in the adapter.
     */
    DisplayImageOptions options;
    ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ac_image_pager, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        // Start page comes from the arguments (default 0), but saved state wins, so after rotation
        // the user stays on the page they swiped to.
        int pagerPosition = bundle.getInt("position", 0);
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory.
        // Decoded images are scaled exactly to the view, EXIF orientation is applied, and each
        // image fades in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        // The pager and buttons are looked up in the activity's view hierarchy, not in the view
        // inflated by onCreateView.
        pager = activity.findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        // Must follow setAdapter, since before that the pager has no pages to move to.
        pager.setCurrentItem(pagerPosition);

        // Page transformers need API 11 or later, so older devices get the plain slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) pager.setPageTransformer(true, new ZoomOutPageTransformer());

        Button savebtn = activity.findViewById(R.id.savebtn);
        Button share = activity.findViewById(R.id.share);
        Button send = activity.findViewById(R.id.send);
        Button wall = activity.findViewById(R.id.setwall_paper);

        // Only the key's presence matters, not its value; the fragment is then in pick mode and
        // offers send alone.
        if (bundle.containsKey("action")) {
            savebtn.setVisibility(View.GONE);
            send.setVisibility(View.VISIBLE);
            share.setVisibility(View.GONE);
            wall.setVisibility(View.GONE);
        }

        // If the image is in neither cache, the click does nothing. The cache key must stay
        // identical to the one used in instantiateItem or both lookups miss.
        wall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    // The memory cache holds the bitmap already decoded for display. The disc
                    // cache holds a file, which is decoded here at full size.
                    Bitmap b = activity.imageLoader.getMemoryCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                    if (b == null) {
                        File f = activity.imageLoader.getDiscCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                        if (f == null)

                            return;
                        else
                            b = BitmapFactory.decodeFile(f.getAbsolutePath());

                        setWallPaper(b);
                    } else {
                        setWallPaper(b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same cache lookup as the wallpaper button, then sharePhoto, which saves the file first
        // if needed.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    Bitmap b = activity.imageLoader.getMemoryCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                    if (b == null) {
                        File f = activity.imageLoader.getDiscCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                        if (f == null)
                            return;
                        else
                            b = BitmapFactory.decodeFile(f.getAbsolutePath());

                        sharePhoto(b, getFileName(pager.getCurrentItem()));
                    } else {
                        sharePhoto(b, getFileName(pager.getCurrentItem()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // When permission is missing, a request is issued and the click ends; the user must tap
        // again after granting.
        savebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isStoragePermissionGranted())
                    return;
                try {
                    Bitmap b = activity.imageLoader.getMemoryCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                    if (b == null) {
                        File f = activity.imageLoader.getDiscCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                        if (f == null)
                            return;
                        else
                            b = BitmapFactory.decodeFile(f.getAbsolutePath());

                        new SaveImageAsy(0, getFileName(pager.getCurrentItem()), b).execute();
                    } else {
                        new SaveImageAsy(0, getFileName(pager.getCurrentItem()), b).execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same cache lookup, then sendPhoto, which may end the activity with a result.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    Bitmap b = activity.imageLoader.getMemoryCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                    if (b == null) {
                        File f = activity.imageLoader.getDiscCache().get(getString(R.string.asset_path) + getString(R.string.folder_name) + getFileName(pager.getCurrentItem()));
                        if (f == null)
                            return;
                        else
                            b = BitmapFactory.decodeFile(f.getAbsolutePath());

                        sendPhoto(b, getFileName(pager.getCurrentItem()));
                    } else {
                        sendPhoto(b, getFileName(pager.getCurrentItem()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, where it overrides the "position" argument.
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    /**
     * Valid positions run from 0 to files.length - 1, the range that getCount gives the pager.
     */
    private String getFileName(int pagerPosition) {
        return MainActivity.files[pagerPosition];

    }

    /**
     * Writes the bitmap as a quality-100 JPEG to <external storage>/<app_name>/<last segment of
     * url>. The stream is closed in finally even if compress throws, and the file is then handed
     * to the media scanner. Any exception is logged and gives false, which SaveImageAsy reports as
     * a failed save.
     */
    public boolean savePhoto(Bitmap bmp, String url) {

        File imageFileFolder = new File(Environment.getExternalStorageDirectory(),getString(R.string.app_name));
        // The result is not checked: an existing folder is fine, and a folder that can't be
        // created shows up as an exception from FileOutputStream, which makes the method return
        // false.
        imageFileFolder.mkdir();
        File imageFile = new File(imageFileFolder,getName(url));

        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            // Scanning registers the file with MediaStore, which getImageContentUri later queries
            // by path.
            scanPhoto(imageFile.toString());
            return true;

        } catch (Exception e) {
            Log.e("Save exception",e.getMessage(),e);
            return false;
        }
    }


    /**
     * Both read and write permission must be held on API 23+. If either is missing, a request with
     * code 1 is sent and false is returned, so callers stop and the user must retry.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {


                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }


    /**
     * On the first call the file usually doesn't exist yet, so it is saved with mode 1, and
     * SaveImageAsy calls this method again on success; the second call finds the file and opens
     * the chooser. A failed save ends the chain at the "Save failed" toast.
     */
    public void sharePhoto(Bitmap bmp, String url) {

        if (!isStoragePermissionGranted())
            return;

        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        folder.mkdir();
        File imageFile = new File(folder, getName(url));

        Intent Shareintent = new Intent(android.content.Intent.ACTION_SEND);

        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with
        // authority <package>.provider covers this folder; the click handler's catch then swallows
        // it.
        Uri uri = FileProvider.getUriForFile(getActivity(),
                getActivity().getApplicationContext()
                        .getPackageName() + ".provider", imageFile);

        Shareintent.putExtra(Intent.EXTRA_STREAM, uri);
        Shareintent.putExtra(Intent.EXTRA_TEXT, uri);
        Shareintent.setType("image/*");

        if (!imageFile.exists()) {
            Log.e("ShareDebug", "imageFile not exit");
            new SaveImageAsy(1, url, bmp).execute();
        } else {
            Log.e("ShareDebug", "imageFile  exit");
            startActivity(Intent.createChooser(Shareintent, "Share image using"));
        }

    }

    /**
     * Same save-first chain as sharePhoto, with mode 3. Once the file exists, the caller gets back
     * its MediaStore content Uri with a read grant and result OK, or CANCELED when no Uri could be
     * made. The activity finishes either way.
     */
    public void sendPhoto(Bitmap bmp, String url) {

        if (!isStoragePermissionGranted())
            return;

        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        folder.mkdir();
        File imageFile = new File(folder, getName(url));

        if (!imageFile.exists()) {
            new SaveImageAsy(3, url, bmp).execute();
        } else {

            Intent resultIntent = new Intent("com.example.myapp.ACTION_RETURN_FILE");
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri uri = getImageContentUri(imageFile);

            if (uri != null) {
                // The MIME type comes from the content resolver for that Uri, so the receiver can
                // tell what it gets.
                resultIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
                activity.setResult(Activity.RESULT_OK, resultIntent);
            } else {
                resultIntent.setDataAndType(null, "");
                activity.setResult(Activity.RESULT_CANCELED, resultIntent);
            }
            activity.finish();
        }

    }

    public Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    // Last path segment of the given url
    private String getName(String url) {
        // A url with no slash comes back whole; for example, "rose.jpg" gives "rose.jpg".
        String[] values = url.split("/");
        return values[values.length - 1];
    }


    /**
     * Gives one page per entry of MainActivity.files. Each page is an inflated item_pager_image
     * with a new ImageView added to its frame, and the page view itself serves as the pager's key
     * object.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Initialised when the adapter is constructed, which happens in onActivityCreated after
         * activity is set.
         */
        private LayoutInflater inflater = activity.getLayoutInflater();

        ImagePagerAdapter() {

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return  MainActivity.files.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            FrameLayout frm = imageLayout.findViewById(R.id.fram);
            ImageView imageView = new ImageView(activity);
            frm.addView(imageView);

            String fileName = getFileName(position);

            try {
                // Every load shows the shared progress HUD when it starts and dismisses it on
                // failure or completion. Because the pager also creates neighbouring pages,
                // several loads may show and dismiss the same HUD.
                activity.imageLoader.displayImage(getString(R.string.asset_path) + getString(R.string.folder_name) + fileName, imageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        activity.progressHUD.show();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Turns each fail type into short toast text.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        activity.progressHUD.dismiss();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        activity.progressHUD.dismiss();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Adds the page to the pager's container; the returned view is what destroyItem and
            // isViewFromObject later receive.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key.
            return view.equals(object);
        }

        /**
         * The adapter keeps no state; the page position is restored through STATE_POSITION
         * instead.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Holds the latest scanner connection; each save creates a new one.
     */
    MediaScannerConnection msConn = null;

    /**
     * Connects a scanner client that scans the path once connected and disconnects when done. A
     * null MIME type lets the scanner infer the type from the file extension.
     */
    public void scanPhoto(final String imageFileName) {
        // The callbacks read this save's own connection, so it must be assigned before connect()
        // is called; msConn may by then hold a later save's.
        final MediaScannerConnection[] conn = new MediaScannerConnection[1];
        msConn = conn[0] = new MediaScannerConnection(activity, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                conn[0].scanFile(imageFileName, null);
            }

            public void onScanCompleted(String path, Uri uri) {
                conn[0].disconnect();
            }
        });
        msConn.connect();
    }


    /**
     * Hands the bitmap to a background task, since setting the wallpaper does I/O.
     */
    public void setWallPaper(Bitmap bmp) {
        new SetWallPaper(bmp).execute();
    }

    /**
     * Shows a non-cancelable progress dialog on the UI thread, sets the wallpaper in the
     * background, then dismisses the dialog and toasts the result. An IOException from
     * WallpaperManager makes the result false.
     */
    public class SetWallPaper extends AsyncTask<Void, Void, Boolean> {
        private Bitmap bmp;
        private ProgressDialog mProgressDialog;

        public SetWallPaper(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With backpress false, CommonMethods shows the dialog itself and makes it
            // non-cancelable.
            mProgressDialog = CommonMethods.getDisplayPrograss(activity, "SetWallpaper..", false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // Screen pixels are read before setting the wallpaper; for example, a 1080×1920
            // display suggests 1080 by 1920.
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;


            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
            try {
                wallpaperManager.setBitmap(bmp);
                // Runs only if setBitmap succeeded, because an IOException jumps straight to the
                // catch.
                wallpaperManager.suggestDesiredDimensions(width, height);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            mProgressDialog.dismiss();
            if (!success)
                Toast.makeText(activity, "Wallpaper Set failed", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, "Wallpaper Set", Toast.LENGTH_SHORT).show();
        }
    }

    // share: 0 = save only, 1 = share afterwards, anything else = send afterwards
    public class SaveImageAsy extends AsyncTask<Void, Void, Boolean> {
        private String url;
        private Bitmap bmp;
        /**
         * Callers pass 0 from save, 1 from sharePhoto and 3 from sendPhoto.
         */
        private int share;

        public SaveImageAsy(int share, String url, Bitmap bmp) {
            this.share = share;
            this.url = url;
            this.bmp = bmp;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // False when no file was written; onPostExecute then reports the failure instead of
            // going on.
            return savePhoto(bmp, url);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The return value is unused, so the save runs anyway; without permission the write
            // fails, savePhoto returns false and onPostExecute shows the failure toast.
            isStoragePermissionGranted();
            activity.progressHUD.show();
        }


        /**
         * Same check and request as the fragment's method of the same name.
         */
        public boolean isStoragePermissionGranted() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {


                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return false;
                }
            } else { //permission is automatically granted on sdk<23 upon installation
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            activity.progressHUD.dismiss();
            // Failure stops the chain. Otherwise mode 1 re-enters sharePhoto, mode 0 just
            // confirms, and any other mode re-enters sendPhoto, which now finds the file on disk.
            if (!success)
                Toast.makeText(activity, "Save failed", Toast.LENGTH_SHORT).show();
            else if (share == 1)
                sharePhoto(bmp, url);
            else if (share == 0)
                Toast.makeText(activity, "Sucessfully Saved..", Toast.LENGTH_SHORT).show();
            else
                sendPhoto(bmp, url);
        }
    }
}
