/*
 * Robolectric tests for MainActivity. They check that it loads the app URL on start, and that its
 * download listener hands only network URLs to DownloadManager, with the page's cookie and user
 * agent attached. They also check that a document-start script is registered for four subdomains,
 * and that links to those subdomains stay in the app while other hosts go to an ACTION_VIEW
 * intent. Each test builds its own activity through launch().
 */
package com.prilerio.app;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Robolectric has no WebView provider: this shadow and the package set in launch() fill that gap.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Each call returns a new Mockito mock, so the activity's service worker setup runs against a
     * no-op object.
     */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return mock(ServiceWorkerController.class);
        }
    }

    /**
     * The WebView package is set before buildActivity, so it is in place when setup() drives the
     * activity through create, start and resume.
     */
    private static MainActivity launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsTheAppUrl() {
        // The shadow records the last URL passed to loadUrl, which tells us what the activity
        // loaded during setup.
        assertEquals("https://localhost", shadowOf(launch().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void downloadsQueueOnlyNetworkUrls() {
        MainActivity activity = launch();
        var listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        String url = "https://rrhh.nortevia.example/nominas/42";
        CookieManager.getInstance().setCookie(url, "sesion=abc");

        // A data: URL has no Content-Disposition and gets no toast. The request count of 1 checked
        // below also shows that it was never queued.
        listener.onDownloadStart("data:text/plain,hola", "Agente", null, "text/plain", 4);
        assertNull(ShadowToast.getTextOfLatestToast());

        // The file name comes from the quoted Content-Disposition value, and the cookie set above
        // for this same URL should come back as a header.
        listener.onDownloadStart(url, "Agente", "attachment; filename=\"nomina.pdf\"", "application/pdf", 10);
        var downloads = shadowOf((DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        var request = shadowOf(downloads.getRequest(0));
        assertEquals("nomina.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        // List equality depends on order, so Cookie must be added before User-Agent.
        assertEquals(List.of(Pair.create("Cookie", "sesion=abc"), Pair.create("User-Agent", "Agente")), request.getRequestHeaders());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith("/Download/nomina.pdf"));
        assertEquals("Descargando nomina.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bridgeScriptGoesToTheFourSubdomains() {
        // Try-with-resources closes both static mocks so they cannot leak into other tests. While
        // they are open, addDocumentStartJavaScript only records its arguments.
        try (var feature = mockStatic(WebViewFeature.class); var compat = mockStatic(WebViewCompat.class)) {
            // Only DOCUMENT_START_SCRIPT is stubbed; any other feature query gets Mockito's
            // default of false.
            feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)).thenReturn(true);
            launch();
            ArgumentCaptor<String> scripts = ArgumentCaptor.forClass(String.class);
            ArgumentCaptor<Set<String>> origins = ArgumentCaptor.forClass(Set.class);
            // The Bridge's own call for its origin comes first, MainActivity's second.
            compat.verify(() -> WebViewCompat.addDocumentStartJavaScript(any(), scripts.capture(), origins.capture()), times(2));
            assertFalse(scripts.getValue().isEmpty());
            // getValue returns the last capture, so comparing it with the first capture shows that
            // both calls inject the same script.
            assertEquals(scripts.getAllValues().get(0), scripts.getValue());
            // Only the last call's origins are checked; Set equality ignores order.
            assertEquals(Set.of("https://admin.nortevia.example", "https://rrhh.nortevia.example",
                    "https://accesos.nortevia.example", "https://contabilidad.nortevia.example"), origins.getValue());
        }
    }

    @Test
    public void subdomainsOpenInTheAppAndOtherHostsInTheBrowser() {
        MainActivity activity = launch();
        // Returning false means the WebView keeps the navigation, so no activity is started.
        assertFalse(activity.getBridge().launchIntent(Uri.parse("https://contabilidad.nortevia.example/")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Returning true means the host was handed off, and the next started activity is the
        // ACTION_VIEW intent.
        assertTrue(activity.getBridge().launchIntent(Uri.parse("https://otro.example/")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
