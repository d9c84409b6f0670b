/*
 * Drives LoginActivity under Robolectric, both when SplashActivity launches it and when it is
 * opened on its own. Each test checks what a login leaves behind: the stored token and user, the
 * broadcasts sent, which screen starts next and which activities finish. setUp starts StandIn and
 * names the Wi-Fi before every test. The helpers type credentials, count broadcasts on the
 * application, poll background work with StandIn.await and drain started-activity intents.
 * Splash's timed steps only advance when a test calls idleFor on the main looper.
 */
package com.valnofen.usermodule.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.activity.connectconfiguration.SceneSelectionActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, the routing after it, and the token the other modules ask for. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Action of the broadcast a successful login sends. Tests expect exactly one after success and
     * none after a refusal.
     */
    private static final String LOGIN = "com.valnofen.usermodule.login";
    /**
     * Sent once when back is pressed before logging in, which makes Splash close. It is not sent
     * when back is pressed after a login.
     */
    private static final String FINISH_LOGIN = "FINISH_LOGINACTIVITY";
    /**
     * Upper bound in ms for each StandIn.await poll.
     */
    private static final long WAIT = 30000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the Wi-Fi named HomeWiFi, the name the linked-device test later
        // finds in the stored KT03 info.
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    /** The launcher, logged out: Splash opens the login screen and stays behind it. */
    private ActivityController<SplashActivity> splash;

    /**
     * Idling 2100 ms lets Splash's first delay pass, after which its next started activity must be
     * LoginActivity. That same intent is passed to buildActivity so the login screen gets Splash's
     * extras. Splash is kept in the field so tests can check whether it finishes.
     */
    private ActivityController<LoginActivity> loginFromSplash() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup();
    }

    /**
     * The click starts the check. Empty fields are refused with a toast right away, while a real
     * login runs in the background and has to be awaited.
     */
    private static void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.et_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Counts every broadcast with this action the application has sent during the test. Tests
     * compare it to exact values, so a repeated broadcast also fails them.
     */
    private int sent(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                n++;
            }
        }
        return n;
    }

    /** Waits for the login broadcast, then lets Splash's 3000 ms delay run out. */
    private void awaitLoginBroadcast() {
        assertTrue(StandIn.await(() -> sent(LOGIN) == 1, WAIT));
        // 3100 ms is just past Splash's 3000 ms delay, so after this Splash has had its turn to
        // route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /**
     * Each poll drains the whole started-activity queue and keeps the last intent for the wanted
     * screen. Intents for other screens are dropped, so they cannot block the search. The await
     * result is ignored: if the screen never starts within WAIT this returns null, which callers
     * fail with assertNotNull.
     */
    private Intent awaitStarted(Class<?> screen) {
        AtomicReference<Intent> seen = new AtomicReference<>();
        StandIn.await(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (screen.getName().equals(i.getComponent().getClassName())) {
                    seen.set(i);
                }
            }
            return seen.get() != null;
        }, WAIT);
        return seen.get();
    }

    @Test
    public void logInFromSplashStoresTheAccountAndOpensMainForTheLinkedDevice() {
        ActivityController<LoginActivity> login = loginFromSplash();
        type(login.get(), "test", "123456");
        awaitLoginBroadcast();
        // A new SPUserManager on the application reads back what the login stored.
        SPUserManager stored = new SPUserManager(app);
        assertEquals("tk-test-5f1c2a", stored.getToken());
        assertEquals("test", stored.getUser().getUsername());
        assertEquals("小明", stored.getUser().getNickname());
        assertFalse(login.get().isFinishing()); // Splash passed BUNDLE_AUTO_FINISH=false

        // Account "test" has a linked device, so Splash routes to MainActivity. After that the
        // login screen is closed by broadcast and Splash finishes too.
        assertNotNull(awaitStarted(MainActivity.class));
        assertTrue(StandIn.await(() -> login.get().isFinishing(), WAIT)); // BROADCAST_FINISH
        assertTrue(splash.get().isFinishing());
        // The linked device's serial and the local-network flag land in Constant.
        assertEquals("KT03A1B2C3", Constant.SN);
        assertTrue(Constant.isLocalNet);
        assertTrue(SPManager.getInstance().getKT03ALLInfo().contains("HomeWiFi"));
    }

    @Test
    public void logInWithoutALinkedDeviceOpensSceneSelectionAndBackThenKeepsSplash() {
        ActivityController<LoginActivity> login = loginFromSplash();
        type(login.get(), "demo", "654321");
        assertTrue(StandIn.await(() -> sent(LOGIN) == 1, WAIT));
        // Back after a login is no abandoned login: Splash is not told to close and routes on.
        login.get().onBackPressed();
        assertEquals(0, sent(FINISH_LOGIN));
        // Account "demo" has no linked device, so once the delay passes Splash routes to scene
        // selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(awaitStarted(SceneSelectionActivity.class));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void openedFromAnotherScreenItClosesItselfAfterLoggingIn() {
        // Built without Splash's intent, the login screen is not told to stay open, so it finishes
        // itself once the login succeeds.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), "demo", "654321");
        assertTrue(StandIn.await(() -> login.get().isFinishing(), WAIT));
        assertEquals(1, sent(LOGIN));
        assertTrue(UserModule.getInstance().isLogin());
    }

    @Test
    public void backWithoutLoggingInClosesSplashToo() {
        ActivityController<LoginActivity> login = loginFromSplash();
        // Back before any login finishes the login screen and sends FINISH_LOGIN exactly once,
        // which in turn closes Splash.
        login.get().onBackPressed();
        assertTrue(login.get().isFinishing());
        assertEquals(1, sent(FINISH_LOGIN));
        assertTrue(StandIn.await(() -> splash.get().isFinishing(), WAIT));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedWithAToast() {
        ActivityController<LoginActivity> login = loginFromSplash();
        // Either empty field is refused on the click itself.
        type(login.get(), "", "123456");
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login.get(), "test", "");
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        // The reset makes the await below wait for a new toast instead of seeing the empty-field
        // toast that is still the latest.
        ShadowToast.reset();
        // The wrong password comes back later as a toast. No login broadcast is sent, and even
        // after Splash's delay nothing routes, so Splash stays open.
        type(login.get(), "test", "654321");
        assertTrue(StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null, WAIT));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent(LOGIN));
        assertFalse(UserModule.getInstance().isLogin());
        assertFalse(login.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(splash.get().isFinishing());
    }

    /** Calls getToken from a background thread, as the callers' Timer threads do. */
    private String tokenFromAnotherThread() throws InterruptedException {
        // Each answer records the thread it ran on along with the token or "error". The list is a
        // CopyOnWriteArrayList because the callback and the test may read and write it on
        // different threads. join only waits for the call to be made, so the answer is awaited
        // afterwards.
        List<String> answers = new CopyOnWriteArrayList<>();
        Thread caller = new Thread(() -> UserModule.getInstance().getToken(new UserModule.OnReceiveTokenListener() {
            @Override
            public void onReceive(String token, String tokenAliyun) {
                answers.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + token);
            }

            @Override
            public void onError(String msg) {
                answers.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "other:") + "error");
            }
        }));
        caller.start();
        caller.join();
        assertTrue(StandIn.await(() -> !answers.isEmpty(), WAIT));
        return answers.get(0);
    }

    /**
     * Returns the linked device's serial for user "test", or "refused" on failure. The last test
     * shows the request depends on the stored token.
     */
    private String userLink() {
        AtomicReference<String> answer = new AtomicReference<>();
        NetKT03Module.getInstance().getUserLink("test", new NetKT03Module.OnPostListener<NetUserLinkObject>() {
            @Override
            public void onSuccess(NetUserLinkObject link) {
                answer.set(link.getSn());
            }

            @Override
            public void onFailure(String result) {
                answer.set("refused");
            }
        });
        assertTrue(StandIn.await(() -> answer.get() != null, WAIT));
        return answer.get();
    }

    @Test
    public void getTokenAnswersOnTheMainThreadAndTheCloudRefusesAWrongToken() throws Exception {
        // Before any login the token request fails, and the error still arrives on the main
        // thread.
        assertEquals("main:error", tokenFromAnotherThread());
        type(Robolectric.buildActivity(LoginActivity.class).setup().get(), "test", "123456");
        assertTrue(StandIn.await(() -> UserModule.getInstance().isLogin(), WAIT));
        // After login the same background call gets the stored token, again on the main thread.
        assertEquals("main:tk-test-5f1c2a", tokenFromAnotherThread());
        assertEquals("KT03A1B2C3", userLink());
        // Overwriting the stored token makes the same link request fail.
        new SPUserManager(app).setToken("tk-wrong");
        assertEquals("refused", userLink());
    }
}
