package fr.zennofen.mediaplayer.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The administration jobs against the publisher stand-in: activation, content update, daily
 * alarm and self-update, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdministrationTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh box for the stand-in, which keeps the rights last sent per uid.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        TestContent.storageRoot();
    }

    /** Runs the main looper (Volley's answers, local broadcasts) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void activationSendsTheCodeAndShowsTheRefusal() throws Exception {
        ManagementActivity activity = Robolectric.buildActivity(ManagementActivity.class).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("initSectionFragment"));
        EditText code = activity.findViewById(R.id.edittext_initialization_code);
        Button send = activity.findViewById(R.id.button_send);

        code.setText("");
        assertFalse(send.isEnabled());
        code.setText("ABC123");
        assertTrue(send.isEnabled());
        send.performClick();

        await(() -> dialogMessage() != null && dialogMessage().startsWith("Code d'initialisation erroné"));
        assertTrue(dialogMessage().endsWith("Veuillez contacter le SAV."));
        assertFalse(send.isEnabled());
    }
}
