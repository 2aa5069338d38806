package fr.zennofen.mediaplayer.util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import fr.zennofen.mediaplayer.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The control-station side of the tests: the station stand-in's address (stubs/setup.sh's hosts
 * file names it station.standin), the lines and requests the station sends to the box's ports,
 * and the status lines the stand-in keeps.
 */
final class Station {

    static final File STATUS_LINES = new File("target/stubs/station-state/status-lines.txt");

    private Station() {
    }

    static String address() throws Exception {
        return InetAddress.getByName("station.standin").getHostAddress();
    }

    /** Starts the box as the launcher does (all-files access granted, as the box's setup leaves it). */
    static ActivityController<MainActivity> launchBox() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("external");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Waits, bounded, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the box's ports 4444 and 4445 are free (another test's box may hold them). */
    static void awaitBoxPortsFree() throws Exception {
        await("ports 4444/4445 free", () -> {
            try (ServerSocket a = new ServerSocket(4444); ServerSocket b = new ServerSocket(4445)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Sends one line to the box's port 4445, as the station does ("IP...", "Affiche..."). */
    static void line(String line) throws Exception {
        await("the box on 4445", () -> {
            try (Socket s = new Socket("127.0.0.1", 4445)) {
                s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Sends a request to the box's port 4444 and gives the status code of its answer. */
    static int request(String method, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", 4444)) {
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            out.write((method + " /play HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                    + b.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
            InputStream in = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) != -1 && c != '\r'; ) sb.append((char) c);
            return Integer.parseInt(sb.toString().split(" ")[1]);
        }
    }

    /** Waits until the stand-in has kept a status line ending with the text. */
    static void awaitStatusLine(String text) throws Exception {
        await("status line " + text, () -> {
            try {
                return STATUS_LINES.isFile() && Files.readAllLines(STATUS_LINES.toPath()).stream().anyMatch(l -> l.endsWith("\t" + text));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
