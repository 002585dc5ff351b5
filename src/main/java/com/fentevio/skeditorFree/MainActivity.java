/*
 * Hosts an OpenGL ES 2.0 editor for PNG character images and the dialogs that choose which PNG to
 * edit. onCreate sets up the interstitial ad, the GL surface with its skRenderer and the banner.
 * The first onResume checks storage permission and opens the pick list built by
 * showPickFileDialog, which also fills appPubDir and appPrvDir that later dialogs rely on. Picking
 * a row calls proceedWithEditor, which binds the toolbar buttons to renderer fields and starts the
 * renderer on that file. The New button leads through showImportDialog and a name dialog that
 * copies a template, the current file or a download into appPubDir and reopens the pick list.
 * Eight recent colors live in recentColors, are stored per file name in the default
 * SharedPreferences, are loaded when a file opens and are saved in onPause.
 */
package com.fentevio.skeditorFree;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Fields are public so the inner adapters and dialog callbacks below can read and change the
 * activity's dialogs, directories and colors directly.
 */
public class MainActivity extends Activity {
    // ads
    public InterstitialAd interstitialAd;

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Built in onCreate from the application context and disconnected in onDestroy.
     */
    public RefreshCacheFile rcf;
    /**
     * 8 * 1024 = 8192 bytes.
     */
    public final long MaxPngSize = 8 * 1024; //8k
    /**
     * Restores the eight recent-color slots for one file from the preference key
     * "prefRecentColors_" plus the file name, then makes slot 0 the renderer's selected color.
     */
    public void RecentColorsLoad(String fileName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String colorsTmp = settings.getString("prefRecentColors_" + fileName, "");

        // Ten extra commas and the -1 limit keep trailing empty fields, so the array always has at
        // least eight entries; an empty stored string gives eleven empty fields and every slot
        // becomes 0.
        String[] colorsArray = (colorsTmp + ",,,,,,,,,,").split(",", -1);

        for (int i = 0 ; i < 8 ; i ++) {
            //todo: refactor and use a 2 dimensional array to load ids
            int idToColor =
                i == 0 ? R.id.btnColor1 :
                i == 1 ? R.id.btnColor2 :
                i == 2 ? R.id.btnColor3 :
                i == 3 ? R.id.btnColor4 :
                i == 4 ? R.id.btnColor5 :
                i == 5 ? R.id.btnColor6 :
                i == 6 ? R.id.btnColor7 :
                i == 7 ? R.id.btnColor8 :
                -1 ;

            //update recentColors
            recentColors[i] = (colorsArray.length > i && ("" + colorsArray[i]).length() > 0 ) ? Integer.parseInt(colorsArray[i]) : 0;

            //update color button in gui
            findViewById(idToColor).setBackgroundColor(recentColors[i]);
        }
        //load color 1 as default color
        renderer.mUserSelectedColor = recentColors[0];
        updateColorButtons(0);
    }

    /**
     * Writes the eight slots as one comma-separated string under the same key RecentColorsLoad
     * reads, so each edited file keeps its own palette.
     */
    public  void RecentColorsSave(String fileName) {
        String s = "";
        for (int i = 0; i < 8; i++) {
            // Eight numbers, each followed by a comma; all-zero slots give "0,0,0,0,0,0,0,0,"
            // before trimming.
            s += recentColors[i] + ",";
        }
        // The string always holds eight numbers here, so the trailing comma is always cut.
        if (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
        }
        // onPause passes currentFileName, which is still empty before any file is opened, so that
        // case is stored under the bare prefix key.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("prefRecentColors_" + fileName, s).commit();
    }
    /**
     * Static entry point used by both ad listeners when an ad is closed, so a fresh interstitial
     * starts loading.
     */
    public static void reloadInterstitialAd(MainActivity act) {
        act.loadInterstitialAd();
    }
    /**
     * Each call sends a new request; the interstitial is created in onCreate, so this must not run
     * before that.
     */
    public final void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows a one-time hint dialog; the boolean preference prefKey starts as true and the dialog
     * appears only while it stays true.
     */
    public void ShowHelp(final String prefKey, final String title, final String msg) {
        // Posted to the UI thread so callers on other threads can request a hint.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CheckBox noMoreToShow = new CheckBox(MainActivity.this);
                noMoreToShow.setText(getResources().getString(R.string.helpDontShowIt));
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                if (settings.getBoolean(prefKey, true)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title).setMessage(msg)
                            .setView(noMoreToShow)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a ticked box on Ok stores false; leaving it unticked or
                                    // dismissing the dialog lets the hint show again on the next
                                    // call.
                                    if (noMoreToShow.isChecked()) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                        settings.edit().putBoolean(prefKey, false).commit();

                                    }
                                }
                            }).show();
                }
            }
        });
    }
    /**
     * Starts the mobile ads SDK with an empty completion listener, then attaches a listener to the
     * banner from the layout and requests one banner ad.
     */
    public void LoadAd() {
        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus status) {
                    }
                });
        // Needs the layout from setContentView, so this runs at the end of onCreate.
        bannerAd = findViewById(R.id.adView);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing an ad opened from the banner also restarts loading of the interstitial.
                MainActivity.reloadInterstitialAd(MainActivity.this);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError p1) {
            }

            @Override
            public void onAdLeftApplication() {

            }
        });

        final AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Only permissionRequestCode is handled here; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // An empty result array counts as refused, and a single denied entry makes the
                // whole request refused.
                boolean granted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) if (grantResults[i] != PackageManager.PERMISSION_GRANTED) granted = false;
                if (granted) {
                    //here all Permission granted successfully. We can now freely access protected folders.
                    showPickFileDialog();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.errNoPerms), Toast.LENGTH_LONG).show();
                    // Waits 1.5 seconds on this thread before closing the activity.
                    try { Thread.sleep(1500); } catch(Exception e) {}
                    finish();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Both end with "/" so file names are appended directly; they are filled in
     * showPickFileDialog, which must run before the import, rename, send and copy code uses them.
     */
    public String appPrvDir, appPubDir;

    /**
     * Runtime permission requests exist from API 23 on; onResume skips the request below that
     * level.
     */
    public static boolean isMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; //23
    }
    /**
     * Matched in onRequestPermissionsResult to recognise the storage request sent from onResume.
     */
    public final int permissionRequestCode = 123;

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and returns the 16-byte
     * digest as 32 uppercase hex digits, or an empty string if hashing throws.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            java.security.MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte -1 into 255, so it prints as "ff" rather
                // than a negative number; %02x keeps a leading zero, so 10 becomes "0a".
                String h = String.format(Locale.US, "%02x", messageDigest[i] & 0xFF);
                hexString.append(h);
            }
            return hexString.toString().toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Lowercases md5's uppercase output, giving a 32-digit lowercase hex string used to tag
     * outgoing mail subjects.
     */
    public String getAndroidIdMd5() {
        return md5(android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID)).toLowerCase();
    }

    /**
     * Shows a non-cancellable dialog after a failed export offering to mail the current file;
     * Cancel only closes it.
     */
    public void AskUserForExportAdvice() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        LinearLayout customTitle = new LinearLayout(this);
        customTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The custom title and content use the shared backgroundColor and panelColor so every
        // dialog here has the same look.
        customTitle.setBackgroundColor(backgroundColor); //paint the background

        TextView tv = new TextView(this);
        tv.setText(getResources().getString(R.string.dlgTitleExportFailed));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.WHITE);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = 30;
        tv.setPadding(pad, pad, pad, pad);
        customTitle.addView(tv);
        builder.setCustomTitle(customTitle);

        String body = "";

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad2 = 15;

        content.setPadding(pad2, pad2, pad2, pad2);
        content.setBackgroundColor( panelColor );

        TextView td1 = new TextView(this);
        td1.setText(getResources().getString(R.string.dlgTextExportFailed));

        content.addView(td1);

        final EditText td2 = new EditText(this);
        td2.setText( body );
        content.addView(td2);



        builder.setView(content);
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.titleSend), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                // The subject joins the file name and the hashed device id so that a sent file can
                // be matched to a device without a body.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentFileName + "_" + getAndroidIdMd5()); //make it small
                sendIntent.putExtra(Intent.EXTRA_TEXT, ""); //no body
                sendIntent.setType("vnd.android.cursor.item/email");
                // The attachment is the current file in the public folder, as a file URI.
                Uri uri = Uri.fromFile(new File(appPubDir + currentFileName));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.titleSend)));
            }
        });



        builder.create().show();
    }
    /**
     * Counter value used the first time, before anything is stored under prefRateThisCounter.
     */
    public final int defaultRateCounter = 10;
    /**
     * The rate dialog appears once the stored counter reaches this value.
     */
    public final int maxRateCounter = 20;

    /**
     * Each call raises a stored counter until it reaches maxRateCounter, then shows the rate
     * dialog on every call until the user picks Never.
     */
    public void AskUserToRateApp () {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        int counter = settings.getInt("prefRateThisCounter", defaultRateCounter);
        // -1 is written only by the Never button, so once chosen this branch ends all further
        // prompts.
        if (counter == -1) {
            //the user said never to the question: ask no more
        }
        else if (counter + 1 > maxRateCounter) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);

            LinearLayout customTitle = new LinearLayout(this);
            customTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            customTitle.setBackgroundColor(backgroundColor); //paint the background

            TextView tv = new TextView(this);
            tv.setText(getResources().getString(R.string.RateOurApp));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.WHITE);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = 30;
            tv.setPadding(pad, pad, pad, pad);
            customTitle.addView(tv);
            builder.setCustomTitle(customTitle);

            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad2 = 15;

            content.setPadding(pad2, pad2, pad2, pad2);
            content.setBackgroundColor( panelColor );

            TextView td1 = new TextView(this);
            td1.setText(getResources().getString(R.string.WillYouRateIt));

            content.addView(td1);

            final TextView td2 = new TextView(this);
            td2.setText( " " );
            content.addView(td2);

            builder.setView(content);
            // The negative slot is labelled Yes and the positive slot Never, so the button order
            // on screen follows the platform's slot layout rather than the labels.
            builder.setNegativeButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); //to avoid showing it everytime

                    //show rate dialog
                    handler.postDelayed(rateAppRunnable, 50);
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.NotNow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); //force to ask again
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.Never), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss(); //we'll never show ratepopup again

                    // Stores -1 synchronously with commit so the choice is kept even if the app is
                    // killed right after.
                    settings.edit().putInt("prefRateThisCounter", -1).commit(); //-1
                }
            });

            builder.create().show();
        }
        else {
            //force to ask again
            settings.edit().putInt("prefRateThisCounter", counter + 1).commit();
        }

    }
    /**
     * Opens the store details view for this package; NO_HISTORY keeps that view out of the back
     * stack once the user leaves it.
     */
    public Runnable rateAppRunnable = new Runnable() {
        public void run() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    };

    /**
     * Sets up ads, reads the hat preference, inflates the layout and builds the GL surface and
     * renderer; file selection waits for onResume.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //must call this before setContentView
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created and told to load first so an interstitial can be ready later; its close listener
        // starts the next load.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                MainActivity.reloadInterstitialAd(MainActivity.this);
            }
            @Override
            public void onAdLoaded() {

            }
        });
        loadInterstitialAd();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Uses the application context so the object does not hold the activity.
        rcf = new RefreshCacheFile(getApplicationContext());

        // Kept in a field and passed to renderer.Go when a file is opened.
        prefHatDefault = settings.getBoolean("prefHatDefault", false);

        setContentView(R.layout.main);
        // Display density used to size thumbnails and color-button borders; at density 2.0 a 32 dp
        // thumbnail becomes (int)(32 * 2.0 + 0.5) = 64 pixels.
        scale = getApplicationContext().getResources().getDisplayMetrics().density;

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the high 16 bits, so 0x20000 is version 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (!supportsEs2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Toast.makeText(MainActivity.this, R.string.errOpenGl, Toast.LENGTH_LONG).show();
                }
            });
            // The activity closes before the surface and renderer exist, so glSurfaceView stays
            // null; onPause and onResume check for that.
            finish();
            return;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Log.i("MainActivity", "creating surfaceview");
        glSurfaceView = findViewById(
                R.id.gl_surface_view);
        // Tell the surface view we want to create an OpenGL ES 2.0-compatible
        // context, and set an OpenGL ES 2.0-compatible renderer.
        Log.i("MainActivity", "setting egl");
        // Must be set before the renderer, since the EGL context version is fixed when the surface
        // starts its GL thread.
        glSurfaceView.setEGLContextClientVersion(2);
        // Asks for 8 bits each of red, green, blue and alpha, an 8-bit depth buffer and no stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 8, 0);

        Log.i("MainActivity", "creating renderer");

        renderer = new skRenderer(this, glSurfaceView);
        // skGLSurfaceView's own setRenderer takes the display density along with the renderer.
        glSurfaceView.setRenderer(renderer, displaymetrics.density);
        
        // Asks the surface to keep its EGL context while paused so GL resources need not be
        // rebuilt on resume.
        glSurfaceView.setPreserveEGLContextOnPause(true);
        
        // Frames are drawn only when a redraw is requested or the surface changes, not
        // continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    
        LoadAd();
    }

    /**
     * Used from the pick list's dismiss listener, so the rate prompt opens on the UI thread.
     */
    public void AskUserToRateAppOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                AskUserToRateApp();
            }
        });

    }

    /**
     * Builds and shows the list of PNGs in the public folder, newest first, with a New button that
     * opens the import dialog.
     */
    public void showPickFileDialog() {

        appPubDir = Environment.getExternalStorageDirectory().toString() + "/SkEditor/";
        // mkdir creates only the last folder; if it already exists the call just returns false.
        new File(appPubDir).mkdir();//create if not already

        // getDir creates the private folder if needed; the trailing "/" lets names be appended
        // directly.
        appPrvDir = getApplicationContext().getDir("user", Context.MODE_PRIVATE) + "/";
        // copy the bundled images to the private directory


        copyAssetToPrivateDir("steve.png");
        copyAssetToPrivateDir("alex.png");
        copyAssetToPrivateDir("blank.png");
        copyAssetToPrivateDir("search.png");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        File[] fileList = listSkEditorFiles();
        // listFiles returns null when the folder is missing or unreadable; that is treated like an
        // empty list.
        int nFiles = (null == fileList ? 0 : fileList.length);
        if (nFiles == 0) {
            fileList = new File[0];
        }

        LinearLayout customTitle = new LinearLayout(this);
        customTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customTitle.setBackgroundColor(backgroundColor); //paint the background


        LinearLayout modeLayout = new LinearLayout(MainActivity.this);
        modeLayout.setOrientation(LinearLayout.VERTICAL);
        modeLayout.setBackgroundColor(backgroundColor); //paint the background
        LinearLayout.LayoutParams modeLayoutLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        modeLayoutLayoutParams.weight = 1;
        modeLayout.setLayoutParams(modeLayoutLayoutParams);
        customTitle.addView(modeLayout);


        TextView tv2 = new TextView(MainActivity.this);
        tv2.setText(getResources().getString(R.string.SelectCharacter));
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv2.setTypeface(null, Typeface.BOLD);
        tv2.setTextColor(Color.WHITE);
        final int pad2 = 8;
        tv2.setPadding(25, pad2, 30, 1);
        modeLayout.addView(tv2);

        TextView tv3 = new TextView(MainActivity.this);
        tv3.setText(getResources().getString(R.string.orLongPressForOptions));
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tv3.setTextColor(Color.WHITE);
        tv3.setPadding(25, 1, 30, pad2);
        modeLayout.addView(tv3);

        //add a button for new
        Button bt = new Button(this);
        bt.setText(getResources().getString(R.string.New));
        bt.setTextColor(Color.WHITE);

        bt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showImportDialog();
            }
        });
        // With no files yet, the New button pulses between full and 40% opacity every 500 ms so
        // the first step is obvious.
        if (nFiles == 0) { //blink it
            final Animation blinkAnimation = new AlphaAnimation(1, 0.4f);
            blinkAnimation.setDuration(500);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            bt.startAnimation(blinkAnimation);
        }
        customTitle.addView(bt);

        builder.setCustomTitle(customTitle);


        // Newest first by modification time, which setLastModifiedToNow updates whenever a file is
        // opened or created.
        if (nFiles > 1) {
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                }
            });
        }

        String[] names = new String[0];
        if (nFiles > 0) {
            names = new String[nFiles];

            for (int i = 0; i < nFiles; i++) {
                names[i] = fileList[i].getName();
                // The ".png" test is case-insensitive, so "Steve.PNG" is listed as "Steve"; names
                // and files stay at the same index.
                if (names[i].toLowerCase().endsWith(".png")) names[i] = names[i].substring(0, names[i].length() - 4);
            }
        }


        pickFileAdapter = new pickFileFromListAdapter(names, fileList  );
        // No click listener is passed because each row handles its own clicks and long clicks.
        builder.setAdapter(pickFileAdapter, null);

        pickFileDialog = builder.create();
        pickFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AskUserToRateAppOnUiThread();
            }
        });

        pickFileDialog.show();
        // Set after show so the adapter's rows can dismiss this dialog when one is picked.
        pickFileAdapter.dialog = pickFileDialog;

    }
    /**
     * Lists regular files ending in ".png" in any case from the public folder; returns null if the
     * folder cannot be read.
     */
    public File[] listSkEditorFiles() {
        return new File(Environment.getExternalStorageDirectory().toString() + "/SkEditor").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".png"));
            }
        });
    }
    /**
     * Same PNG filter over the public Downloads folder; the import dialog offers these as sources.
     */
    public File[] listDownloadFiles() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".png"));
            }
        });
    }

    /**
     * Rows for the import dialog; each name starts with a letter and a colon, where the letter
     * picks the row color and an uppercase letter also places a section header above that row.
     */
    public class createNewFileFromAdapter extends BaseAdapter {
        public AlertDialog dialog;

        /**
         * Parallel to arrVal: the label at an index describes the file at the same index.
         */
        public String[] arrName;
        public File[] arrVal;

        public createNewFileFromAdapter(String[] name, File[] val) {

            arrName = name;
            arrVal = val;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(parent.getContext(), position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return arrName[position];
        }

        public int getCount() {
            return arrName.length;
        }

        public final LinearLayout createItemView(final Context ctx, final int position) {
            //load png dynamically
            String fileBitmapName = arrVal[position].getAbsolutePath();
            //read only UV area:
            Bitmap bm = null;
            // True when the first character equals its uppercase form, so "T:Steve template"
            // starts a section and "t:Alex template" does not.
            boolean isHeader = arrName[position].substring(0, 1).equals(arrName[position].substring(0, 1).toUpperCase());
            String key = arrName[position].substring(0, 1).toLowerCase();
            LinearLayout itemView = new LinearLayout(ctx);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Keys s, t, o and d each get their own shade, so rows of one section share a color;
            // any other key gets dark gray.
            itemView.setBackgroundColor(key.equals("s") ? Color.rgb(64, 80, 99) :
                            key.equals("t") ? Color.rgb(56, 70, 87) :
                                    key.equals("o") ? Color.rgb(52, 64, 80) :
                                            key.equals("d") ? Color.rgb(48, 60, 75) :
                                                    Color.DKGRAY
            );

            String title = "";
            if (isHeader) {
                // Header text by key: s current file, t templates, o online search, d downloads;
                // any other key gives an empty title and no header.
                title = (key.equals("s") ? getResources().getString(R.string.CurrentFile) :
                        key.equals("t") ? getResources().getString(R.string.Templates) :
                                key.equals("o") ? getResources().getString(R.string.OnlineSearch) :
                                        key.equals("d") ? getResources().getString(R.string.Downloads) :
                                                "");
            }

            // Any failure in opening, decoding, copying or cropping is caught and leaves bm null,
            // so the row simply shows no picture.
            try {
                FileInputStream fileInputStream = new FileInputStream(fileBitmapName);

                Bitmap fileBitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                fileBitmap = Bitmap.createBitmap(fileBitmap);
                if (fileBitmap != null) {
                    // Takes the 8 by 8 pixel block starting at (8, 8) and scales it to 32 dp
                    // without filtering so the pixels stay sharp.
                    bm = Bitmap.createBitmap(fileBitmap, 8, 8, 8, 8);
                    bm = Bitmap.createScaledBitmap(bm, (int) (32 * scale + 0.5f), (int) (32 * scale + 0.5f), false);
                }

            } catch (Exception e) {

            }

            ImageView img = new ImageView(ctx);
            img.setImageBitmap(bm);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.bottomMargin = 10;
            p1.topMargin = 10;
            p1.leftMargin = 50;
            p1.rightMargin = 30;
            img.setLayoutParams(p1);
            img.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The dialog field is set by showImportDialog right after show, before any row
                    // can be tapped.
                    dialog.dismiss();
                    onItemSelected(position);
                }
            });
            itemView.addView(img);


            final TextView itemText = new TextView(ctx);
            // Drops the two-character prefix, so "D:skin" is shown as "skin".
            itemText.setText(arrName[position].substring(2));
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            itemText.setTextColor(Color.WHITE);
            itemText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p2.leftMargin = 0;
            p2.gravity = Gravity.CENTER_VERTICAL;
            itemText.setLayoutParams(p2);
            itemText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    onItemSelected(position);
                }
            });
            itemView.addView(itemText);

            if (title.length() > 0) {
                LinearLayout hdrLayout = new LinearLayout(ctx); //placed in a layout to avoid being highlighted on pressed
                hdrLayout.setOrientation(LinearLayout.VERTICAL);
                hdrLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                hdrLayout.setBackgroundColor(key.equals("s") ? Color.rgb(64, 80, 99) :
                                key.equals("t") ? Color.rgb(56, 70, 87) :
                                        key.equals("o") ? Color.rgb(52, 64, 80) :
                                                key.equals("d") ? Color.rgb(48, 60, 75) :
                                                        Color.DKGRAY
                );

                TextView hdrText = new TextView(ctx);
                hdrText.setText(title);
                hdrText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                hdrText.setTypeface(null, Typeface.BOLD);
                hdrText.setTextColor(Color.WHITE);
                hdrText.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams hdrParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                hdrParams.leftMargin = 18;
                hdrParams.topMargin = 18;
                hdrParams.bottomMargin = 10;
                hdrParams.gravity = Gravity.CENTER_VERTICAL;
                hdrText.setLayoutParams(hdrParams);
                hdrLayout.addView(hdrText);
                hdrLayout.addView(itemView);

                // The header wrapper is returned in place of the row, so that list entry shows the
                // title above the row.
                itemView = hdrLayout; //prepare to return
            }


            return itemView;
        }

        /**
         * The "O:" row opens the online search instead of a naming step; every other row is copied
         * through the name dialog in mode 1.
         */
        public void onItemSelected(int position) {
            if (arrName[position].startsWith("O:")) {
                showOnlineSearchDialog();
                return;
            }
            showCharacterNameDialog(arrVal[position], 1, position);
        }
    }
    /**
     * Downloads an image, re-encodes it as PNG and writes it to fileName; returns an empty string
     * on success or the exception's message on failure.
     */
    public String downloadImage(String address, String fileName) {
        HttpURLConnection connection = null;
        try {
            // Lifting thread-policy checks lets the network and disk calls below run on whatever
            // thread calls this, including the UI thread.
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            // If the response is not a decodable image this is null and the compress call below
            // throws, which ends up in the catch.
            Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value 100 has no effect on the output.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();

            FileOutputStream os = new FileOutputStream( fileName );
            try {
                os.write(bytes);
            } finally {
                os.close();
            }

            return "";
        } catch (Exception e) {

            return e.getMessage();
        } finally {
            // Also closes the input stream.
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Copies src to dst in 1 KB blocks, replacing any existing dst; IO errors reach the caller,
     * which then leaves the dialogs as they are.
     */
    public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = inStream.read(buf)) > 0) {
            outStream.write(buf, 0, len);
        }
        inStream.close();
        outStream.close();
    }

    /**
     * Touches a file so it sorts first in the pick list: growing it by one byte and cutting it
     * back leaves the contents unchanged but updates the modification time. Errors are ignored.
     */
    public void setLastModifiedToNow(File f) {
        try {
            RandomAccessFile file = new RandomAccessFile(f, "rw");
            long pos = file.length();
            // increase file size
            file.setLength(pos + 1);
            // adjust to original size
            file.setLength(pos);
            file.close();
        } catch (Exception e) {

        }
    }
    /**
     * Asks for a name for a new character based on sourceFile, then copies or moves it there and
     * reopens the pick list; mode 2 moves, mode 0 sends the result by mail, and mode 1 or higher
     * opens the refreshed list.
     */
    public void showCharacterNameDialog(final File sourceFile, final int mode, final int position) {
        String name = sourceFile.getName();
        // The suggestion is the source file name without ".png", so "steve.png" suggests "steve".
        if (name.toLowerCase().endsWith(".png")) name = name.substring(0, name.length() - 4);

        final String m = getResources().getString(R.string.ThisCharWillBeNamed);

        final String suggestedName = name;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lifting thread-policy checks on the UI thread lets the callbacks below copy and
                // rename files without policy violations.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                final Fragment_Name dlg = Fragment_Name.newInstance(m, suggestedName, sourceFile.getAbsolutePath().equals("s") ? MainActivity.this.currentFileName :  sourceFile.getAbsolutePath());
                dlg.targetActivity = MainActivity.this;
                dlg.okCallback = new Fragment_Name.Callback() {
                    @Override
                    public void onClick(final String val) {
                        // The value from the name dialog is used as the target path.
                        File targetFile = new File(val);

                        if (mode == 2) {
                            //overwrite now!
                            sourceFile.renameTo(targetFile);
                        } else {
                            try {
                                MainActivity.this.copy(sourceFile, targetFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return; // nothing to touch or list: the import list stays
                            }
                        }
                        // The pick list shown under the import list gives way to the new one.
                        pickFileDialog.dismiss();
                        // Touching the new file makes it the first row of the reopened pick list.
                        if (mode >= 1) {
                            MainActivity.this.setLastModifiedToNow(targetFile);
                            MainActivity.this.showPickFileDialog();
                        } else {
                            //share dialog
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, val + "_" + getAndroidIdMd5());
                            sendIntent.putExtra(Intent.EXTRA_TEXT, ""); //no body
                            sendIntent.setType("vnd.android.cursor.item/email");
                            // Unlike the export dialog, this attachment is built by parsing a path
                            // string rather than from a File.
                            Uri uri = Uri.parse(appPubDir + val);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.titleSend)));
                            MainActivity.this.showPickFileDialog();
                        }
                        // Closes the import list as well, so only the refreshed pick list stays on
                        // screen.
                        createNewFileDialog.dismiss();
                        
                    }
                };
                dlg.cancelCallback = new Fragment_Name.Callback() {
                    @Override
                    public void onClick(final String s) {
                        // Nothing is copied or opened: the pick list stays on screen.
                    }
                };
                dlg.show(MainActivity.this.getFragmentManager(), "dlg");
                
            }});

    }
    /**
     * Shows the name-entry dialog used for online search, with the search prompt and an empty
     * starting value, on the UI thread.
     */
    public void showOnlineSearchDialog() {
        final String m = getResources().getString(R.string.EnterOnlineCharToFind);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SkEditNameDlg dlg = SkEditNameDlg.newInstance(m, true, "");
                dlg.targetActivity = MainActivity.this;

                dlg.show(MainActivity.this.getFragmentManager(), "dlg");
            }
        });


    }
    /**
     * Copies one bundled asset into appPrvDir once; an existing file there is never replaced, so
     * later calls cost only an exists check.
     */
    public void copyAssetToPrivateDir(String file) {
        try {
            File outFile = new File(appPrvDir, file);
            // appPrvDir must already be set, which showPickFileDialog does just before calling
            // this.
            if (outFile.exists()) return; //already copied

            AssetManager assetManager = getAssets();
            InputStream in = assetManager.open(file);
            OutputStream out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            in.close();
            out.flush();
            out.close();
        } catch (final IOException e) {
            final String msg = "Error copying asset file " + file;
            Log.e("MainActivity", "Err: " + msg);
            // The failure is reported in a dialog on the UI thread, but only while the activity is
            // still alive, since showing a fragment on a destroyed activity fails.
            runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Fragment_Name dlg = new Fragment_Name().make(msg, "", "");
                            dlg.targetActivity = MainActivity.this;
                            if (!isDestroyed()) {
                                dlg.show(MainActivity.this.getFragmentManager(), "dlg");
                            }
                        }
                    }
            );
        }
    }
    /**
     * Rows for the pick list; names and files are kept in ArrayLists so delete and rename can
     * change single rows in place.
     */
    public class pickFileFromListAdapter extends BaseAdapter {
        public AlertDialog dialog;
        public ArrayList<String> arrName;
        public ArrayList<File> arrVal;

        /**
         * Copies the arrays into lists, so later removals do not touch the caller's arrays; both
         * lists must keep the same length and order.
         */
        public pickFileFromListAdapter(String[] name, File[] val) {
            arrName = new ArrayList<String>(Arrays.asList(name));
            arrVal = new ArrayList<File>(Arrays.asList(val));
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(parent.getContext(), position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return arrName.get(position);
        }

        public int getCount() {
            if (arrName == null) return 0;
            return arrName.size();
        }

        /**
         * Builds one pick-list row; a tap opens the file in the editor and a long press offers
         * Delete and Rename. The picture and the text forward their taps to the row so the whole
         * row acts the same.
         */
        public final LinearLayout createItemView(final Context ctx, final int position) {
            //load png dynamically
            String fileBitmapName = arrVal.get(position).getAbsolutePath();


            Bitmap bm = null;

            final LinearLayout itemView = new LinearLayout(ctx);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setBackgroundColor(panelColor);

            ImageView img = new ImageView(ctx);

            // The row, not the dialog, handles selection; the adapter was registered with a null
            // click listener.
            itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    onItemSelected(position);
                }
            });

            itemView.setHapticFeedbackEnabled(true);

            // long press shows the delete / rename options
            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                LinearLayout customTitle = new LinearLayout(MainActivity.this);
                customTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                customTitle.setBackgroundColor(backgroundColor); //paint the background


                TextView tv = new TextView(MainActivity.this);
                tv.setText(arrName.get(position));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextColor(Color.WHITE);
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int pad = 30;
                tv.setPadding(pad, pad, pad, pad);
                customTitle.addView(tv);
                builder.setCustomTitle(customTitle);

                LinearLayout content = new LinearLayout(MainActivity.this);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int pad2 = 15;
                content.setPadding(pad2, pad2, pad2, pad2);
                content.setBackgroundColor( panelColor );

                // An EditText one pixel high serves as a light divider line above the option rows.
                View line = new EditText(MainActivity.this);
                line.setBackgroundColor(lightColor);
                line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                content.addView(line);

                builder.setView(content);
                final AlertDialog options = builder.create();
                String items[] = new String[] {
                        getResources().getString(R.string.Delete),
						getResources().getString(R.string.Rename),
                };
                // Each option is a plain text row added under the divider; ind records which
                // option was tapped.
                for(int i=0;i<items.length;i++) {
                    final int ind = i;

                    TextView td1 = new TextView(MainActivity.this);
                    td1.setText(items[i]);
                    td1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    td1.setTextColor(Color.WHITE);
                    td1.setOnClickListener(new OnClickListener() {
                       
                        public void onClick(View v) {
                            // Closes the options dialog before the confirm or rename dialog opens; the pick list stays.
                            options.dismiss();
                            
                                    switch (ind) {
                                        case 0:
                                            //Delete now:
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(R.string.Delete)
                                                    .setMessage(getResources().getString(R.string.DeleteConfirmation))
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            //delete
                                                            arrVal.get(position).delete();
                                                            //remove from ui
                                                            arrName.remove(position);
                                                            arrVal.remove(position);

                                                            // getView always builds a fresh row, so after this
                                                            // refresh every row captures its new index; reusing
                                                            // convertView would leave stale indices in the click
                                                            // handlers.
                                                            pickFileFromListAdapter.this.notifyDataSetChanged();

                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }).show();
                                            break;
                                        case 1:
                                            //build with textedit
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

                                            LinearLayout content = new LinearLayout(MainActivity.this);
                                            content.setOrientation(LinearLayout.VERTICAL);
                                            content.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                            content.setPadding(15, 15, 15, 15);
                                            content.setBackgroundColor(panelColor);

                                            final TextView td1 = new TextView(MainActivity.this);
                                            td1.setText(getResources().getString(R.string.EnterPngCharName));

                                            final EditText input = new EditText(MainActivity.this);
                                            String fullFilename = arrName.get(position);
                                            // Adding ".png" first lets the cut below work on both
                                            // forms: "skin" becomes "skin.png" and is then cut
                                            // back to "skin".
                                            if (!fullFilename.toLowerCase().endsWith(".png")) {
                                                fullFilename += ".png";
                                            }
                                            final String originalPath = arrVal.get(position).getAbsolutePath();
                                            fullFilename = fullFilename.substring(0, fullFilename.toLowerCase().lastIndexOf(".png"));
                                            input.setText(fullFilename);

                                            content.addView(td1);
                                            content.addView(input);

                                            dialog.setView(content);
                                            dialog.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // A missing extension is added, so "Bob" becomes
                                                    // "Bob.png"; "Bob.PNG" passes the case-insensitive
                                                    // test unchanged and is listed as "Bob".
                                                    String dstFileName = input.getText().toString();
                                                    if (!dstFileName.toLowerCase().endsWith(".png")) {
                                                        dstFileName += ".png";
                                                    }

                                                    // rename the file if the name changed
                                                    if (!originalPath.equals(appPubDir + dstFileName)) {
                                                        new File(originalPath).renameTo(new File(appPubDir + dstFileName));
                                                        arrName.set(position, dstFileName.substring(0, dstFileName.length() - 4));
                                                        arrVal.set(position, new File(appPubDir + dstFileName));
                                                        // pickFileAdapter is this same adapter when the list
                                                        // came from showPickFileDialog, so the renamed row
                                                        // is redrawn.
                                                        pickFileAdapter.notifyDataSetChanged();
                                                    }

                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.create().show();
                                            break;
                                    }
                        }
                    });
                   
                    content.addView(td1);

                }
                options.show();
                // Returning true marks the long press as handled so no ordinary click follows it.
                return true;} //bool handled!
            });
            

            try {
                FileInputStream fileInputStream = new FileInputStream(fileBitmapName);


                Bitmap fileBitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                fileBitmap = Bitmap.createBitmap(fileBitmap);
                if (fileBitmap != null) {
                    bm = Bitmap.createBitmap(fileBitmap, 8, 8, 8, 8);
                    // At density 1.5 this gives (int)(32 * 1.5 + 0.5) = 48 pixels square.
                    int newSize = (int) (32 * scale + 0.5f);
                    bm = Bitmap.createScaledBitmap(bm, newSize, newSize, false);

                }

            } catch (Exception e) {

            }
            img.setImageBitmap(bm);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.bottomMargin = 10;
            p1.topMargin = 10;
            p1.leftMargin = 30;
            p1.rightMargin = 30;
            img.setLayoutParams(p1);
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    // Forwarding to the row keeps one click handler per row whichever child is
                    // tapped.
                    itemView.performClick();
                }});
            img.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v1) {
                    return itemView.performLongClick();
                }});
            itemView.addView(img);


            final TextView itemText = new TextView(ctx);
            itemText.setText(arrName.get(position));
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            itemText.setTextColor(Color.WHITE);
            itemText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p2.leftMargin = 0;
            p2.gravity = Gravity.CENTER_VERTICAL;
            itemText.setLayoutParams(p2);
            itemText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    itemView.performClick();
                }});
            itemText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return itemView.performLongClick();
                }});
            
            itemView.addView(itemText);

            return itemView;

        }

        /**
         * Opens the chosen file in the editor: touches it so it sorts first next time, passes its
         * bare name (not its path) to proceedWithEditor, then closes the list.
         */
        public void onItemSelected(final int position) {
            //first set itself as last modied
            MainActivity.this.setLastModifiedToNow(arrVal.get(position));

            runOnUiThread(new Runnable() {
                public void run() {

                    MainActivity.this.proceedWithEditor(arrVal.get(position).getName());
                }});

            // Closing the list also fires its dismiss listener, which advances the rate counter.
            dialog.dismiss();
        }
    }
    /**
     * Builds the import list: an optional copy of the current file, three templates, an
     * online-search row and every PNG in Downloads, newest first.
     */
    public void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        LinearLayout customTitle = new LinearLayout(this);
        customTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customTitle.setBackgroundColor(backgroundColor); //paint the background


        TextView tv2 = new TextView(this);
        tv2.setText(getResources().getString(R.string.ImportNewCharFrom));
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv2.setTypeface(null, Typeface.BOLD);
        tv2.setTextColor(Color.WHITE);
        tv2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = 30;
        tv2.setPadding(pad, pad, pad, pad);
        customTitle.addView(tv2);
        builder.setCustomTitle(customTitle);

        File[] lst = listDownloadFiles();
        int lstLen = (null == lst ? 0 : lst.length);
        if (lstLen > 1) {
            Arrays.sort(lst, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.compare(rhs.lastModified(), lhs.lastModified());
                }
            });
        }

        //check if current file exists. If yes, add to import dialog
        boolean currentFileExists = currentFileName.length() > 0 && new File(appPubDir + currentFileName).exists();
        // lstLen was taken before this, so a null listing counts as zero downloads and the loop
        // below never reads the empty array.
        if (null == lst) lst = new File[0];

        // Four fixed rows plus the downloads plus the optional copy row; with a current file and
        // two downloads this is 4 + 2 + 1 = 7.
        String[] s = new String[4 + lstLen + (currentFileExists ? 1 : 0)];
        File[] f = new File[s.length];
        int ind = 0;
        if (currentFileExists) {
            // Uppercase "S:" makes this row start the current-file section with its header.
            s[ind] = "S:" + getResources().getString(R.string.CopyOf) + " \"" + currentFileName  + "\"";
            f[ind] = new File(appPubDir + currentFileName);
            ind++;
        }
        // Only the first template uses uppercase "T:", so a single Templates header sits above the
        // three template rows.
        s[ind] = "T:Steve " + getResources().getString(R.string.template);
        f[ind] = new File(appPrvDir + "steve.png");
        ind++;
        s[ind] = "t:Alex " + getResources().getString(R.string.template);
        f[ind] = new File(appPrvDir + "alex.png");
        ind++;
        s[ind] = "t:blank " + getResources().getString(R.string.template);
        f[ind] = new File(appPrvDir + "blank.png");
        ind++;
        s[ind] = "O:" + getResources().getString(R.string.PressToSearch);
        f[ind] = new File(appPrvDir + "search.png");
        ind++;
        for (int i = 0 ; i < lstLen ; i ++  ) {
            // Only the first download gets "D:", so one Downloads header is drawn; the label check
            // lowercases only for the test, so "D:skin.PNG" becomes "D:skin".
            s[ind] = (i == 0 ? "D:" : "d:") + lst[i].getName();
            if (s[ind].toLowerCase().endsWith(".png")) s[ind] = s[ind].substring(0, s[ind].length() - 4);
            f[ind] = lst[i];
            ind++;
        }


        createNewFileFromAdapter adapter = new createNewFileFromAdapter(s, f);
        builder.setAdapter(adapter, null);
        createNewFileDialog = builder.create();
        createNewFileDialog.show();

        // Set after show so the rows can dismiss the import dialog once one is tapped.
        adapter.dialog = createNewFileDialog;
    }
    /**
     * Makes the permission check and first pick list happen only on the first onResume, not after
     * every return to the app.
     */
    public boolean initialized = false;
    @Override
    public void onPause() {
        // Saves the current image through the renderer before the GL surface pauses below.
        renderer.btnSave();

        // Stores the palette under the current file so reopening that file restores it.
        RecentColorsSave(currentFileName);

        if (bannerAd != null) bannerAd.pause();

        super.onPause();

        if (null != glSurfaceView) {
            glSurfaceView.onPause();
        }
    }
    @Override
    public void onResume() {
        // The GL surface must be resumed together with the activity for drawing to continue.
        super.onResume();

        if (null != glSurfaceView) {
            glSurfaceView.onResume();
        }

        if (initialized == false) {
            initialized = true;
            if (!isMarshmallowOrHigher()) {
                showPickFileDialog();
            } else { // check perms
                // With permission already granted the list opens at once; otherwise the answer
                // comes in onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                    showPickFileDialog();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                }
            }
        }

    
        if (bannerAd != null) bannerAd.resume();
    }
    @Override
    public void onDestroy() {
        if (bannerAd != null) bannerAd.destroy();
        rcf.Disconnect();
        super.onDestroy();
    }


    /**
     * Display density, set in onCreate.
     */
    public float scale;
    /**
     * Bare name of the opened file in the public folder, including ".png"; empty until a file is
     * picked, and used as the palette key suffix and in the import and send dialogs.
     */
    public String currentFileName = "";

    public int backgroundColor = Color.rgb(85, 85, 85);
    public int panelColor = Color.rgb(102, 102, 102);
    public int lightColor = Color.rgb(238, 238, 238);
	/**
	 * Slot 0 is the most recent color; 0 marks an empty slot, since its alpha is 0 and
	 * selectRecentColor ignores it.
	 */
	public int[] recentColors = {0,0,0,0,0,0,0,0};
	
	public AlertDialog createNewFileDialog;
	public AlertDialog pickFileDialog;
	public AlertDialog nameDialog;
	public AlertDialog searchDialog;
	public pickFileFromListAdapter pickFileAdapter;
	
    /**
     * Makes a color current: a color already in the slots keeps its position and that slot is
     * highlighted; a new color is pushed into slot 0 and the oldest in slot 7 is dropped.
     */
    public  void selectThisColor(int color) {
        // Picking the color that is already current changes nothing, not even the highlight.
        if (renderer.mUserSelectedColor == color) return;
        renderer.mUserSelectedColor = color;

        int colorIndex = -1;

        //check if exists in last colors. if yes, shift array, put it in front, and update toolbar
        for (int i = 0 ; i < recentColors.length ; i++) {
            if (recentColors[i] == color) {
                colorIndex = i;
                break;
            }
        }
        if (colorIndex == -1) {
            //it's new button, or a deleted one (maybe older existing)
            recentColors[7] = recentColors[6];
            recentColors[6] = recentColors[5];
            recentColors[5] = recentColors[4];

            recentColors[4] = recentColors[3];
            recentColors[3] = recentColors[2];
            recentColors[2] = recentColors[1];

            recentColors[1] = recentColors[0];
            recentColors[0] = color;
        }
        updateColorButtons(colorIndex != -1 ? colorIndex : 0);
    }
    /**
     * Tints the active tool's button with highlightColor and the rest with normalTint; the palette
     * button also lights up while paint or fill is active.
     */
    public void updateToolbarHighlight(int skToolId) {
        findViewById(R.id.btnRotate).getBackground().setColorFilter(skToolId == R.id.btnRotate ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnHide).getBackground().setColorFilter(skToolId == R.id.btnHide ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnPaint).getBackground().setColorFilter(skToolId == R.id.btnPaint ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnFill).getBackground().setColorFilter(skToolId == R.id.btnFill ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnSample).getBackground().setColorFilter(skToolId == R.id.btnSample ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnPalette).getBackground().setColorFilter(skToolId == R.id.btnPalette || skToolId == R.id.btnPaint || skToolId == R.id.btnFill ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);
    }
    /**
     * Redraws all eight color buttons as rounded drawables; the button at index gets a border in
     * its own color, and -1 borders none and highlights the erase button instead.
     */
    public void updateColorButtons(int index) {
        //highlight the erase button only when no color is selected
        findViewById(R.id.btnErase).getBackground().setColorFilter(index == -1 ? highlightColor :  normalTint, PorterDuff.Mode.SRC_ATOP);

        for (int i = 0 ; i < 8 ; i ++) {
            //refactor and use a 2 dimensional array to load ids
            int idToColor =
                i == 0 ? R.id.btnColor1 :
                i == 1 ? R.id.btnColor2 :
                i == 2 ? R.id.btnColor3 :
                i == 3 ? R.id.btnColor4 :
                i == 4 ? R.id.btnColor5 :
                i == 5 ? R.id.btnColor6 :
                i == 6 ? R.id.btnColor7 :
                i == 7 ? R.id.btnColor8 :
                -1;

            int c = recentColors[i];


            Button b = findViewById(idToColor);
            GradientDrawable bg = new GradientDrawable();

            bg.setColor(c);
            // At density 1.5 the corner radius is (int)(4 * 1.5 + 0.5) = 6 pixels and the border
            // below is (int)(3 * 1.5 + 0.5) = 5 pixels.
            bg.setCornerRadius((int) (4 * scale + 0.5f));
            // the selected button gets a border in its own color
            bg.setStroke((int) (3 * scale + 0.5f), i == index ? c : 0);
            b.setBackground( bg );
        }
    }
    /**
     * Opens a file in the editor: binds every toolbar button to the renderer, restores this file's
     * palette, installs the renderer's color callback on the GL thread and finally calls
     * renderer.Go. Called again for each new file, it replaces the earlier listeners.
     */
    public void proceedWithEditor(String fullFileName) {
        //update properties
        currentFileName = fullFileName;

        findViewById(R.id.btnRotate).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnRotate);
                // Each tool button sets its own mSkMode value: rotate 0, hide 3, paint 1, fill 4,
                // sample 2.
                renderer.mSkMode = 0;
            }
        });
        findViewById(R.id.btnHide).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnHide);
                renderer.mSkMode = 3;
            }
        });
        findViewById(R.id.btnPaint).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnPaint);
                renderer.mSkMode = 1;
            }
        });
        findViewById(R.id.btnFill).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnFill);
                renderer.mSkMode = 4;
            }
        });
        findViewById(R.id.btnSample).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnSample);
                renderer.mSkMode = 2;}
        });
        findViewById(R.id.btnPalette).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                updateToolbarHighlight(R.id.btnPalette);
                // Mode becomes 0 when no color is selected and 3 otherwise; the chosen color then
                // goes through selectThisColor and so into the recent slots.
                renderer.mSkMode = renderer.mUserSelectedColor == 0 ? 0 : 3;
                new skColorChooser(MainActivity.this, new skColorChooser.OnColorChangedListener() {
                    public void colorChanged(String key, int color) {
                        selectThisColor(color);
                    }
                }, "", renderer.mUserSelectedColor).show();
            }
        });
        findViewById(R.id.btnUndo).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                renderer.mSkMode = 0;

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A quick flash: opacity goes from 1 to 0.2 in 80 ms and back once, about
                        // 160 ms in total.
                        final Animation animFlash = new AlphaAnimation(1, 0.2f);
                        animFlash.setDuration(80);
                        animFlash.setInterpolator(new LinearInterpolator());
                        animFlash.setRepeatCount(1);
                        animFlash.setRepeatMode(Animation.REVERSE);


                        findViewById(R.id.btnUndo).startAnimation(animFlash);
                    }
                });

                // Renderer actions are queued onto the GL thread, since they touch GL state that
                // belongs to that thread.
                glSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        renderer.btnUndo();
                    }
                });
            }
        });
        findViewById(R.id.btnNew).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                renderer.mSkMode = 0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        final Animation animFlash = new AlphaAnimation(1, 0.2f);
                        animFlash.setDuration(80);
                        animFlash.setInterpolator(new LinearInterpolator());
                        animFlash.setRepeatCount(1);
                        animFlash.setRepeatMode(Animation.REVERSE);


                        findViewById(R.id.btnNew).startAnimation(animFlash);

                        // Closes the pick list too, in case it is still on screen.
                        pickFileDialog.dismiss();
                    }
                });

                glSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        renderer.btnNew();
                    }
                });
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                renderer.mSkMode = 0;

                runOnUiThread(new Runnable() {
                    public void run() {
                        final Animation animFlash = new AlphaAnimation(1, 0.2f);
                        animFlash.setDuration(80);
                        animFlash.setInterpolator(new LinearInterpolator());
                        animFlash.setRepeatCount(1);
                        animFlash.setRepeatMode(Animation.REVERSE);


                        findViewById(R.id.btnSave).startAnimation(animFlash);

                        pickFileDialog.dismiss();
                    }
                });

                glSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        renderer.btnSave();
                    }
                });
            }
        });

        //by default color is transparent
        findViewById(R.id.btnColor8).setBackgroundColor(0);
        findViewById(R.id.btnColor7).setBackgroundColor(0);
        findViewById(R.id.btnColor6).setBackgroundColor(0);
        findViewById(R.id.btnColor5).setBackgroundColor(0);
        findViewById(R.id.btnColor4).setBackgroundColor(0);
        findViewById(R.id.btnColor3).setBackgroundColor(0);
        findViewById(R.id.btnColor2).setBackgroundColor(0);
        findViewById(R.id.btnColor1).setBackgroundColor(0);



        findViewById(R.id.btnErase).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Erasing uses color 0 with mode 3, and -1 marks no recent slot as selected while
                // highlighting the erase button.
                renderer.mUserSelectedColor = 0;
                renderer.mSkMode = 3;

                updateColorButtons(-1);
            }
        });

        findViewById(R.id.btnColor1).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(0);
            }
        });
        findViewById(R.id.btnColor2).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(1);
            }
        });
        findViewById(R.id.btnColor3).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(2);
            }
        });
        findViewById(R.id.btnColor4).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(3);
            }
        });
        findViewById(R.id.btnColor5).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(4);
            }
        });
        findViewById(R.id.btnColor6).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(5);
            }
        });
        findViewById(R.id.btnColor7).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(6);
            }
        });
        findViewById(R.id.btnColor8).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                selectRecentColor(7);
            }
        });

        //init GUI:
        findViewById(R.id.btnErase).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        // A file starts in the rotate tool, with undo, new and save always shown lit.
        findViewById(R.id.btnRotate).getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnHide).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnPaint).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnFill).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnSample).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnPalette).getBackground().setColorFilter(normalTint, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnUndo).getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnNew).getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.btnSave).getBackground().setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);


        // Loads after the color buttons were cleared above, so a file with no stored palette shows
        // eight empty slots.
        RecentColorsLoad(currentFileName);
        updateToolbarHighlight(R.id.btnRotate);

        //after loaded recent color correctly, attach toolbars listener
        glSurfaceView.queueEvent(new Runnable() {
            public void run() {
                renderer.paletteSelectorCallback = new skRenderer.EditedCallback() {
                    @Override
                    public void OnColorEdited(final int col) {
                        if (renderer.mUserSelectedColor == col) {
                            //do nothing
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    selectThisColor(col);
                                }
                            });
                        }
                    }
                };
            }
        });

        // The moving hint is offered only once per activity instance, and ShowHelp also checks its
        // own preference.
        if (!alreadyShowMoveHelp) {
            alreadyShowMoveHelp = true;
            ShowHelp("prefShowMoveHelp", getResources().getString(R.string.helpTitleMoving), getResources().getString(R.string.helpTextMoving));
        }

        // Cuts the four-character extension, so "Bob.png" shows as "Bob".
        getActionBar().setSubtitle(currentFileName.substring(0, currentFileName.length() - 4));
		
        renderer.Go( currentFileName, prefHatDefault );
    }
	/**
	 * Read from the "prefHatDefault" preference in onCreate and passed to the renderer with each
	 * opened file.
	 */
	public boolean prefHatDefault = false;
    public boolean alreadyShowMoveHelp = false;
    public boolean alreadyShowHideHelp = false;
    public int highlightColor = Color.WHITE;
    public int normalTint = Color.GRAY;

    /**
     * Selects a stored slot only when its color is fully opaque, so empty slots (0, alpha 0)
     * ignore taps; the drawing mode is left as it is.
     */
    public void selectRecentColor(int colorIndex) {
        // transparent slots cannot be selected
        if (Color.alpha( recentColors[colorIndex] )   == 255) {
            renderer.mUserSelectedColor = recentColors[colorIndex];
            updateColorButtons(colorIndex);
        }


    }
    /**
     * Passed with the settings request so the result can be recognised.
     */
    public int REQUEST_CODE_SETTINGS = 5;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.mnuSettings:
                // Opens the Settings activity and waits for its result under
                // REQUEST_CODE_SETTINGS.
                startActivityForResult(new Intent(this, Settings.class), REQUEST_CODE_SETTINGS);
                return true;
			
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public skGLSurfaceView glSurfaceView;
    
    public skRenderer renderer;

    public AdView bannerAd;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it, such
     * as rateAppRunnable, run on the UI thread.
     */
    public Handler handler = new Handler();

}
