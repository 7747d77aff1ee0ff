package com.mivorio.dev331365.app406915;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, not one of the tests: {@code mvn -q test -Dtest=StartApp -Dscreen=NAME} starts the
 * launcher entry NAME under Robolectric, saves a picture of it to target/NAME.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Radio77560");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch.setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)) {
            screens.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        if (!screens.contains(screen)) throw new IllegalArgumentException("No screen " + screen + "; the screens: " + screens);
        Class<? extends Activity> type = Class.forName(StartApp.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);

        AndroidHost.startStation();
        AndroidHost host = new AndroidHost();
        if (ListActivity.class.isAssignableFrom(type)) {
            // The player screens bind the services that play and cache their tracks.
            for (String service : new String[] {"AudioCacheService", "AudioService"}) {
                host.bindable(Class.forName(StartApp.class.getPackage().getName() + "." + service).asSubclass(Service.class), "com.mivorio.dev331365.app406915.AudioCache.action.START");
            }
        }
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.settle();

        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen + ": picture in " + png.getAbsolutePath() + "; it shows:");
        print(decor);
    }

    // A WebView draws nothing here, so the text of an asset page is read from the page itself.
    private static void print(View view) throws IOException {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof WebView) {
            String url = ((WebView) view).getUrl(), assets = "file:///android_asset/";
            System.out.println("  [web page " + url + "]");
            if (url.startsWith(assets)) {
                try (InputStream page = view.getContext().getAssets().open(url.substring(assets.length()))) {
                    String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
                    for (String line : html.replaceAll("(?s)<head>.*</head>|<[^>]*>", "").split("\n")) {
                        if (!line.isBlank()) System.out.println("    " + line.trim());
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
