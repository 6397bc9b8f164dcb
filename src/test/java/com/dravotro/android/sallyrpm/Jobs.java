package com.dravotro.android.sallyrpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.dravotro.android.sallyrpm.utils.SharePrefUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import sallyserver.PracticeServer;

/** What the jobs' tests share: the stand-in server, waiting for the app, a logged-in patient. */
public final class Jobs {
    /** Seeded patients (stubs/server/patients.json). */
    public static final String PATIENT = "P1001", PIN = "1234", NO_PIN = "P1002";

    private static PracticeServer server;

    private Jobs() {
    }

    /** One server for the whole run: API builds its URLs once, when the class loads. */
    public static synchronized PracticeServer server() {
        if (server == null) {
            try {
                server = PracticeServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("sally.api", server.apiUrl());
            System.setProperty("sally.assets", server.assetsUrl());
            System.setProperty("sally.covid", server.covidUrl());
            System.setProperty("sally.update", server.updateUrl());
        }
        return server;
    }

    /**
     * Call before each test: the server goes back to its seed, and SharePrefUtil, which keeps the
     * preferences of the first app it saw, opens this test's.
     */
    public static PracticeServer fresh() {
        try {
            java.lang.reflect.Field sp = SharePrefUtil.class.getDeclaredField("sp");
            sp.setAccessible(true);
            sp.set(null, null);
            server().reset();
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return server();
    }

    /** Runs the main looper until the condition holds (Volley answers there) or 10 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets posted work and pending answers settle. */
    public static void idle() {
        long end = System.nanoTime() + 300_000_000L;
        waitFor(() -> System.nanoTime() > end);
    }

    /** Plays the speech engine: SallyActivity creates it off the main thread and waits for onInit. */
    public static TextToSpeech ttsReady(SallyActivity activity) {
        if (!waitFor(() -> activity.tts != null)) throw new AssertionError("no TextToSpeech");
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return activity.tts;
    }

    /** Stores what a finished login stores: the user id, the profile and the PIN. */
    public static void login(String uid, String pin) {
        server();
        android.content.Context app = RuntimeEnvironment.getApplication();
        SharePrefUtil.saveString(app, SharePrefUtil.SharePreKEY.userid, uid);
        SharePrefUtil.saveString(app, SharePrefUtil.SharePreKEY.profile, server.profile(uid).toString());
        SharePrefUtil.saveString(app, "pass_text", com.dravotro.android.sallyrpm.utils.helpers.hashPin(uid, pin));
        SharePrefUtil.saveBoolean(app, "welcomed", true);
    }

    /** Bytes written as hex pairs separated by spaces, as a cuff sends them: "AA 01 02". */
    public static byte[] bytes(String hex) {
        String[] parts = hex.split(" ");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }
}
