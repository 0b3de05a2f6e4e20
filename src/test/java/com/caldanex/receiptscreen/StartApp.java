package com.caldanex.receiptscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): runs the app in its host, Robolectric, and plays the system's part. Its
 * name fits none of surefire's test patterns, so only -Dtest=StartApp runs it:
 * -Dnotify='package|title|text;…', optional -DpushUrl and -DpushToken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Fresh.grant(app);
        Store st = Store.get(app);
        st.pushUrl = System.getProperty("pushUrl", st.pushUrl);
        st.pushToken = System.getProperty("pushToken", st.pushToken);
        st.save();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        SpeakerTest.engineReports(TextToSpeech.SUCCESS);
        NotifyListener l = Robolectric.setupService(NotifyListener.class);
        l.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();

        boolean posted = false;
        for (String n : System.getProperty("notify", "").split(";")) {
            String[] p = n.split("\\|", 3);
            if (p.length < 3) continue;
            Fresh.post(l, p[0].trim(), p[1], p[2]);
            posted = true;
        }
        for (int i = 0; posted && st.pushLast.isEmpty() && i < 100; i++) Thread.sleep(100);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== 大屏 ==\n" + Fresh.texts(a) + "== Speaker.state: " + Speaker.get(app).state
                + "\n== Store.pushLast: " + st.pushLast);
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== 截图: " + png.getAbsolutePath());
    }
}
