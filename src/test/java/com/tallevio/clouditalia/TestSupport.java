package com.tallevio.clouditalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests share: waiting for the app's tasks, the stand-in's SMS outbox, and an activated account. */
public class TestSupport {

    /** Runs the main looper until the condition holds, while the tasks' background threads work. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The code in the last SMS that the stand-in sent to this number (+39 and the number), read as a user reads it. */
    public static String lastSms(String number) throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("stub.outbox")));
        String code = null;
        for (String line : lines) {
            if (line.startsWith("+39" + number + "\t")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** A plain request to the stand-in, for setting up an account without going through the screens. */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers, activates and enables the number at the stand-in and saves the preferences of an activated user. */
    public static void activate(Context context, String number) throws Exception {
        get("https://intra.telco-portal.example/cgi-bin/wbc_src?cli=+39" + number);
        String code = lastSms(number);
        String account = get("https://appmobile.operator.example/cgi-bin/wbc_cv4?appstring=(" + number + ")-(" + code + ")-()");
        Matcher serial = Pattern.compile("<Serial>(\\d+)</Serial>").matcher(account);
        assertTrue(account, serial.find());
        get("https://appmobile.operator.example/cgi-bin/wbc_cv5?appstring=" + number + "-" + code + "-000000000000");
        context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("language", "it").putString("phone_number", number).putString("activation_code", code)
                .putString("numero_simfonia", serial.group(1)).putBoolean("app_registered_activated", true).commit();
    }

    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with every HTTPS connection failing (no certificate trusted), as when a request breaks. */
    public static void withBrokenConnection(Step step) throws Exception {
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNothing = SSLContext.getInstance("TLS");
        trustsNothing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNothing.getSocketFactory());
        try {
            step.run();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }
}
