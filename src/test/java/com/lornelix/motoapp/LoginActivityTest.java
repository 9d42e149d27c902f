package com.lornelix.motoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornelix.motoapp.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherStartsLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MotoApplication);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Versión 1.2.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.etImei).getVisibility());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }
}
