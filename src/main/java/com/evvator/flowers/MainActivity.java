package com.evvator.flowers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mk.fbcommentphoto.utils.CommonMethods;
import com.mk.fbcommentphoto.utils.ProgressHUD;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

/**
 * Lists the pictures of the assets folder named by R.string.folder_name and shows them in
 * ImagePagerFragment. Started with ACTION_PICK, the fragment gets "action" and only offers Send.
 */
public class MainActivity extends FragmentActivity {

    static String[] files = new String[0];

    ImageLoader imageLoader;
    ProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // AssetManager.list takes the folder without its trailing "/".
            files = getAssets().list(getString(R.string.folder_name).replaceAll("/$", ""));
        } catch (IOException e) {
            Log.e("MainActivity", "Cannot list assets", e);
        }

        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        progressHUD = CommonMethods.displayPrograssBar(this, null);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("position", 0);
            if (Intent.ACTION_PICK.equals(getIntent().getAction()))
                args.putString("action", getIntent().getAction());
            ImagePagerFragment fragment = new ImagePagerFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
