package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception { Fresh.reset(); }

    @Test
    public void launchedScreenShowsTodayAndRefreshesOnNewRecord() {
        Store st = Store.get(app);
        st.add(new Store.Rec("alipay", 8.8, System.currentTimeMillis(), "", "notify"));
        st.add(new Store.Rec("wechat", 99, System.currentTimeMillis() - 2 * License.DAY, "", "notify"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        String t = Fresh.texts(a);
        for (String s : new String[]{"我的店", "试用 3 天", "今日收款 ¥8.80", "今日 1 笔", "支付宝", "¥8.80", "¥99.00"}) {
            assertTrue(s + " in " + t, t.contains(s));
        }
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(KeepAliveService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        Store.Rec r = new Store.Rec("unionpay", 1.2, System.currentTimeMillis(), "", "notify");
        st.add(r);
        MainActivity.onNewRecord(r);
        t = Fresh.texts(a);
        assertTrue(t, t.contains("今日收款 ¥10.00") && t.contains("今日 2 笔") && t.contains("云闪付"));
    }

    @Test
    public void accessButtonOpensSettingsUntilGrantedAndLandscapeIsApplied() {
        Store.get(app).landscape = true;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Button b = button(a.getWindow().getDecorView());
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, open.getAction());

        Fresh.grant(a);
        c.pause();
        MainActivity.onNewRecord(new Store.Rec("wechat", 5, System.currentTimeMillis(), "", "notify"));
        assertFalse(Fresh.texts(a).contains("今日 1 笔"));
        c.resume();
        assertEquals(View.GONE, b.getVisibility());
    }

    private static Button button(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
