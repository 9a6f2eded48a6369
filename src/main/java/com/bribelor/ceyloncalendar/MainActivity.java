/*
 * Hosts the yearly calendar screen: a ViewPager of twelve month fragments with tabs, a header
 * banner image that follows the selected month, an event button, a banner ad and an options menu.
 * onCreate reads the month to open and the language setting, then picks the matching month titles.
 * It then builds the pager and tabs, the toolbar and the ad in that order, because the pager needs
 * the titles. State is shared through static fields and preference helpers on
 * AnalyticsApplication, such as calendar permission, the selected month and reload flags. Several
 * paths restart the app through Util.appRestart instead of refreshing views in place.
 */
package com.bribelor.ceyloncalendar;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bribelor.ceyloncalendar.fragment.AprFragment;
import com.bribelor.ceyloncalendar.fragment.AugFragment;
import com.bribelor.ceyloncalendar.fragment.DecFragment;
import com.bribelor.ceyloncalendar.fragment.FebFragment;
import com.bribelor.ceyloncalendar.fragment.JanFragment;
import com.bribelor.ceyloncalendar.fragment.JulFragment;
import com.bribelor.ceyloncalendar.fragment.JunFragment;
import com.bribelor.ceyloncalendar.fragment.MarFragment;
import com.bribelor.ceyloncalendar.fragment.MayFragment;
import com.bribelor.ceyloncalendar.fragment.NovFragment;
import com.bribelor.ceyloncalendar.fragment.OctFragment;
import com.bribelor.ceyloncalendar.fragment.SepFragment;
import com.bribelor.ceyloncalendar.utility.Config;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Pager index to open first, taken from the MONTH_ID extra; it is 0 (January) when the extra
     * is absent.
     */
    private int month_id;
    /**
     * True while a drag has hidden the event button, so hide is called only once per drag.
     */
    private boolean isFabHidden;
    /**
     * Language code from saved settings: 0 English, 1 Sinhala, 2 Tamil, as the branches below use
     * it. Any other value leaves monthAry null.
     */
    private int LANG_ID;
    private String[] monthAry;
    /**
     * Static so other classes can reach it; it is reassigned on each onCreate.
     */
    public static FloatingActionButton eventFab;
    private Tracker mTracker;
    /**
     * Header image URL for the selected month, taken from AnalyticsApplication.monthImageAry.
     */
    private String month_banner_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // From API 23 on, READ_CALENDAR is granted at run time, so it must be asked for; below
        // that it is granted at install, so it is marked and stored as readable at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getCalendarPermission();
        } else {
            AnalyticsApplication.isCanReadCalendar = true;
            AnalyticsApplication.savePermission(this, true);
        }

        //language preference configuration
        month_id = getIntent().getIntExtra("MONTH_ID", 0);
        eventFab = (FloatingActionButton) findViewById(R.id.eventFab);
        LANG_ID = AnalyticsApplication.getLanguage(this);
        // Month titles must be loaded before setupViewPager, which reads monthAry entries 0 to 11
        // as tab titles.
        if (LANG_ID == 0) {
            monthAry = getResources().getStringArray(R.array.month_list_en);
        } else if (LANG_ID == 1) {
            monthAry = getResources().getStringArray(R.array.month_list_si);
        } else if (LANG_ID == 2) {
            monthAry = getResources().getStringArray(R.array.month_list_ta);
        }

        setupViewPager();
        setupCollapsingToolbar();
        setGoogleAd();

        // Subscribes to Config.TOPIC_GLOBAL on every launch so that messages sent to that topic
        // reach this device.
        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
    }

    /**
     * Checks READ_CALENDAR and either asks for it or records it as granted, in both the static
     * flag and the stored preference.
     */
    @TargetApi(23)
    private void getCalendarPermission() {
        int hasCalendarPermission = checkSelfPermission(android.Manifest.permission.READ_CALENDAR);
        if (hasCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            AnalyticsApplication.isCanReadCalendar = false;
            // The request code must match the case in onRequestPermissionsResult. Until the answer
            // arrives, isCanReadCalendar stays false.
            requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR}, Util.READ_CALENDAR_PERMISSIONS_REQUEST);
        } else {
            AnalyticsApplication.isCanReadCalendar = true;
            AnalyticsApplication.savePermission(this, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Util.READ_CALENDAR_PERMISSIONS_REQUEST: {
                try {
                    // On grant the app restarts, so screens built while isCanReadCalendar was
                    // false are rebuilt with the new state; on denial the false state is stored.
                    // An empty grantResults array makes index 0 throw, and the catch logs it.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Util.appRestart(this);
                    } else {
                        AnalyticsApplication.isCanReadCalendar = false;
                        AnalyticsApplication.savePermission(this, false);

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CALENDAR)) {
                            Toast.makeText(getApplicationContext(), "Can't show your events in the Ceylon Calendar app", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Can't show your events in the Ceylon Calendar app", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Util.logException("Main onReqPerm", e.toString());
                }
                break;
            }
            default:
                // Other request codes go to the base class, which passes them on to fragments.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setGoogleAd() {
        // Converts dp to pixels for the event button margins: 16dp on the sides and 55dp at the
        // bottom when the ad shows. At density 2.0 this gives 32px and 110px.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int marginBottomPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) eventFab.getLayoutParams();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // With a network, the ad loads and the larger bottom margin lifts the button above it.
        // Without one, the ad is removed from layout and all four margins are 16dp.
        if (Util.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            assert mAdView != null;
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
            lp.setMargins(marginPx, marginPx, marginPx, marginBottomPx);
            eventFab.setLayoutParams(lp);
        } else {
            assert mAdView != null;
            mAdView.setVisibility(View.GONE);
            lp.setMargins(marginPx, marginPx, marginPx, marginPx);
            eventFab.setLayoutParams(lp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the front.
        AnalyticsApplication.activityRun();

        // When another screen has set isReload, the whole app restarts, and the analytics hit and
        // highlight refresh are skipped for this resume.
        if (AnalyticsApplication.isReload) {
            Util.appRestart(this);
        } else {
            //Google Analytics
            mTracker.setScreenName("Home - " + AnalyticsApplication.YEAR);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Read again on each resume so a change made in settings applies on return to this
            // screen.
            AnalyticsApplication.isEventHighlight = AnalyticsApplication.getEventLightStatus(this);
        }
    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);
        // With the title off, the collapsing toolbar shows only the header image and the tabs.
        collapsingToolbar.setTitleEnabled(false);
    }

    /**
     * Wires the page listener, the adapter and the tab strip; LANG_ID decides which strip is shown
     * and which font it uses.
     */
    private void setupViewPager() {
        final ImageView headerImage = (ImageView) findViewById(R.id.header);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        assert viewPager != null;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

                // Idle and settling show the button, while dragging hides it. isFabHidden stops
                // repeated drag events from calling hide again.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        showFloatingActionButton();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        showFloatingActionButton();
                        break;
                    default:
                        if (!isFabHidden)
                            hideFloatingActionButton();
                        break;
                }
            }

            @Override
            public void onPageSelected(int pos) {
                // Stored statically so other code can read the index of the visible month.
                AnalyticsApplication.selectedMonth = pos;

                //change the header image when month(pager) change
                try {
                    // An index past the end of the array throws and falls back to the first image;
                    // for example, pos 11 with a 10-entry array uses entry 0.
                    month_banner_url = AnalyticsApplication.monthImageAry[pos];
                } catch (Exception e) {
                    Util.logException("Main onPageSelected", e.toString());
                    month_banner_url = AnalyticsApplication.monthImageAry[0];
                }

                // The placeholder and the error image are both the bundled top_banner, so a
                // missing or failed URL still shows a header.
                Glide.with(getApplicationContext()).load(month_banner_url)
                        .crossFade()
                        .placeholder(R.drawable.top_banner)
                        .error(R.drawable.top_banner)
                        .dontAnimate()
                        .into(headerImage);

                // The stored reload and settings-updated flags are cleared once the user changes
                // month.
                if (AnalyticsApplication.isReloadNow(MainActivity.this)) {
                    AnalyticsApplication.setReloadNow(MainActivity.this, false);
                }

                if (AnalyticsApplication.isSettingsUpdated(MainActivity.this)) {
                    AnalyticsApplication.setSettingsUpdate(MainActivity.this, false);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });


        setupViewPager(viewPager);
        TabLayout tabLayout_en = (TabLayout) findViewById(R.id.tabs_en);
        TabLayout tabLayout_si = (TabLayout) findViewById(R.id.tabs_si);
        TabLayout tabLayout = null;
        // Sinhala uses its own tab strip, while English and Tamil share the English strip and
        // Tamil only swaps the typeface. Any other LANG_ID leaves tabLayout null.
        if (LANG_ID == 1) {
            tabLayout = tabLayout_si;
        } else if ((LANG_ID == 0) || (LANG_ID == 2)) {
            tabLayout = tabLayout_en;
        }

        assert tabLayout != null;
        // Tab titles come from the adapter's getPageTitle, so the adapter must be set before this
        // call.
        tabLayout.setupWithViewPager(viewPager);

        if (LANG_ID == 0) {
            //English language (default)
            assert tabLayout_en != null;
            tabLayout_en.setVisibility(View.VISIBLE);
            assert tabLayout_si != null;
            tabLayout_si.setVisibility(View.GONE);
        } else if (LANG_ID == 1) {
            //sinhala language
            assert tabLayout_en != null;
            tabLayout_en.setVisibility(View.GONE);
            assert tabLayout_si != null;
            tabLayout_si.setVisibility(View.VISIBLE);
            // The font is applied after setupWithViewPager because that call creates the tab views
            // that hold the text.
            Typeface FONT_SINHALA = Util.fontSinhala(MainActivity.this);
            changeTabsFont(tabLayout, FONT_SINHALA);
        } else if (LANG_ID == 2) {
            //tamil Language
            assert tabLayout_en != null;
            tabLayout_en.setVisibility(View.VISIBLE);
            assert tabLayout_si != null;
            tabLayout_si.setVisibility(View.GONE);
            Typeface FONT_TAMIL = Util.fontTamil(MainActivity.this);
            changeTabsFont(tabLayout, FONT_TAMIL);
        }

    }

    /**
     * Walks the TabLayout's first child, the strip holding one view group per tab, and sets the
     * typeface on each TextView directly inside every tab. Views nested deeper are not reached.
     */
    private void changeTabsFont(TabLayout tabLayout, Typeface FONT) {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(FONT);
                }
            }
        }
    }

    /**
     * Adds the twelve month fragments in calendar order with titles from monthAry, so monthAry
     * needs at least 12 entries. It then opens month_id; for example, MONTH_ID 4 opens the May
     * page.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFrag(new JanFragment(), monthAry[0]);
        adapter.addFrag(new FebFragment(), monthAry[1]);
        adapter.addFrag(new MarFragment(), monthAry[2]);
        adapter.addFrag(new AprFragment(), monthAry[3]);
        adapter.addFrag(new MayFragment(), monthAry[4]);
        adapter.addFrag(new JunFragment(), monthAry[5]);
        adapter.addFrag(new JulFragment(), monthAry[6]);
        adapter.addFrag(new AugFragment(), monthAry[7]);
        adapter.addFrag(new SepFragment(), monthAry[8]);
        adapter.addFrag(new OctFragment(), monthAry[9]);
        adapter.addFrag(new NovFragment(), monthAry[10]);
        adapter.addFrag(new DecFragment(), monthAry[11]);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(month_id);
    }

    /**
     * Pairs each page with a title. getCount and getPageTitle read the lists that addFrag fills,
     * while getItem creates a new fragment of the matching month each time the pager asks for one.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Positions 0 to 11 map to January through December; any other position returns null.
            switch (position) {
                case 0:
                    fragment = new JanFragment();
                    break;
                case 1:
                    fragment = new FebFragment();
                    break;
                case 2:
                    fragment = new MarFragment();
                    break;
                case 3:
                    fragment = new AprFragment();
                    break;
                case 4:
                    fragment = new MayFragment();
                    break;
                case 5:
                    fragment = new JunFragment();
                    break;
                case 6:
                    fragment = new JulFragment();
                    break;
                case 7:
                    fragment = new AugFragment();
                    break;
                case 8:
                    fragment = new SepFragment();
                    break;
                case 9:
                    fragment = new OctFragment();
                    break;
                case 10:
                    fragment = new NovFragment();
                    break;
                case 11:
                    fragment = new DecFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // This is 12 after the addFrag calls in setupViewPager.
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {

            // Both lists grow together so that each title's index matches its page.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Clears the flag before showing so that the next drag hides the button again.
     */
    private void showFloatingActionButton() {
        isFabHidden = false;
        eventFab.show();
    }

    private void hideFloatingActionButton() {
        isFabHidden = true;
        eventFab.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_messages) {
            startActivity(new Intent(getApplicationContext(), MessageListActivity.class));
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        } else if (id == R.id.action_about) {
            // Opens the about page in whatever app handles the web link, then logs an analytics
            // event.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.calendar-info.example"));
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            Util.eventAnalytics(mTracker, "View", "About Us");
            return true;
        } else if (id == R.id.action_feedback) {
            // Builds a plain-text mail with a fixed recipient, a subject that includes
            // AnalyticsApplication.YEAR and a body prefix.
            Intent mailer = new Intent(Intent.ACTION_SEND);
            mailer.setType("text/plain");
            mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@calendar-info.example"});
            mailer.putExtra(Intent.EXTRA_SUBJECT, "Ceylon Calendar | " + AnalyticsApplication.YEAR + " - Feedback");
            mailer.putExtra(Intent.EXTRA_TEXT, "via Ceylon Calendar App\n\n");

            //Send straight to Gmail when it is installed.
            try {
                // Scans the matching activities for one whose package ends in ".gm" or whose class
                // name contains "gmail", and the last match wins. If none matches, the intent
                // stays implicit and the system picks. If starting fails, a chooser is shown
                // instead.
                ResolveInfo best = null;
                List<ResolveInfo> matches = this.getPackageManager().queryIntentActivities(mailer, 0);
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                }
                if (best != null) {
                    mailer.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                }
                startActivity(mailer);
            } catch (Exception e) {
                Util.logException("Main Open Gmail", e.toString());
                startActivity(Intent.createChooser(mailer, "Select gmail and send your feedback..."));
            }

            // Logged on both the direct path and the chooser path.
            Util.eventAnalytics(mTracker, "View", "Feedback");
            return true;
        } else if (id == R.id.action_help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            Util.eventAnalytics(mTracker, "View", "Calendar help");
            return true;
        }

        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            // A fade replaces the default transition as this screen closes.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            Util.logException("MainBack", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart to the activityRun call in onResume.
        AnalyticsApplication.activityClose();
    }


}
