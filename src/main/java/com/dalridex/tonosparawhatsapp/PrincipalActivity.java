/*
 * Hosts three pages in a ViewPager with a tab strip, shows a banner ad, and asks for storage,
 * audio and system-settings permissions at startup. The adapter keeps pages and titles in
 * insertion order. A page change listener tells the newly selected page it resumes and the
 * previously selected one it pauses, keeping the last index in currentPosition. On Android 6.0 and
 * later, writeSetting either requests runtime permissions or, once they are granted, opens the
 * system screen for write-settings access. onRequestPermissionsResult repeats that step after the
 * user answers.
 */
package com.dalridex.tonosparawhatsapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalridex.tonosparawhatsapp.mipublicidad.Admob;

import java.util.ArrayList;
import java.util.List;

public class PrincipalActivity extends AppCompatActivity {
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this request's answer.
     */
    public static final int INITIAL_REQUEST = 1337;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    /**
     * Index of the last selected page; it starts at 0 because the pager opens on the first page.
     */
    private int currentPosition = 0;

    /**
     * Asked for together when canPermissions reports a missing grant; the result handler only
     * reads the answer for the first entry.
     */
    private static final String[] ALL_PERMS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SET_WALLPAPER,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.CHANGE_CONFIGURATION
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inicio);
        viewPager = findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tab strip builds one tab per page,
        // using each page title.
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Every page must implement FragmentLifecycle, or the casts in this listener throw
        // ClassCastException.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With three pages and a limit of two on each side, all pages stay created while swiping
        // between them.
        viewPager.setOffscreenPageLimit(2);

        //ADMOB
        Admob.Init(this);
        Admob.miPublicidad.baner(findViewById(R.id.ad_view_container), this);

        // Runs on every creation, including a re-creation after rotation, so the permission flow
        // can start again.
        writeSetting();

    }

    /**
     * The call order fixes the tab order and the indexes the page listener uses: 0 new, 1
     * categories, 2 favourites.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TabNuevosFragment(), "NUEVOS");
        adapter.addFragment(new TabCategoriasFragment(), "CATEGORÍAS");
        adapter.addFragment(new TabFavoritosFragment(), "FAVORITOS");
        viewPager.setAdapter(adapter);
    }


    /**
     * WRITE_SETTINGS is granted only on a system screen, so once the runtime permissions pass,
     * canWrite is checked separately and that screen opens for this package. Otherwise ALL_PERMS
     * is requested and the answer arrives in onRequestPermissionsResult. Below API 23,
     * install-time grants apply and nothing is asked.
     */
    private void writeSetting() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canPermissions()) {
                if (!Settings.System.canWrite(this)) {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // Logged whether or not the settings screen was just opened.
                Log.e("value", "Permission already Granted, Now you can save tone.");

            } else {
                requestPermissions(ALL_PERMS, INITIAL_REQUEST);
            }
        } else {
            Log.e("value", "Not required for requesting runtime permission");
        }
    }

    /**
     * Field initializer, read once when the activity object is built.
     */
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * True below API 23; otherwise true only if all four listed permissions are granted. && binds
     * tighter than ||, so the four checks form one group.
     */
    public boolean canPermissions() {
        return (currentapiVersion < android.os.Build.VERSION_CODES.M ||
                hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) &&
                        hasPermission(Manifest.permission.WRITE_SETTINGS) &&
                        hasPermission(Manifest.permission.CHANGE_CONFIGURATION));
    }

    /**
     * Reached only from API 23 on, because canPermissions short-circuits below that level, where
     * checkSelfPermission does not exist.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission));
    }


    /**
     * Only grantResults[0], the answer for WRITE_EXTERNAL_STORAGE, decides the branch; the other
     * answers are not read. An empty array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == INITIAL_REQUEST) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("value", "Permission Granted, Now you can save mp3 .");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(this)) {
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            } else {
                Log.e("value", "Permission Denied, You cannot save mp3.");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returns false even after handling the config item, so normal menu processing continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.config) {
            startActivity(new Intent(getBaseContext(), AyudaActivity.class));
        }
        return false;
    }


    /**
     * Pages and titles sit in two parallel lists filled by addFragment, so one index names the
     * same page in both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * A re-created activity gets its pages back from the FragmentManager, not from getItem: the
         * list takes them, so the page change listener reaches the pages that are shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // set keeps size and order, and needs addFragment to have filled that index first;
            // otherwise it throws IndexOutOfBoundsException.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends at the end, so pages appear in call order.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // Moving from page 0 to page 2 resumes page 2, pauses page 0, then stores 2 as the new
        // current position.
        public void onPageSelected(int position) {
            ((FragmentLifecycle)adapter.getItem(position)).onResumeFragment();
            ((FragmentLifecycle)adapter.getItem(currentPosition)).onPauseFragment();
            currentPosition = position;

        }

        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * Hands the back press to the default handling.
     */
    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }


}
