package fr.zennofen.mediaplayer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.zennofen.mediaplayer.administration.ManagementActivity;
import fr.zennofen.mediaplayer.apis.ApkInstaller;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.server.ServerService;
import fr.zennofen.mediaplayer.settings.SettingsActivity;
import fr.zennofen.mediaplayer.util.PlayerControlServer;
import fr.zennofen.mediaplayer.util.ServerReceptionClient;
import fr.zennofen.mediaplayer.util.TvBoxUPNPDevice;
import fr.zennofen.mediaplayer.util.Utils;
import fr.zennofen.mediaplayer.util.VolumeManager;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;

/**
 * Front page of the Virtuel'Box app. It shows a button for starting the tests,
 * and one for the lessons ("cours") when the matching rights are present.
 * The background image is the publisher's bg_body drawable.
 */
public class MainActivity extends AppCompatActivity implements IAccessFile
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for WRITE_EXTERNAL_STORAGE permission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    private static final String PUBLISHER_ENPC = "ENPC";

    private static final String PUBLISHER_VGN = "VGN";

    private static final String PUBLISHER_MOTO = "MOTO";

    private static final String CATEGORY_ETG = "ETG";

    private static final String PUBLISHER_GL = "GL";

    private static final String PUBLISHER_PRO = "PRO";

    private static final String PUBLISHER_SR = "SR";

    /**
     * Labels des intents
     */
    public static final String MESSAGE_UPNP = "MessageUpnp";

    public static final String MESSAGE_FOR_MAINACTIVITY_LABEL = "Message For MainActivity";
    public static final String MESSAGE_FOR_RESTARTUPNP_LABEL = "Message To Restart UPNP";

    /**
     * Messages UPnP
     */
    public static final String MESSAGE_STOPUPNP = "stop UPNP";
    public static final String MESSAGE_RESTARTUPNP = "restart UPNP";
    public static final String MESSAGE_STARTUPNP = "start UPNP";
    public static final String MESSAGE_FOR_PLAYACTIVITY_FINISHED = "PlayActivity finished";
    public static final String MESSAGE_FOR_PLAYACTIVITY_STARTED = "PlayActivity started";

    private boolean bUPNPRunning = false;

    /**
     * Set by RESTART and by every START, cleared by STOP. START binds UPnP only while it is set.
     */
    private boolean bUpnpAuthorizeNextStart = false;

    /**
     * Fournisseur de contenu (si auto ou cgtaf ou moto)
     */
    private String mPublisher;
    private String mCategory;
    private String mGroup;
    private String mElement;
    private String mPlayMode;
    private String mSequenceMode;
    private String mInstructionMode;
    private String mShowMode;

    /**
     * Vues sur lesquelles des actions sont attribuées
     */
    private View mButtonAuto;
    private View mButtonBateau;
    private View mLogoBateau;
    private View mButtonMoto;

    /**
     * GL button
     */
    private View mButtonGl;

    /**
     * PRO button
     */
    private View mButtonPro;

    /**
     * SR button
     */
    private View mButtonSr;

    /**
     * Bouton "Passer le test"
     */
    private View mButtonTests;

    /**
     * Bouton "Les cours"
     */
    private View mButtonCours;

    /**
     * Background image
     */
    private View mBgImageView;

    /**
     * Serveur de contrôle du joueur
     */
    private PlayerControlServer mPlayerControlServer;

    /**
     * Client du serveur de reception
     */
    private ServerReceptionClient mServerReceptionClient;

    /**
     * Flag d'attente de lancement de l'activité du joueur
     */
    private boolean mbPlayActivityStarting;

    /**
     * Device Upnp
     */
    private AndroidUpnpService upnpService;

    private TvBoxUPNPDevice tvboxUpnpDevice;

    private DeviceListRegistryListener deviceListRegistryListener;

    /**
     * Methode permettant de récupérer l'adresse IP de la tablette
     *
     * @return String InetAddress
     * @throws UnknownHostException
     */
    private InetAddress getLocalIpAddress() throws UnknownHostException
    {
        // getIpAddress packs the first octet in the lowest byte, so 0x0101A8C0 formats as
        // 192.168.1.1.
        int ipAddress = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();

        // The address is stored with its first byte in the lowest bits
        return InetAddress.getByName(String.format("%d.%d.%d.%d", ipAddress & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff));
    }

    /**
     * UPnP Service connection listener
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            upnpService = (AndroidUpnpService) service;
            Log.v(TAG, "Connected to UPnP Service");

            // I create device only onece
            if (tvboxUpnpDevice == null)
            {
                try
                {
                    // The device identifier falls back to "0" when the preference has never been
                    // set.
                    tvboxUpnpDevice = new TvBoxUPNPDevice(getLocalIpAddress(), PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(MainActivity.this.getString(R.string.pref_key_deviceIdentifierv2), "0"));

                    upnpService.getRegistry().addDevice(tvboxUpnpDevice.getDevice());
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Creating demo device failed", ex);

                    Toast.makeText(MainActivity.this, "creation KO", Toast.LENGTH_SHORT).show();
                    // Returning here skips the replay, the listener registration and the search
                    // below, so this binding reports no devices until UPnP is stopped and started
                    // again.
                    return;
                }
            }

            // Devices already in the registry never fire the listener, so they are replayed by
            // hand before it is attached to catch later ones.
            for (Device device : upnpService.getRegistry().getDevices())
            {
                deviceListRegistryListener.deviceAdded(new DeviceItem(device));
            }

            upnpService.getRegistry().addListener(deviceListRegistryListener);
            // The search runs after the listener is attached, so devices that answer it reach the
            // listener.
            upnpService.getControlPoint().search();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference is cleared; bUPNPRunning stays true, so stopUPNP still unbinds.
            upnpService = null;
        }
    };

    /**
     * Broadcast receiver to catch Upnp launch message
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Récupération du message
            String message = intent.getStringExtra("message");

            if (message == null)
            {
                message = intent.getStringExtra(MESSAGE_UPNP);
            }

            if (message == null)
            {
                return;
            }

            if (MESSAGE_STOPUPNP.equals(message))
            {
                // STOP clears the authorisation, so the next START only sets it again and does not
                // bind; a second START then binds. After RESTART, the next START binds at once.
                bUpnpAuthorizeNextStart = false;

                stopUPNP();
            }

            if (MESSAGE_RESTARTUPNP.equals(message))
            {
                bUpnpAuthorizeNextStart = true;

                stopUPNP();
            }

            if (MESSAGE_STARTUPNP.equals(message))
            {
                // Clearing the device makes the next onServiceConnected build it again with the
                // current IP address.
                tvboxUpnpDevice = null;

                if (bUpnpAuthorizeNextStart)
                {
                    startUPNP();
                }

                bUpnpAuthorizeNextStart = true;

                // Instancie le serveur de Control et Reception si nécessaire
                if (mPlayerControlServer == null)
                {
                    try
                    {
                        mPlayerControlServer = new PlayerControlServer(new PlayerControlRequestHandler());
                        mPlayerControlServer.start();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (mServerReceptionClient == null)
                {
                    mServerReceptionClient = new ServerReceptionClient(MainActivity.this);
                    mServerReceptionClient.start();
                }
            }

            if (MESSAGE_FOR_PLAYACTIVITY_FINISHED.equals(message))
            {
                // Second half of the handoff from play(): the player has closed, so it is
                // relaunched with the fields stored by the last /play request. The flag stays set
                // until PLAYACTIVITY_STARTED arrives.
                mbPlayActivityStarting = true;

                launchPlayActivity();
            }

            if (MESSAGE_FOR_PLAYACTIVITY_STARTED.equals(message))
            {
                // While the flag was set, play() answered 200 without doing anything.
                mbPlayActivityStarting = false;
            }
        }
    };

    /**
     * Lanceur de l'activité Upnp
     */
    public void startUPNP()
    {
        Log.i(TAG, "start UPNP");

        // bUPNPRunning keeps a second call from binding twice. The listener is replaced on every
        // start.
        if (!bUPNPRunning)
        {
            bUPNPRunning = true;

            deviceListRegistryListener = new DeviceListRegistryListener();

            // The binding is made on the application context, so stopUPNP must unbind through the
            // same context.
            getApplicationContext().bindService(new Intent(this, WireUpnpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Arret de l'activité Upnp
     */
    public void stopUPNP()
    {
        Log.i(TAG, "stop UPNP");

        if (bUPNPRunning)
        {
            bUPNPRunning = false;

            // upnpService is still null if the service has not connected yet, and then no listener
            // has been added.
            if (upnpService != null)
            {
                upnpService.getRegistry().removeListener(deviceListRegistryListener);
            }

            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Référencement de la toolbar
        Toolbar toolbar = findViewById(R.id.activity_main_toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // Schedule updater service
        UpdaterService.schedule(this);

        this.findViewById(R.id.button_tests).requestFocus();

        // The control and reception servers start here only when the device is online at creation.
        // Otherwise a START UPNP message creates them later.
        if (Utils.checkInternetConnection(this))
        {
            try
            {
                mPlayerControlServer = new PlayerControlServer(new PlayerControlRequestHandler());
                mPlayerControlServer.start();

                mServerReceptionClient = new ServerReceptionClient(this);
                mServerReceptionClient.start();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Unable to create the Player Control Server", e);
            }
        }

        // Création d'un receiver pour communiquer avec le serveur tcp
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGE_FOR_MAINACTIVITY_LABEL));

        // initializeContent picks a publisher only while mPublisher is null, so these fields must
        // be reset before it runs.
        mPublisher = null;
        mCategory = null;
        mGroup = null;
        mElement = null;
        mPlayMode = null;
        mSequenceMode = null;
        mInstructionMode = null;
        mShowMode = null;

        mbPlayActivityStarting = false;

        // Démarrage Upnp
        startUPNP();

        // Création d'un receiver pour Upnp Restart
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGE_FOR_RESTARTUPNP_LABEL));

        // Etat par défaut des vues (attribution des liens...)
        initializeContent();

        // Etat du réseau
        checkConnectivity();

        config();
    }

    private void config()
    {
        // For Android 11 up and more
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Without all-files access on Android 11 and later, the settings screen is opened and
            // the rest of config is skipped: the storage check, the first-run screen, the update
            // and the uninstall. config runs only from onCreate, so those steps wait for the next
            // creation.
            if (!Environment.isExternalStorageManager())
            {
                try
                {
                    // The screen for this package is tried first, then the general all-files
                    // access screen if it cannot be opened.
                    Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.parse("package:fr.zennofen.mediaplayer"));

                    startActivity(intent);
                }
                catch (Exception ex)
                {
                    Log.i(TAG, "Unable to request MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", ex);

                    try
                    {
                        Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");

                        startActivity(intent);
                    }
                    catch (Exception ex2)
                    {
                        Log.i(TAG, "Unable to request MANAGE_ALL_FILES_ACCESS_PERMISSION", ex2);
                    }
                }

                return;
            }
        }

        // Initialize external storage file directories if necessary.
        if (initializeDataFolders(getApplicationContext()))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Check if initialized
            boolean initialized = prefs.getBoolean(getString(R.string.pref_key_initialized), false);

            // Navigation
            if (!initialized)
            {
                // First run opens the management screen only; the update and uninstall steps below
                // wait until the initialized flag is set.
                startActivity(new Intent(this, ManagementActivity.class));
            }
            else
            {
                String versionToInstall = prefs.getString(getString(R.string.pref_key_apk_num_version_to_install), null);

                // The install dialog is offered only when a version is stored, is not empty, is
                // not "3.1.1", and its APK file exists.
                if (((versionToInstall != null) && (!versionToInstall.equals(""))) && (!versionToInstall.equals("3.1.1")))
                {
                    if (ApkInstaller.isApkExist(this, versionToInstall))
                    {
                        // Instancie une nouvelle instance d'InstallDialogFragment si nécessaire
                        InstallDialogFragment fragment = InstallDialogFragment.newInstance(ApkInstaller.getApkFileName(this, versionToInstall));
                        fragment.show(getSupportFragmentManager(), "InstallDialogFragment");
                    }
                }

                // Initialise l'updater
                UpdaterService.startUpdate(this);

                // Si la migration est complete lance la desinstallation des apk edisplay et ediserver
                if (prefs.getBoolean(getString(R.string.pref_key_migration_complete), false))
                {
                    ApkInstaller.getInstance().uninstallEdiplayAndEdiserServer(this);
                }
            }
        }
        else
        {
            StorageNotFoundDialogFragment.newInstance().show(getSupportFragmentManager(), "StorageNotFoundDialogFragment");
        }
    }

    /**
     * Visibilité, background et logos des différents boutons
     */
    private void initializeContent()
    {
        // Vérification des droits de l'utilisateur
        RightsManager rightsManager = new RightsManager(MainActivity.this);
        Set<String> userRights = rightsManager.getRights();

        // Vérification de la présence d'un fournisseur de contenus
        if (mPublisher == null)
        {
            boolean hasRightOnAuto = false;
            boolean hasRightOnBateau = false;
            boolean hasRightOnMoto = false;
            boolean hasRightOnGl = false;
            boolean hasRightOnPro = false;
            boolean hasRightOnSr = false;
            for (String right : userRights)
            {
                // A right counts for the first publisher whose prefix it starts with, checked in
                // this order.
                if (right.startsWith(PUBLISHER_ENPC))
                {
                    hasRightOnAuto = true;
                }
                else if (right.startsWith(PUBLISHER_VGN))
                {
                    hasRightOnBateau = true;
                }
                else if (right.startsWith(PUBLISHER_MOTO))
                {
                    hasRightOnMoto = true;
                }
                else if (right.startsWith(PUBLISHER_GL))
                {
                    hasRightOnGl = true;
                }
                else if (right.startsWith(PUBLISHER_PRO))
                {
                    hasRightOnPro = true;
                }
                else if (right.startsWith(PUBLISHER_SR))
                {
                    hasRightOnSr = true;
                }
            }

            // The button fields are looked up only in this block. The setPublisher methods
            // dereference them, so this block must have run once before any of them is called.
            mButtonAuto = this.findViewById(R.id.button_auto);
            mButtonAuto.setVisibility(hasRightOnAuto ? View.VISIBLE : View.GONE);

            mButtonBateau = this.findViewById(R.id.button_bateau);
            mButtonBateau.setVisibility(hasRightOnBateau ? View.VISIBLE : View.GONE);

            mLogoBateau = this.findViewById(R.id.logoVagnon);

            mButtonMoto = this.findViewById(R.id.button_moto);
            mButtonMoto.setVisibility(hasRightOnMoto ? View.VISIBLE : View.GONE);

            // GL button
            mButtonGl = this.findViewById(R.id.button_gl);
            mButtonGl.setVisibility(hasRightOnGl ? View.VISIBLE : View.GONE);

            // PRO button
            mButtonPro = this.findViewById(R.id.button_pro);
            mButtonPro.setVisibility(hasRightOnPro ? View.VISIBLE : View.GONE);

            // SR button
            mButtonSr = this.findViewById(R.id.button_sr);
            mButtonSr.setVisibility(hasRightOnSr ? View.VISIBLE : View.GONE);

            mButtonTests = this.findViewById(R.id.button_tests);
            mButtonCours = this.findViewById(R.id.button_lessons);
            mBgImageView = this.findViewById(R.id.bgImageView);

            // The first available publisher in this order is selected
            if (hasRightOnAuto)
            {
                setPublisherAuto();
            }
            else if (hasRightOnBateau)
            {
                setPublisherBateau();
            }
            else if (hasRightOnMoto)
            {
                setPublisherMoto();
            }
            else if (hasRightOnGl)
            {
                setPublisherGl();
            }
            else if (hasRightOnPro)
            {
                setPublisherPro();
            }
            else if (hasRightOnSr)
            {
                setPublisherSr();
            }
        }

        boolean hasRightOnSeries = false;
        boolean hasRightOnModules = false;
        for (String userRight : userRights)
        {
            // A right opens the tests when it starts with the current publisher and contains
            // "DVD". It opens the lessons when it starts with that publisher and contains "MDL" or
            // "COURS".
            if (userRight.startsWith(mPublisher) && userRight.contains("DVD"))
            {
                hasRightOnSeries = true;
            }

            if (userRight.startsWith(mPublisher) && (userRight.contains("MDL") || userRight.contains("COURS")))
            {
                hasRightOnModules = true;
            }
        }

        mButtonTests.setVisibility(hasRightOnSeries ? View.VISIBLE : View.GONE);
        mButtonCours.setVisibility(hasRightOnModules ? View.VISIBLE : View.GONE);

        View bonusButton = this.findViewById(R.id.button_bonus);
        // The bonus button needs at least one right and a bonus file for which the ENPC ETG right
        // is held.
        bonusButton.setVisibility(!userRights.isEmpty() && isBonusPresent(rightsManager) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        // Arrêt du serveur de control du joueur
        if (mPlayerControlServer != null)
        {
            // Servers are stopped and the receiver removed before UPnP is unbound, so no late
            // message can start UPnP again during teardown.
            mPlayerControlServer.stop();
            mPlayerControlServer = null;
        }

        // Arrêt du client du serveur de reception
        if (mServerReceptionClient != null)
        {
            mServerReceptionClient.stop();
            mServerReceptionClient = null;
        }

        // Delete BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        stopUPNP();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The embedded server is stopped only after the back press has been handled.
        super.onBackPressed();

        // Stop embedded server
        ServerService.stopServer(this, true);
    }

    /**
     * Finish PlayActivity
     */
    private void sendMessageFinishActivity()
    {
        // The action and extra strings must match the ones the player activity listens for.
        Intent intent = new Intent("Message For PlayActivity");
        intent.putExtra("message", "Finish PlayActivity");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Lancement de l'activité du joueur
     */
    private void launchPlayActivity()
    {
        // All eight values come from the last /play request. Absent parameters are passed as null.
        Intent intent = new Intent(this, VirtuelTestsActivity.class).putExtra("publisher_filter", mPublisher)
                .putExtra("category_filter", mCategory)
                .putExtra("group", mGroup)
                .putExtra("element", mElement)
                .putExtra("play_mode", mPlayMode)
                .putExtra("sequence_mode", mSequenceMode)
                .putExtra("instruction_mode", mInstructionMode)
                .putExtra("show_mode", mShowMode);

        // With CLEAR_TOP, an instance of VirtuelTestsActivity already in the task closes
        // everything above it. Without SINGLE_TOP that instance is also recreated, so it receives
        // these extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    //-----------------------------------------------------------------------------------------//
    // Méthodes de réaction aux événements de la vue
    //-----------------------------------------------------------------------------------------//

    /**
     * Action du bouton "Auto"
     */
    public void onClickAuto(View v)
    {
        setPublisherAuto();

        initializeContent();
    }

    /**
     * Action du bouton "Bateau"
     */
    public void onClickBateau(View v)
    {
        setPublisherBateau();

        initializeContent();
    }

    /**
     * Action du bouton "Moto"
     */
    public void onClickMoto(View v)
    {
        setPublisherMoto();

        initializeContent();
    }

    /**
     * Action du bouton "Gl"
     */
    public void onClickGl(View v)
    {
        setPublisherGl();

        initializeContent();
    }

    /**
     * Action du bouton "Pro"
     */
    public void onClickPro(View v)
    {
        setPublisherPro();

        initializeContent();
    }

    /**
     * Action du bouton "Sr"
     */
    public void onClickSr(View v)
    {
        setPublisherSr();

        initializeContent();
    }

    private void setPublisherAuto()
    {
        setPublisher(mButtonAuto, R.drawable.bg_body_enpc, R.drawable.btn_tests_auto, R.drawable.btn_cours_auto, PUBLISHER_ENPC);
    }

    private void setPublisherBateau()
    {
        setPublisher(mButtonBateau, R.drawable.bg_body_vgn, R.drawable.btn_tests_bateau, R.drawable.btn_cours_bateau, PUBLISHER_VGN);
    }

    private void setPublisherMoto()
    {
        setPublisher(mButtonMoto, R.drawable.bg_body_moto, R.drawable.btn_tests_moto, R.drawable.btn_cours_moto, PUBLISHER_MOTO);
    }

    private void setPublisherGl()
    {
        setPublisher(mButtonGl, R.drawable.bg_body_gl, R.drawable.btn_tests_gl, R.drawable.btn_cours_gl, PUBLISHER_GL);
    }

    private void setPublisherPro()
    {
        setPublisher(mButtonPro, R.drawable.bg_body_pro, R.drawable.btn_tests_pro, R.drawable.btn_cours_pro, PUBLISHER_PRO);
    }

    private void setPublisherSr()
    {
        setPublisher(mButtonSr, R.drawable.bg_body_sr, R.drawable.btn_tests_sr, R.drawable.btn_cours_sr, PUBLISHER_SR);
    }

    private void setPublisher(View publisherButton, int bgResource, int testsResource, int coursResource, String publisher)
    {
        // Exactly one publisher button ends up selected. A view that is none of them clears all
        // six.
        mButtonAuto.setSelected(mButtonAuto == publisherButton);
        mButtonBateau.setSelected(mButtonBateau == publisherButton);
        mButtonMoto.setSelected(mButtonMoto == publisherButton);
        // now also GL button
        mButtonGl.setSelected(mButtonGl == publisherButton);
        // now also PRO button
        mButtonPro.setSelected(mButtonPro == publisherButton);
        // now also SR button
        mButtonSr.setSelected(mButtonSr == publisherButton);

        // The logo is visible only while the bateau publisher is selected.
        mLogoBateau.setVisibility(mButtonBateau != publisherButton ? View.GONE : View.VISIBLE);

        ((ImageView) mBgImageView).setImageResource(bgResource);
        ((ImageView) mButtonTests).setImageResource(testsResource);
        ((ImageView) mButtonCours).setImageResource(coursResource);

        // The chosen publisher is stored after the images are set, so VirtualTestsContext always
        // gets the one just shown.
        mPublisher = publisher;

        // Mémorisation du background
        VirtualTestsContext.setBackgroundResource(this, mPublisher);
    }

    /**
     * Action du bouton "Tests"
     *
     * @param v
     */
    public void onClickStart(View v)
    {
        startActivity(new Intent(this, VirtuelTestsActivity.class).putExtra("publisher_filter", mPublisher));
    }

    /**
     * Action du bouton "Bonus"
     *
     * @param v
     */
    public void onClickStartBonus(View v)
    {
        // The bonus screen always opens with ENPC and ETG, whatever publisher is selected.
        startActivity(new Intent(this, BrowseBonusActivity.class).putExtra("publisher_filter", PUBLISHER_ENPC).putExtra("category_filter", CATEGORY_ETG));
    }

    /**
     * Action du bouton "Les cours"
     *
     * @param v
     */
    public void onClickStartModules(View v)
    {
        startActivity(new Intent(this, BrowseCoursActivity.class).putExtra("publisher_filter", mPublisher));
    }

    //-----------------------------------------------------------------------------------------//
    // Menu
    //-----------------------------------------------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The management screen needs WRITE_EXTERNAL_STORAGE. Without it the permission is
            // requested, and the screen opens from onRequestPermissionsResult.
            case R.id.menu_administration:
                // Check permissions of WRITE_EXTERNAL_STORAGE
                int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // If the permission is granted, then go to Management activity
                if (permissionState == PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this, ManagementActivity.class));
                } // Display the permission dialog request
                else
                {
                    requestWriteExternalStoragePermission();
                }
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    //-----------------------------------------------------------------------------------------//
    // Management Activity
    //-----------------------------------------------------------------------------------------//

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            Log.i(TAG, "Received response for Write External Storage permission request.");
            // Check if the only required permission has been granted
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // Permission has been granted. Starting Management Activity.
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission has now been granted. Showing preview.");
                startActivity(new Intent(this, ManagementActivity.class));
            }
            else
            {
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission was NOT granted.");
                // Asked again only while the rationale may be shown: a permanent or policy denial
                // would answer each new request at once, without end.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    requestWriteExternalStoragePermission();
                }
            }
        }

    }

    //-----------------------------------------------------------------------------------------//
    // Change IP parameters
    //-----------------------------------------------------------------------------------------//

    /**
     * Sets IP and Port Preference parameters
     *
     * @param ipAddress : the new IP Address
     * @param ipPort    : the new IP port
     */
    public void updateIpParameters(String ipAddress, String ipPort)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(getString(R.string.pref_key_IPPort), ipPort);
        editor.putString(getString(R.string.pref_key_IPAddress), ipAddress);

        // apply writes the preferences in the background. A read right after this call still sees
        // the new values in memory.
        editor.apply();
    }

    //-----------------------------------------------------------------------------------------//
    // Message From Server (PC)
    //-----------------------------------------------------------------------------------------//

    public void displayMessagefromPC(String msg)
    {
        // Lancement de l'activité
        Intent intent = new Intent(this, MessageFromServerActivity.class);

        // Attachement du message
        Bundle b = new Bundle();
        // The key "key" must match what MessageFromServerActivity reads.
        b.putString("key", msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    //-----------------------------------------------------------------------------------------//
    // Receiver de vérification des droits
    //-----------------------------------------------------------------------------------------//

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null && action.equals("ACTION_INTENT_CHECK_RIGHTS"))
            {
                initializeContent();
            }
        }
    };

    @Override
    protected void onPause()
    {
        // The rights receiver is active only while the activity is resumed. onResume runs
        // initializeContent anyway, so changes made while paused are still picked up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("ACTION_INTENT_CHECK_RIGHTS"));

        checkConnectivity();
        initializeContent();

        super.onResume();
    }

    //-----------------------------------------------------------------------------------------//
    // Méthodes de gestion des bonus
    //-----------------------------------------------------------------------------------------//

    /**
     * Détermine si au moins des droits pour un bonus "ETG" de l'éditeur est disponible sur la tablette
     *
     * @return vrai si au moins un droit est disponible, faux sinon
     */
    public boolean isBonusPresent(RightsManager rightsManager)
    {
        // Get list of series
        File[] dvds = new File(VolumeManager.getInstance(this).mPathToStorage + "/ENPC/series" + File.separator + mPublisher + File.separator + "ETG").listFiles();

        if (dvds == null || dvds.length == 0)
        {
            return false; // No dvd.
        }
        for (File currentDvd : dvds)
        {
            // Pre-return
            if (!currentDvd.isDirectory())
            {
                continue;
            }

            // Worked example: the dvd folder ".../ETG/DVD 3" has last segment "DVD 3". Removing
            // "DVD " gives "3", so the bonus file is ".../ETG/DVD 3/Z/BONUS3.enpc".
            String basePath = currentDvd.getPath() + "/Z";

            String[] tabRelativePath = currentDvd.getPath().split("/");
            int len = tabRelativePath.length;

            // Paths that split into fewer than five "/" segments are skipped. The leading empty
            // segment of an absolute path counts as one of them.
            if (len < 5)
            {
                continue;
            }

            String bonusFilePath = basePath + File.separator + "BONUS" + tabRelativePath[len - 1].replaceAll("DVD ", "") + ".enpc";

            // Pre-return
            if (!new File(bonusFilePath).isFile())
            {
                continue;
            }

            // The right is checked with ENPC, ETG and the dvd folder name, not with the selected
            // publisher.
            if (rightsManager.hasRight(PUBLISHER_ENPC, CATEGORY_ETG, currentDvd.getName()))
            {
                return true;
            }
        }

        // There is no bonus.
        return false;
    }

    //-----------------------------------------------------------------------------------------//
    // Methods used for wifi/network
    //-----------------------------------------------------------------------------------------//

    /**
     * Check if app has access to the internet
     */
    private void checkConnectivity()
    {
        View internetView = findViewById(R.id.connection);

        if (Utils.checkInternetConnection(this))
        {
            // There is internet access
            internetView.setVisibility(View.GONE);
        }
        else
        {
            // No internet access
            internetView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ask for the external storage permission
     */
    private void requestWriteExternalStoragePermission()
    {
        Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission has NOT been granted. Requesting permission.");

        // Permission has not been granted and must be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Provide an additional rationale to the user if the permission was not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                new AlertDialog.Builder(this).setTitle(getString(R.string.permission_write_external_storage_dialog_title)).setMessage(getString(R.string.permission_write_external_storage_dialog_message)).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Request the permission
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }).create().show();
            }
            else
            {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    //-----------------------------------------------------------------------------------------//
    // Represents embedded server's user interface
    //-----------------------------------------------------------------------------------------//

    /**
     * Keys of the parameters accepted by the player control server
     */
    private interface IPlayerControl
    {
        /* Parameters to select the serie based on state of menu */
        String KEY_PUBLISHER = "p";
        /**
         * play() reads its parameters with literal strings, so changing these constants does not
         * change the parsing.
         */
        String KEY_CATEGORY = "c";
        String KEY_GROUP = "g";
        String KEY_ELEMENT = "e";

        /* Parameters about the play mode and serie tweaking */
        String KEY_PLAY_MODE = "pl";
        String KEY_SEQUENCE_MODE = "sq";
        String KEY_INSTRUCTION_MODE = "in";
        String KEY_SHOW_MODE = "sh";
    }

    /**
     * Represents server's request handler to manage the following use cases:
     * - POST: "/play"
     */
    private class PlayerControlRequestHandler implements PlayerControlServer.IRequestHandler
    {
        /**
         * List of class name for interruptable Activities
         */
        private final String[] mInterruptableActivities = {
                MainActivity.class.getSimpleName(),
                VirtuelTestsActivity.class.getSimpleName(),
                PlayActivity.class.getSimpleName(),
                LoopWaitScreenActivity.class.getSimpleName(),
                FinQuestionActivity.class.getSimpleName(),
                ScreenSerie.class.getSimpleName()
        };

        @Override
        public int handle(PlayerControlServer.Request request)
        {
            // The path is compared case-insensitively, and any path other than /play returns 404.
            if (request.getUri().equalsIgnoreCase("/play"))
            {
                return play(request);
            }
            else
            {
                return 404; // Not found
            }
        }

        private int play(PlayerControlServer.Request request)
        {
            // Don't do anything if waiting for the play activity starting
            if (mbPlayActivityStarting)
            {
                return 200; // OK
            }

            // If method is not POST
            if (!request.getMethod().equalsIgnoreCase("POST"))
            {
                return 405; // Method not allowed
            }

            // Get the name of the current Activity since we can be interrupted only in specific cases
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks(1) returns the most recent task visible to this app, and its top
            // activity is the screen being checked.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            String currentActivity = taskInfo.get(0).topActivity.getShortClassName();

            // If the current Activity can not be interrupted
            boolean bFound = false;
            for (String interruptableActivity : mInterruptableActivities)
            {
                // contains lets a package-qualified short name such as ".PlayActivity" match its
                // plain class name.
                if (currentActivity.contains(interruptableActivity))
                {
                    bFound = true;
                    break;
                }
            }
            if (!bFound)
            {
                return 409; // Conflict
            }

            // Extract parameters
            String body = request.getBody();
            List<NameValuePair> params = new ArrayList<>();
            // The body is parsed as UTF-8 form data. When a key repeats, the map keeps its last
            // value.
            Scanner scanner = new Scanner(body);
            URLEncodedUtils.parse(params, scanner, "UTF-8");

            // Store parameters by name
            Map<String, String> playServiceParameters = new HashMap<>(params.size());
            for (NameValuePair p : params)
            {
                playServiceParameters.put(p.getName(), p.getValue());
            }

            // P
            String publisher = playServiceParameters.containsKey("p") ? playServiceParameters.get("p") : "ENPC";

            // C
            String category = playServiceParameters.containsKey("c") ? playServiceParameters.get("c") : "ETG";

            // G
            String group = playServiceParameters.get("g");

            // Vérifie que la serie demandée existe
            if (!(new SeriesManager(MainActivity.this).isSeriesGroupAvailable(publisher, category, group)))
            {
                // Existence is checked before rights, so an unknown group answers 404 even when no
                // right is held for it.
                return 404; // Not found
            }

            // Vérifie que le right demandé existe
            if (!(new RightsManager(MainActivity.this).hasRight(publisher, category, group)))
            {
                return 403; // Forbidden
            }

            // A rejected request leaves the selection and the filters as they were.
            mPublisher = publisher;
            mCategory = category;
            mGroup = group;

            // E
            mElement = playServiceParameters.get("e");

            // Play mode
            mPlayMode = playServiceParameters.get("pl");

            // Sequence mode
            mSequenceMode = playServiceParameters.get("sq");

            // Instruction mode
            mInstructionMode = playServiceParameters.get("in");

            // Mode Show
            mShowMode = playServiceParameters.get("sh");

            // Vérifie si on est déjà dans le player (si oui, j'envoi juste une intent au player)
            if ((PlayActivity.activity != null) || (ScreenSerie.activity != null))
            {
                // When a player is open, it is only asked to finish. Its PLAYACTIVITY_FINISHED
                // reply makes the receiver launch it again with the fields stored above.
                sendMessageFinishActivity();
            }
            else
            {
                // The flag makes other /play requests return 200 without action until
                // PLAYACTIVITY_STARTED clears it.
                mbPlayActivityStarting = true;

                launchPlayActivity();
            }

            return 200; // OK
        }
    }

    //-----------------------------------------------------------------------------------------//
    // Dialogs
    //-----------------------------------------------------------------------------------------//

    /**
     * Storage not found dialog class
     */
    public static class StorageNotFoundDialogFragment extends DialogFragment
    {
        /**
         * Creates a new instance of {@link StorageNotFoundDialogFragment}.
         */
        public static StorageNotFoundDialogFragment newInstance()
        {
            StorageNotFoundDialogFragment fragment = new StorageNotFoundDialogFragment();
            // The dialog cannot be cancelled by back or, below, by an outside touch, so "Fermer"
            // is the only way out.
            fragment.setCancelable(false);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = "Impossible de trouver le chemin de stockage des médias.\n\n" + "Vérifiez la présence de la carte SD.\n" + "Si le problème persiste veuillez contacter le SAV.";

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton("Fermer", (dialogInterface, which) ->
            {
                Context context = getContext();
                // When the fragment has no context, the process is killed directly instead of
                // going through the server stop.
                if (context != null)
                {
                    // Stop embedded server and close the application
                    ServerService.stopServer(context, false);
                    getActivity().finishAffinity();
                }
                else
                {
                    // Ferme l'application
                    Process.killProcess(Process.myPid());
                }
            }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    /**
     * Install dialog class
     */
    public static class InstallDialogFragment extends DialogFragment
    {
        public static InstallDialogFragment newInstance(String fileName)
        {
            InstallDialogFragment fragment = new InstallDialogFragment();
            // Supply fileName as an argument
            Bundle args = new Bundle();
            args.putString("fileName", fileName);

            fragment.setArguments(args);
            fragment.setCancelable(false);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Get the fileName
            String fileName = getArguments().getString("fileName");

            String message = "Une mise à jour de Virtuel'Box est disponible.\n" + "Nous allons l'installer.";

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton("Fermer", (dialogInterface, which) ->
            {
                // Installe le fichier en arrière plan
                if (fileName != null)
                {
                    Context context = getContext();

                    if (context != null)
                    {
                        // Installation runs only when both a file name and a context are present.
                        // Otherwise "Fermer" just closes the dialog.
                        ApkInstaller.installAPK(fileName, context.getApplicationContext());
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
