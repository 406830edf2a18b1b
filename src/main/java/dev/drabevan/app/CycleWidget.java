/*
 * Pushes the CycleArt bitmap to every placed instance of the widget. Updates arrive from the
 * system through onUpdate and option changes, or from app code through updateAll. Each one goes
 * through update, which works out a pixel size from the host's reported options, renders the
 * image, and sets the image, content description and tap intent on a RemoteViews.
 */
package dev.drabevan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Виджет «Календарь цикла» (AppWidgetProvider). Рисует художку виджета в битмап (CycleArt) и
 * показывает его в ImageView, подгоняя под текущий размер из appWidgetOptions.
 */
public class CycleWidget extends AppWidgetProvider {

  /** Перерисовать все размещённые виджеты календаря. */
  static void updateAll(Context c) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    int[] ids = mgr.getAppWidgetIds(new ComponentName(c, CycleWidget.class));
    for (int id : ids) update(c, mgr, id);
  }

  @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) update(ctx, mgr, id);
  }

  @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
    update(ctx, mgr, id);
  }

  private static void update(Context ctx, AppWidgetManager mgr, int id) {
    Bundle opts = mgr.getAppWidgetOptions(id);
    // Uses the minimum width and maximum height in dp; if either is missing, it falls back to
    // 250x110.
    int minW = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) : 0;
    int maxH = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) : 0;
    if (minW <= 0 || maxH <= 0) { minW = 250; maxH = 110; } // размер по умолчанию, если опции не заданы
    float dp = ctx.getResources().getDisplayMetrics().density;
    float fw = minW * dp, fh = maxH * dp;
    // Converts dp to px, then scales so the longer side is at most 900 px while keeping the aspect
    // ratio. For example, 250x110 at density 4 gives 1000x440, k = 0.9, and the result is 900x396;
    // at density 3 it gives 750x330 with k = 1.
    float k = Math.min(1f, 900f / Math.max(fw, fh));
    int w = Math.max(60, Math.round(fw * k));
    int h = Math.max(60, Math.round(fh * k));
    // Follows the current night mode, so the palette matches the system theme.
    boolean night = (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    StringBuilder desc = new StringBuilder();
    Bitmap bm = CycleArt.draw(ctx, w, h, night, desc);
    RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_cycle);
    rv.setImageViewBitmap(R.id.img, bm);
    rv.setContentDescription(R.id.img, desc.toString());
    // The target is MainActivity, with a view URI as its data. Request code 0 with
    // FLAG_UPDATE_CURRENT gives all widget instances one shared PendingIntent.
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.HOME + "cycle/"), ctx, MainActivity.class);
    rv.setOnClickPendingIntent(R.id.img,
        PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    mgr.updateAppWidget(id, rv);
  }
}
