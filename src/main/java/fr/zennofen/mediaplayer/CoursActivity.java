package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fr.zennofen.mediaplayer.util.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Shows one course. Its pages, in the course's COURS folder, are encrypted with the key of the
 * course's right; the local HttpServer decrypts every file the page asks for, so the links of the
 * page lead back to the same server.
 */
public class CoursActivity extends Activity {
    private static final String TAG = "CoursActivity";

    /** Intent extra for the course folder (".../COURS"). */
    public static final String EXTRA_SHARE_DIR_NAME = "share_dir_name";
    /** Intent extra for the right whose key decrypts the course. */
    public static final String EXTRA_GROUP_NAME = "group_name";

    private static final String COURS_PAGE = "index.html";

    private HttpServer mServer;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String shareDirName = intent.getStringExtra(EXTRA_SHARE_DIR_NAME);
        String groupName = intent.getStringExtra(EXTRA_GROUP_NAME);

        File page = getCoursPage(new File(shareDirName));
        if (page == null) {
            Log.e(TAG, "No course page in " + shareDirName);
            Toast.makeText(this, R.string.cours_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            // Without the right there is no key, and the course is not shown.
            Cipher cipher = new RightsManager(this).getCipher(groupName);
            if (cipher == null) {
                Log.e(TAG, "No right for " + groupName);
                Toast.makeText(this, R.string.cours_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mServer = new HttpServer(getApplicationContext());
            mServer.setCipher(cipher);
            mServer.start();
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "Unable to serve the course " + shareDirName, e);
            Toast.makeText(this, R.string.cours_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view, through the same server.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        mWebView.loadUrl(mServer.getURL(page.getPath()));
    }

    /**
     * The course's first page: index.html, else the first html file of the folder by name. Null
     * when the folder holds none.
     */
    private File getCoursPage(File coursDir) {
        File index = new File(coursDir, COURS_PAGE);
        if (index.isFile()) {
            return index;
        }
        String[] pages = coursDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".htm");
            }
        });
        if (pages == null || pages.length == 0) {
            return null;
        }
        Arrays.sort(pages);
        return new File(coursDir, pages[0]);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the course's pages before it leaves the course.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        super.onDestroy();
    }
}
