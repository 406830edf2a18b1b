package dev.drabevan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Тонкая обёртка над сайтом: WebView, вход через внешний браузер
 * и мост для данных виджета цикла.
 */
public class MainActivity extends Activity {

    static final String HOME = "https://webapp.example/";
    /**
     * Preferences file holding the pending login "state" and its creation time "at".
     */
    private static final String PREFS = "login";
    /**
     * Matched in onActivityResult to tell the file chooser's result from others.
     */
    private static final int FILE_REQ = 1;

    private WebView web;
    private ValueCallback<Uri[]> fileCb;
    // мост принимает вызовы только со своего хоста
    private volatile String curHost = "";

    /* ------------------------- жизненный цикл ------------------------- */

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        web = new WebView(this);
        web.setBackgroundColor(0xff1b1b21);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        // The suffix goes out with every request the WebView makes, so the server can tell this
        // app's requests apart.
        s.setUserAgentString(s.getUserAgentString() + " DrabevanApp/1");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // The injected download script in onPageFinished checks for window.DrabevanApp, so it does
        // nothing in pages where this name is missing.
        web.addJavascriptInterface(new Bridge(), "DrabevanApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        if (saved == null && isLoginReturn(getIntent())) {
            // вернулись из браузера (не пересоздание) — завершаем вход; при неудаче — главная
            if (!finishBrowserLogin(getIntent()))
                web.loadUrl(HOME);
        } else if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(startUrl(getIntent())); // диплинк открывает свою страницу сайта
        }
    }

    /** Своя https-страница из намерения, иначе главная */
    private static String startUrl(Intent i) {
        Uri d = i != null ? i.getData() : null;
        return d != null && "https".equals(d.getScheme()) && isOwn(d.getHost()) ? d.toString() : HOME;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Keeps getIntent in step with the newest intent the activity received.
        setIntent(i);
        if (isLoginReturn(i)) finishBrowserLogin(i);
        else if (i.getData() != null) web.loadUrl(startUrl(i));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Writes cookies to storage now, so a session from the claim page survives if the process
        // is killed in the background.
        CookieManager.getInstance().flush();
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored in the same bundle that onCreate later hands to restoreState.
        web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }

    /* --------------------------- мост ------------------------------- */

    private class Bridge {
        /**
         * JavaScript interface calls arrive on a WebView background thread, hence the volatile
         * read of curHost; the empty string set for non-https pages fails isOwn.
         */
        private boolean ok() { return isOwn(curHost); }

        @JavascriptInterface
        public String version() { return "1"; }

        /** Сохранить присланные страницей base64-байты в «Загрузки» */
        @JavascriptInterface
        public void saveFile(String name, String mime, String b64) {
            // 40,000,000 base64 chars decode to at most 30,000,000 bytes (4 chars to 3 bytes);
            // saveBytes cleans the name further.
            if (!ok() || b64 == null || b64.length() > 40_000_000) return;
            try { saveBytes(name == null ? "file" : name, mime, Base64.decode(b64, Base64.DEFAULT)); }
            catch (IllegalArgumentException ignored) { /* не base64 — игнор */ }
        }

        @JavascriptInterface
        public void setCycle(String json) {
            // The widget is refreshed only when CycleData.save returns true; input longer than
            // 200,000 chars is dropped.
            if (ok() && json != null && json.length() <= 200_000 && CycleData.save(MainActivity.this, json))
                CycleWidget.updateAll(MainActivity.this);
        }

        @JavascriptInterface
        public void setMascot(String slug, String b64) {
            // The slug must be 1 to 20 word chars or hyphens as a whole, so "red-fox" passes and
            // "../x" is rejected; 400,000 chars cap the image near 300,000 bytes.
            if (!ok() || slug == null || b64 == null || b64.length() > 400_000
                    || !slug.matches("[\\w-]{1,20}")) return;
            try {
                // Decoding runs before saveMascot is called, so bad base64 throws before anything
                // is stored.
                CycleData.saveMascot(MainActivity.this, slug, Base64.decode(b64, Base64.DEFAULT));
                CycleWidget.updateAll(MainActivity.this);
            } catch (IllegalArgumentException ignored) { /* не base64 — игнор */ }
        }
    }

    /* ----------------------- навигация и вход --------------------- */

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Covers http, mailto, intent and foreign hosts alike; returning true cancels the
            // WebView load.
            if (!"https".equals(u.getScheme()) || !isOwn(u.getHost())) {
                openOutside(u); // чужое — во внешнее приложение
                return true;
            }
            // страница входа открывается во внешнем браузере, обратно вернёт deep link drabevan://login
            if (isLoginPage(u)) {
                startBrowserLogin(u);
                return true;
            }
            // False lets the WebView load own https pages itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            Uri u = Uri.parse(url);
            // Set at the start of every load, so bridge access follows the page now loading.
            curHost = "https".equals(u.getScheme()) && u.getHost() != null ? u.getHost() : "";
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Persists cookies after each page, including the one set by the claim page.
            CookieManager.getInstance().flush();
            // Installs once per document (window.__sbdl) and only when the bridge exists. Anchors
            // with a download attribute and a blob: or data: href, clicked by the user or through
            // click(), are fetched, read as a data URL, cut after the first comma and sent to
            // saveFile, since download() ignores blob: URLs.
            view.evaluateJavascript(
                    "(function(){if(window.__sbdl||!window.DrabevanApp)return;window.__sbdl=1;" +
                    "function go(a){var h=a.href||'';if(!/^(blob:|data:)/.test(h))return false;" +
                    "fetch(h).then(function(r){return r.blob()}).then(function(b){var f=new FileReader();" +
                    "f.onload=function(){DrabevanApp.saveFile(a.getAttribute('download')||'file',b.type||" +
                    "'application/octet-stream',String(f.result).split(',')[1])};f.readAsDataURL(b)});return true}" +
                    "var c=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){" +
                    "if(this.hasAttribute('download')&&go(this))return;return c.apply(this,arguments)};" +
                    "document.addEventListener('click',function(e){var a=e.target.closest&&" +
                    "e.target.closest('a[download]');if(a&&go(a))e.preventDefault()},true)})()", null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only a failed main page is replaced; failed images or scripts are left alone.
            if (!req.isForMainFrame()) return;
            // The URL sits inside a single-quoted string in the onclick handler, so backslashes
            // are removed and quotes percent-encoded; the retry button reloads it.
            String safe = req.getUrl().toString().replace("\\", "").replace("'", "%27");
            view.loadDataWithBaseURL(null,
                    "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>" +
                    "<body style='margin:0;background:#1b1b21;color:#eee;font:16px sans-serif;" +
                    "display:flex;align-items:center;justify-content:center;height:100vh;text-align:center'>" +
                    "<div><p style='font-size:20px;font-weight:700'>Нет связи с webapp.example</p>" +
                    "<p style='color:#aaa'>Проверь интернет и попробуй ещё раз.</p>" +
                    "<button onclick=\"location.href='" + safe + "'\" style='font:600 16px sans-serif;" +
                    "padding:12px 24px;border:0;border-radius:10px;background:#f3aaff;color:#1b1b21'>Обновить</button></div>",
                    "text/html", "utf-8", req.getUrl().toString());
        }
    }

    /** Свой домен и его поддомены */
    static boolean isOwn(String host) {
        // The leading dot makes "a.webapp.example" match and "xwebapp.example" not.
        return host != null && (host.equals("webapp.example") || host.endsWith(".webapp.example"));
    }

    /** /login как точка входа (/login, /login/, /register); /login/app и /login/2fa — ок в WebView */
    private static boolean isLoginPage(Uri u) {
        String p = u.getPath() == null ? "" : u.getPath();
        // /login, /login/ and /register give true; /login/app/claim, /login/2fa and /registration
        // give false; a null path gives false.
        return !p.startsWith("/login/app") && !p.startsWith("/login/2fa")
                && (p.equals("/login") || p.startsWith("/login/") || p.equals("/register"));
    }

    /** Открыть страницу входа во внешнем браузере */
    private void startBrowserLogin(Uri fromLogin) {
        String nxt = fromLogin.getQueryParameter("next");
        // Only a same-site path is kept, and "//host" is a protocol-relative URL; otherwise the
        // current WebView path is used, so a login link seen on /builds without next yields
        // next=/builds, and query strings are dropped.
        if (nxt == null || !nxt.startsWith("/") || nxt.startsWith("//")) {
            Uri cur = Uri.parse(web.getUrl() != null ? web.getUrl() : HOME);
            nxt = isOwn(cur.getHost()) && cur.getPath() != null && !isLoginPage(cur)
                    ? cur.getPath() : "/";
        }
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder st = new StringBuilder();
        // 16 random bytes give a 32-char lowercase hex state.
        for (byte b : raw) st.append(String.format("%02x", b & 0xff));
        // Stored before the browser opens, so it survives if the process dies while the user is
        // away.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("state", st.toString()).putLong("at", System.currentTimeMillis()).apply();
        openOutside(Uri.parse(HOME + "login/app").buildUpon()
                .appendQueryParameter("state", st.toString())
                .appendQueryParameter("next", nxt).build());
        toast("Войди в браузере и нажми «Вернуться в приложение»");
    }

    private static boolean isLoginReturn(Intent i) {
        Uri u = i == null ? null : i.getData();
        return u != null && "drabevan".equals(u.getScheme()) && "login".equals(u.getHost());
    }

    /** Вернулись из браузера — обменять одноразовый код на вход в WebView */
    private boolean finishBrowserLogin(Intent i) {
        // getData is non-null here because callers first pass isLoginReturn.
        String code = i.getData().getQueryParameter("code");
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String state = p.getString("state", null);
        // Valid for 30 × 60,000 = 1,800,000 ms; a missing "at" reads as 0 and counts as stale.
        boolean fresh = state != null && System.currentTimeMillis() - p.getLong("at", 0) < 30 * 60_000L;
        // Cleared before the checks, so every return link uses up the state and a repeated link
        // fails.
        p.edit().remove("state").remove("at").apply(); // одноразово
        // A code must be 10 to 80 word chars or hyphens.
        if (code == null || state == null || !fresh || !code.matches("[\\w-]{10,80}")) {
            toast("Вход устарел, нажми «Войти» ещё раз");
            return false;
        }
        web.loadUrl(Uri.parse(HOME + "login/app/claim").buildUpon()
                .appendQueryParameter("code", code)
                .appendQueryParameter("state", state).build().toString());
        return true;
    }

    private void openOutside(Uri u) {
        try {
            // intent: URIs become real Intents; with BROWSABLE added and component and selector
            // cleared, only activities that accept browsable links can receive them.
            Intent it = "intent".equals(u.getScheme())
                    ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, u);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setComponent(null);
            it.setSelector(null);
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, "Нечем открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    /* --------------------- <input type=file> и загрузки ------------- */

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser still pending is answered with null, which tells its page nothing was
            // picked, before the new callback takes its place.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            try {
                startActivityForResult(p.createIntent(), FILE_REQ);
                return true;
            } catch (ActivityNotFoundException e) {
                // Cleared and answered so no callback is left pending when no picker app exists.
                fileCb = null;
                cb.onReceiveValue(null);
                return false;
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Other request codes, or a result with no pending callback, go to the superclass.
        if (req == FILE_REQ && fileCb != null) {
            // parseResult gives null on cancel, which the page sees as no file chosen.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCb = null;
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    private void download(String url, String ua, String cd, String mime) {
        // For "data:image/png;base64,AAAA" the header before the comma contains ";base64" and the
        // part after it is decoded; non-base64 data URLs save nothing.
        if (url.startsWith("data:")) {   // data:-ссылка: base64-байты прямо в URL
            int c = url.indexOf(',');
            if (c > 0 && url.substring(0, c).contains(";base64"))
                try { saveBytes("file", mime, Base64.decode(url.substring(c + 1), Base64.DEFAULT)); }
                catch (IllegalArgumentException ignored) { /* не base64 — игнор */ }
            return;
        }
        // Only http and https reach DownloadManager; blob: links are left to the injected script.
        if (!url.startsWith("http")) return;
        String name = URLUtil.guessFileName(url, cd, mime);
        try {
            var r = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside the WebView, so the page's cookies and user agent
            // are copied for the same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", ua);
            r.setMimeType(mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder; below it, to the app's own
            // external Downloads folder, as saveBytes does.
            if (Build.VERSION.SDK_INT >= 29)
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            else
                r.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "Скачивается: " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // If the request cannot be built or queued, the link is handed to an outside app.
            openOutside(Uri.parse(url));
        }
    }

    private void saveBytes(String name, String mime, byte[] data) {
        // Replaces \ / : * ? " < > | with underscores, so "a/b:c.txt" becomes "a_b_c.txt".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_"); // в имени не должно быть пути
        if (name.isEmpty()) name = "file";
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                var cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE,
                        mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // insert returns null when the entry cannot be created; the exception sends it to
                // the failure toast.
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) throw new IllegalStateException();
                try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(data); }
            } else {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                try (OutputStream os = new FileOutputStream(new File(dir, name))) { os.write(data); }
            }
            toast("Сохранено в «Загрузки»: " + name);
        } catch (Exception e) {
            toast("Не получилось сохранить файл");
        }
    }

    private void toast(String msg) {
        // saveBytes can run on the bridge thread, and a Toast must be shown from the UI thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }
}
