/*
 * Drives CycleWidget under Robolectric with native graphics. Each test places one widget, stores a
 * cycle snapshot through CycleData, sends the broadcast Android would send and runs the main
 * looper. It then reads the rendered ImageView: the content description is the text check, the
 * bitmap size shows the layout chosen for the widget's size, and pixel scans check the colours
 * drawn. Every helper works on the widget id set by place, which runs before each test.
 */
package dev.drabevan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The widget as Android updates, resizes and taps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CycleWidgetTest {
  private final Application ctx = RuntimeEnvironment.getApplication();
  private final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
  /**
   * Widget placed by place; send, img and bitmap all address it.
   */
  private int id;

  /**
   * Placing the widget already renders it, since the first test reads the view without sending
   * anything.
   */
  @Before public void place() { id = shadowOf(mgr).createWidget(CycleWidget.class, R.layout.widget_cycle); }

  private ImageView img() { return shadowOf(mgr).getViewFor(id).findViewById(R.id.img); }
  /**
   * The widget is expected to draw everything into one bitmap on the image view; any other
   * drawable type fails this cast with ClassCastException.
   */
  private Bitmap bitmap() { return ((BitmapDrawable) img().getDrawable()).getBitmap(); }
  /**
   * Offsets count from CycleData.todayIso, so they match the day the widget treats as today; for
   * example day(-1) is yesterday as an ISO date.
   */
  private static String day(int offset) { return LocalDate.parse(CycleData.todayIso()).plusDays(offset).toString(); }

  /** The broadcast Android sends to the provider declared in the manifest. */
  private String send(Intent i) {
    // The explicit class targets the provider, and the id goes in both extras: AppWidgetProvider
    // reads the array on updates and the single id on options changes.
    ctx.sendBroadcast(i.setClass(ctx, CycleWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id})
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    // Broadcasts are delivered on the main looper, so idling it runs the provider before the view
    // is read back.
    shadowOf(Looper.getMainLooper()).idle();
    return img().getContentDescription().toString();
  }

  private String show(String json) {
    // A fixture that CycleData refuses fails here, so it is not mistaken for a rendering result.
    assertTrue(CycleData.save(ctx, json));
    return send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
  }

  /** A 28-day ring that started `since` days ago, with the rest of the snapshot after it. */
  private static String ring(int since, String more) {
    // Builds 28 ring entries: 27 of one colour and a last one marked with an asterisk. The start
    // date is since days ago and lastDays is fixed at 5; more is spliced in before the closing
    // brace.
    return "{\"ring\":[" + "\"#e2457c\",".repeat(27) + "\"#cccccc*\"],\"last\":\"" + day(-since) + "\",\"lastDays\":5" + more + "}";
  }

  private static boolean has(Bitmap b, int color) {
    // Scans every pixel until a match; this is cheap at widget sizes such as 250 by 110.
    for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) return true;
    return false;
  }

  @Test public void noDataAsksToOpenTheTracker() {
    // Nothing has been saved, so the widget shows the no-data text at the default 250 by 110 size.
    assertEquals("? открой трекер. Открой трекер", img().getContentDescription().toString());
    assertEquals(250, bitmap().getWidth());
    assertEquals(110, bitmap().getHeight());
  }

  @Test public void centreTellsTheDayOfTheCycle() {
    // Cases: started 1 day ago gives day 2. Ten days in, a next date 12 or 22 days ahead gives a
    // countdown, with two word endings. A past or missing next date gives the near text. Thirty
    // days in with no next date gives the unknown marker. A sample snapshot has its own hint.
    assertEquals("2 день волны. Сегодня волна, береги себя", show(ring(1, "")));
    LocalDate next = LocalDate.parse(day(12));
    assertTrue(show(ring(10, ",\"next\":\"" + next + "\"")).startsWith("12 дней до волны. Волна ≈ " + next.getDayOfMonth() + " "));
    assertTrue(show(ring(10, ",\"next\":\"" + day(22) + "\"")).startsWith("22 дня до волны"));
    assertEquals("~ волна рядом. Волна ≈ 5 мар", show(ring(10, ",\"next\":\"2020-03-05\"")));
    assertEquals("~ волна рядом. Отметь первую волну", show(ring(10, "")));
    assertEquals("? открой трекер. Отметь первую волну", show(ring(30, "")));
    assertEquals("? открой трекер. Пока это пример", show("{\"sample\":true}"));
  }

  @Test public void wideLayoutShowsMaskChipAndMascot() throws Exception {
    Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    // Writes an 8 by 8 red PNG to the file CycleData.mascot gives for the slug fox, which today's
    // entry below refers to.
    try (FileOutputStream out = new FileOutputStream(CycleData.mascot(ctx, "fox"))) { red.compress(Bitmap.CompressFormat.PNG, 100, out); }
    // Today's entry supplies the mascot id, a name that joins the description, and a colour for
    // the chip.
    String days = ",\"days\":{\"" + day(0) + "\":{\"id\":\"fox\",\"n\":\"Лиса\",\"c\":\"#00aa00\"}}";
    assertEquals("~ волна рядом. Лиса. Отметь первую волну", show(ring(10, days)));
    // Both the mascot's red and the entry's colour, as opaque ARGB, must appear somewhere in the
    // bitmap.
    assertTrue(has(bitmap(), Color.RED));
    assertTrue(has(bitmap(), 0xFF00AA00));
  }

  @Test public void resizedWidgetGetsItsSizeAndNarrowLayout() {
    CycleData.save(ctx, ring(1, ""));
    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 120);
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130);
    // Android reports min width and max height for the resized widget; the bitmap must take
    // exactly these, 120 by 130.
    mgr.updateAppWidgetOptions(id, opts);
    // In the narrow layout the description holds only the centre text, without the wide layout's
    // second sentence.
    assertEquals("2 день волны", send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, opts)));
    assertEquals(120, bitmap().getWidth());
    assertEquals(130, bitmap().getHeight());
  }

  @Test public void nightModeSwitchesThePalette() {
    Bitmap b = bitmap();
    // Samples 3 px in from the right edge at mid height on the default no-data render.
    assertEquals(Color.WHITE, b.getPixel(b.getWidth() - 3, b.getHeight() / 2));
    // The night qualifier affects only later renders, so the widget must be updated again before
    // sampling.
    RuntimeEnvironment.setQualifiers("+night");
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    b = bitmap();
    assertEquals(0xFF171D38, b.getPixel(b.getWidth() - 3, b.getHeight() / 2));
  }

  @Test public void tapOpensTheCyclePage() {
    // The click fires the intent attached to the image, and Robolectric records the activity it
    // starts.
    img().performClick();
    Intent open = shadowOf(ctx).getNextStartedActivity();
    MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(MainActivity.HOME + "cycle/", shadowOf(web).getLastLoadedUrl());
  }
}
