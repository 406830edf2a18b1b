/*
 * Starts MainActivity through Robolectric the way Android would: from the launcher, a link, a
 * shortcut or a new intent. It then checks what the WebView loads, which navigations stay in the
 * app and which leave as browsable intents, and the login round trip through the browser. It also
 * covers the offline page, back handling, lifecycle, file choosing, downloads and the DrabevanApp
 * JavaScript bridge. The controller, activity and WebView live in fields that start, and bind
 * after recreate, must refresh. Bridge calls first report a page start at a URL, because the tests
 * expect calls from pages outside the site to be ignored.
 */
package dev.drabevan.app;

import static dev.drabevan.app.MainActivity.HOME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** MainActivity, started the way Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowParams.class)
public class MainActivityTest {
  /** Android's WebView provider answers parseResult; Robolectric has none. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowParams {
    /**
     * Only an OK result with data yields a one-element array of its URI; a cancel or missing data
     * yields null, which the page then receives.
     */
    @Implementation protected static Uri[] parseResult(int res, Intent data) {
      return res == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }

  /**
   * Expected toast whenever a login return is refused: expired, malformed or already used.
   */
  private static final String STALE = "Вход устарел, нажми «Войти» ещё раз";
  /**
   * Replaced by every start and, through bind, after recreate, since each build makes a new
   * activity and WebView.
   */
  private ActivityController<MainActivity> ctl;
  private MainActivity act;
  private WebView web;

  private void start(Intent i) {
    ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
    bind();
  }

  private void bind() {
    act = ctl.get();
    // The WebView is taken as the first child of the content root, so the activity must set it as
    // its first content view.
    web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Same intent the launcher sends when the app icon is tapped.
   */
  private void launch() { start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())); }
  private static Context app() { return RuntimeEnvironment.getApplication(); }
  private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }
  private String loaded() { return shadowOf(web).getLastLoadedUrl(); }
  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  private Intent started() { return shadowOf(act).getNextStartedActivity(); }

  /**
   * Only the URL and main-frame flag vary; every request is a GET with a gesture and no redirect.
   */
  private static WebResourceRequest req(String url, boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * True means the activity took the navigation away from the WebView; false lets the WebView load
   * it.
   */
  private boolean tap(String url) { return client().shouldOverrideUrlLoading(web, req(url, true)); }

  /** Calls the bridge the WebView holds, as the page's JavaScript does, from a page at url. */
  private Object call(String url, String method, Object... args) throws Exception {
    // Records url as the current page before the bridge method runs, so origin checks see that
    // page.
    client().onPageStarted(web, url, null);
    Object bridge = shadowOf(web).getJavascriptInterface("DrabevanApp");
    // Invokes the first public method with that name, ignoring overloads, passing args unchanged.
    for (Method m : bridge.getClass().getMethods())
      if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(bridge, args); }
    throw new NoSuchMethodException(method);
  }

  /** What Android's media provider gives the first insert into Downloads. */
  private ByteArrayOutputStream downloads() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Bytes the activity writes to its first saved download land in out.
    shadowOf(act.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), out);
    return out;
  }

  private List<String> savedNames() {
    List<String> names = new ArrayList<>();
    // Adds one display name per recorded insert; a save that never inserts adds nothing.
    for (var s : shadowOf(act.getContentResolver()).getInsertStatements())
      names.add(s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    return names;
  }

  /** A CycleWidget placed on the home screen: its ImageView. */
  private ImageView placedWidget() {
    AppWidgetManager mgr = AppWidgetManager.getInstance(act);
    // Placing the widget renders it once; later redraws by the activity update this same view.
    return shadowOf(mgr).getViewFor(shadowOf(mgr).createWidget(CycleWidget.class, R.layout.widget_cycle)).findViewById(R.id.img);
  }

  @Test public void launchLoadsHomeWithBridge() {
    launch();
    // Launch loads HOME with JavaScript and DOM storage on, the app marker added to the user
    // agent, and the bridge attached.
    assertEquals(HOME, loaded());
    assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" DrabevanApp/1"));
    assertNotNull(shadowOf(web).getJavascriptInterface("DrabevanApp"));
  }

  @Test public void siteLinksAndShortcutsOpenTheirPage() throws Exception {
    // The manifest must route https site links to MainActivity.
    assertEquals(MainActivity.class.getName(),
        app().getPackageManager().resolveActivity(view("https://webapp.example/x"), 0).activityInfo.name);
    // An https subdomain loads as given; plain http and foreign hosts fall back to HOME.
    start(view("https://a.webapp.example/x"));
    assertEquals("https://a.webapp.example/x", loaded());
    start(view("http://webapp.example/x"));
    assertEquals(HOME, loaded());
    start(view("https://evil.example/"));
    assertEquals(HOME, loaded());
    // Single task means a later link reaches the running activity as a new intent, which
    // ctl.newIntent simulates.
    assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, act.getPackageManager().getActivityInfo(act.getComponentName(), 0).launchMode);
    ctl.newIntent(view("https://webapp.example/builds"));
    assertEquals("https://webapp.example/builds", loaded());

    XmlResourceParser x = act.getResources().getXml(R.xml.shortcuts);
    String ns = "http://schemas.android.com/apk/res/android";
    int n = 0;
    // Starts the activity exactly as each intent element in the shortcuts XML describes; each must
    // load its data URL, and there must be three.
    for (int e; (e = x.next()) != XmlPullParser.END_DOCUMENT; ) {
      if (e != XmlPullParser.START_TAG || !x.getName().equals("intent")) continue;
      String data = x.getAttributeValue(ns, "data");
      start(new Intent(x.getAttributeValue(ns, "action"), Uri.parse(data))
          .setClassName(x.getAttributeValue(ns, "targetPackage"), x.getAttributeValue(ns, "targetClass")));
      assertEquals(data, loaded());
      n++;
    }
    assertEquals(3, n);
  }

  @Test public void ownPagesStayAndTheRestGoToOtherApps() {
    launch();
    // A site page stays in the WebView and starts nothing.
    assertFalse(tap("https://webapp.example/builds"));
    assertNull(started());
    // http, foreign hosts and intent URIs all leave as plain VIEW intents in the browsable
    // category; any component or selector in an intent URI is not carried over.
    for (String url : new String[] {"http://webapp.example/x", "https://evil.example/", "intent://x#Intent;scheme=https;component=com.evil/.A;end"}) {
      assertTrue(tap(url));
      Intent out = started();
      assertEquals(Intent.ACTION_VIEW, out.getAction());
      assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
      assertNull(out.getComponent());
      assertNull(out.getSelector());
    }
    // From here startActivity fails when no app can handle the intent; the activity must catch
    // that and show a toast.
    shadowOf(act.getApplication()).checkActivities(true);
    assertTrue(tap("mailto:a@b.example"));
    assertEquals("Нечем открыть ссылку", ShadowToast.getTextOfLatestToast());
  }

  @Test public void loginGoesThroughTheBrowserAndBack() {
    start(view("https://webapp.example/builds"));
    // The claim URL loads in the WebView; only the login page itself goes to the browser.
    assertFalse(tap("https://webapp.example/login/app/claim?code=x"));
    assertTrue(tap("https://webapp.example/login"));
    Uri out = started().getData();
    // The browser is sent to login/app with next set to the current page's path and a state of 32
    // hex digits.
    assertEquals(HOME + "login/app", out.buildUpon().clearQuery().build().toString());
    assertEquals("/builds", out.getQueryParameter("next"));
    String state = out.getQueryParameter("state");
    assertTrue(state.matches("[0-9a-f]{32}"));

    // The app-scheme return carries the code; the activity loads the claim URL with that code and
    // the saved state.
    ctl.newIntent(view("drabevan://login?code=abcdef123456"));
    assertEquals(HOME + "login/app/claim?code=abcdef123456&state=" + state, loaded());
    // Replaying the same return is refused, so the pending state can be used only once.
    ctl.newIntent(view("drabevan://login?code=abcdef123456"));
    assertEquals(STALE, ShadowToast.getTextOfLatestToast());

    // Register also goes through the browser and keeps its own next parameter.
    assertTrue(tap("https://webapp.example/register?next=/alerts"));
    assertEquals("/alerts", started().getData().getQueryParameter("next"));
  }

  @Test public void staleOrMalformedLoginReturnIsRefused() {
    launch();
    tap("https://webapp.example/login/");
    // Backdates the pending login by 31 minutes in the login preferences, which the activity must
    // treat as expired and answer by staying on HOME.
    act.getSharedPreferences("login", 0).edit().putLong("at", System.currentTimeMillis() - 31 * 60_000L).commit();
    ctl.newIntent(view("drabevan://login?code=abcdef123456"));
    assertEquals(STALE, ShadowToast.getTextOfLatestToast());
    assertEquals(HOME, loaded());

    tap("https://webapp.example/login/");
    ShadowToast.reset();
    // The code bad is refused even though a fresh login is pending.
    ctl.newIntent(view("drabevan://login?code=bad"));
    assertEquals(STALE, ShadowToast.getTextOfLatestToast());

    // A new activity started directly by a return link also loads HOME and shows the same toast.
    start(view("drabevan://login?code=abcdef123456"));
    assertEquals(HOME, loaded());
    assertEquals(STALE, ShadowToast.getTextOfLatestToast());
  }

  @Test public void failedMainPageShowsOfflinePage() {
    launch();
    // Errors on subresources are ignored, so no offline page replaces the document.
    client().onReceivedError(web, req("https://webapp.example/a.png", false), null);
    assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
    // The quote in this URL must be percent-encoded inside the offline page's inline retry
    // handler, as the assertion below checks.
    client().onReceivedError(web, req("https://webapp.example/it's", true), null);
    String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
    assertTrue(page.contains("Нет связи с webapp.example"));
    assertTrue(page.contains("location.href='https://webapp.example/it%27s'\""));
    assertTrue(page.contains(">Обновить</button>"));
  }

  @Test public void backGoesBackInHistoryThenCloses() {
    launch();
    // Back first walks the WebView's history, and finishes the activity only when no history is
    // left.
    shadowOf(web).setCanGoBack(true);
    act.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(act.isFinishing());
    shadowOf(web).setCanGoBack(false);
    act.onBackPressed();
    assertTrue(act.isFinishing());
  }

  @Test public void pageSurvivesRecreationAndPause() {
    start(view("https://webapp.example/builds"));
    // Pause and resume must reach the WebView, and recreate must restore the pushed entry rather
    // than reload the start link.
    shadowOf(web).pushEntryToHistory("https://webapp.example/alerts");
    ctl.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    ctl.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    ctl.recreate();
    bind();
    assertEquals("https://webapp.example/alerts", loaded());
  }

  @Test public void fileChooserHandsThePickOrNullToThePage() {
    launch();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> got = new ArrayList<>();
    // Replies are appended in order, so got.get(i) is the i-th reply, null included.
    ValueCallback<Uri[]> cb = got::add;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
    Uri picked = Uri.parse("content://files/1");
    // True promises a later callback; the picker's result passes through parseResult to the page.
    assertTrue(chrome.onShowFileChooser(web, cb, params));
    shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, got.get(0));
    assertTrue(chrome.onShowFileChooser(web, cb, params));
    shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got.get(1));

    // With no picker app the chooser returns false but still answers null, so the page is not left
    // waiting.
    shadowOf(act.getApplication()).checkActivities(true);
    assertFalse(chrome.onShowFileChooser(web, cb, params));
    assertNull(got.get(2));
  }

  @Test public void downloadsGoToDownloadManagerOrDownloads() {
    launch();
    CookieManager.getInstance().setCookie(HOME, "sid=42");
    // An http download goes to DownloadManager with the site cookie and the page's user agent. It
    // is saved under Download with the name from Content-Disposition, and a toast names it.
    shadowOf(web).getDownloadListener().onDownloadStart("https://webapp.example/f/report.pdf", "UA/1",
        "attachment; filename=\"report.pdf\"", "application/pdf", 3);
    DownloadManager dm = act.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(dm).getRequestCount());
    var r = shadowOf(shadowOf(dm).getRequest(0));
    assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
    assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
    assertTrue(r.getDestination().getPath().endsWith("/Download/report.pdf"));
    assertEquals("Скачивается: report.pdf", ShadowToast.getTextOfLatestToast());

    ByteArrayOutputStream out = downloads();
    // data URLs are decoded and written through MediaStore Downloads, named file when no
    // disposition is given; the second URL's invalid base64 adds no insert.
    shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,aGk=", "UA/1", null, "text/plain", 2);
    shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,a", "UA/1", null, "text/plain", 1);
    assertEquals("hi", out.toString());
    assertEquals(List.of("file"), savedNames());
  }

  @Test public void bridgeSavesFilesFromOwnPagesOnly() throws Exception {
    launch();
    client().onPageFinished(web, HOME);
    // Once a page finishes, the activity injects script that calls DrabevanApp.saveFile.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("DrabevanApp.saveFile("));
    ByteArrayOutputStream out = downloads();
    // Slashes and colons in the name become underscores before saving.
    call(HOME, "saveFile", "a/b:c.txt", "text/plain", "aGk=");
    assertEquals("hi", out.toString());
    assertEquals("Сохранено в «Загрузки»: a_b_c.txt", ShadowToast.getTextOfLatestToast());
    // Invalid base64 and any call from a foreign page both save nothing.
    call(HOME, "saveFile", "x.txt", "text/plain", "a");
    call("https://evil.example/", "saveFile", "y.txt", "text/plain", "aGk=");
    assertEquals(List.of("a_b_c.txt"), savedNames());
  }

  @Test public void bridgeVersionIsOne() throws Exception {
    launch();
    assertEquals("1", call(HOME, "version"));
  }

  @Test public void setCycleStoresJsonAndRedrawsWidgets() throws Exception {
    launch();
    ImageView img = placedWidget();
    File f = new File(act.getFilesDir(), "cycle.json");
    // setCycle writes the JSON unchanged to cycle.json and redraws placed widgets at once.
    call(HOME, "setCycle", "{\"sample\":true}");
    assertEquals("{\"sample\":true}", Files.readString(f.toPath()));
    assertEquals("? открой трекер. Пока это пример", img.getContentDescription().toString());
    // Unparsable JSON and calls from foreign pages leave the stored file untouched.
    call(HOME, "setCycle", "{broken");
    call("https://evil.example/", "setCycle", "{}");
    assertEquals("{\"sample\":true}", Files.readString(f.toPath()));
  }

  @Test public void setMascotStoresPngForAGoodSlugOnly() throws Exception {
    launch();
    ImageView img = placedWidget();
    Object before = img.getDrawable();
    // A valid slug and valid base64 store the decoded bytes, 5 here, and redraw the widget with a
    // new drawable.
    call(HOME, "setMascot", "red-fox", "iVBORw0=");
    assertEquals(5, CycleData.mascot(act, "red-fox").length());
    assertNotSame(before, img.getDrawable());
    new File(act.getFilesDir(), "mascot_..").mkdirs();
    // Neither a slug containing a path and dots nor undecodable data may produce a mascot file.
    call(HOME, "setMascot", "../x", "iVBORw0=");
    call(HOME, "setMascot", "cat", "a");
    assertFalse(CycleData.mascot(act, "../x").exists() || CycleData.mascot(act, "cat").exists());
  }
}
