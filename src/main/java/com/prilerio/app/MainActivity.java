/*
 * Hosts the Capacitor web app and extends it in two ways during creation: it tries to make the
 * bridge's native script run on four fixed HTTPS origins, and it sends WebView downloads to the
 * system download service. The bridge is only read after super.onCreate has run, and a failed
 * injection is logged without stopping startup.
 */
package com.prilerio.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any error here is caught and logged, so the download listener below is installed even
        // when injection fails.
        injectBridgeInSubdomains();

        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only http and https URLs are passed on, so other schemes such as blob or data are
            // dropped without a message.
            if (!URLUtil.isNetworkUrl(url)) {
                return;
            }

            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // The WebView's cookies for this URL and its user agent are copied, so the download
            // service sends them as the page would, and the file is saved in the public Downloads
            // folder under the guessed name.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            Toast.makeText(this, "Descargando " + fileName, Toast.LENGTH_SHORT).show();
        });
    }

    private void injectBridgeInSubdomains() {
        try {
            // Without document-start script support, no origin receives the bridge.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                return;
            }

            // The bridge's JS injector is not public, so it is read through reflection
            // to load the same script on the listed origins.
            Method getJSInjectorMethod = Bridge.class.getDeclaredMethod("getJSInjector");
            getJSInjectorMethod.setAccessible(true);
            Object jsInjector = getJSInjectorMethod.invoke(getBridge());
            // A null injector leaves no script to copy, so nothing is added.
            if (jsInjector == null) {
                return;
            }

            Method getScriptStringMethod = jsInjector.getClass().getDeclaredMethod("getScriptString");
            getScriptStringMethod.setAccessible(true);
            String bridgeScript = (String) getScriptStringMethod.invoke(jsInjector);

            // The script runs at document start only in frames whose origin exactly matches one of
            // these four.
            WebViewCompat.addDocumentStartJavaScript(
                    getBridge().getWebView(),
                    bridgeScript,
                    new HashSet<>(Arrays.asList(
                            "https://admin.nortevia.example",
                            "https://rrhh.nortevia.example",
                            "https://accesos.nortevia.example",
                            "https://contabilidad.nortevia.example"
                    ))
            );
        } catch (Throwable error) {
            Log.w("NORTEVIA", "No se pudo inyectar el puente en subdominios", error);
        }
    }
}
