/*
 * Stores the widget snapshot as a JSON file in the app's files directory, plus one PNG per mascot
 * id, and provides the date helpers the renderer uses. save and saveMascot both go through write,
 * which writes a .tmp sibling and then renames it into place. Dates are compared as UTC day counts
 * from day(); todayIso gives the local date in the same format, so the two combine directly.
 */
package dev.drabevan.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * cycle.json — снимок состояния календаря для виджета (файл в filesDir).
 * Поля: ring (цвета по дням цикла, '*' = оценочное), last/next (ISO), lastDays, days
 *   {дата: {id, n, c}} для «маска дня» в виджете, sample (показан пример вместо реальных данных).
 */
final class CycleData {
  private CycleData() {}

  private static File file(Context c) { return new File(c.getFilesDir(), "cycle.json"); }

  /** Файл картинки маскота по id маски. */
  static File mascot(Context c, String maskId) { return new File(c.getFilesDir(), "mascot_" + maskId + ".png"); }

  /** Валидирует и атомарно сохраняет снимок. true = принято. */
  static boolean save(Context c, String json) {
    try {
      // Parsing only rejects invalid JSON before anything is written; on any failure the old file
      // stays and false is returned.
      new JSONObject(json);
      write(file(c), json.getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) { return false; }
  }

  static void saveMascot(Context c, String maskId, byte[] png) {
    // Failures are ignored; a missing file only means no mascot gets drawn.
    try { write(mascot(c, maskId), png); } catch (Exception ignored) {}
  }

  static JSONObject load(Context c) {
    File f = file(c);
    // Returns null when the file is absent and also on any read or parse error.
    if (!f.exists()) return null;
    try (InputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
      return new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) { return null; }
  }

  private static void write(File dst, byte[] bytes) throws Exception {
    File tmp = new File(dst.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); }
    // If the rename fails, the destination is deleted and the rename retried once; a second
    // failure throws, which save turns into false.
    if (!tmp.renameTo(dst)) { dst.delete(); if (!tmp.renameTo(dst)) throw new IllegalStateException(); }
  }

  /** ISO-дата (YYYY-MM-DD) → число дней от эпохи. */
  static long day(String iso) {
    String[] p = iso.split("-");
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // clear() zeroes the time fields, so the millisecond value is an exact multiple of a day and
    // division gives the epoch day: the epoch date itself gives 0 and each following day adds 1.
    // The month is 0-based in Calendar.
    c.clear();
    c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    return c.getTimeInMillis() / 86400000L;
  }

  /** Сегодняшняя дата по местным часам. */
  static String todayIso() {
    Calendar c = Calendar.getInstance();
    // Locale.US keeps ASCII digits, so the result passes isIso and parses in day().
    return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Checks only the digit pattern, not whether the month or day are in range.
   */
  static boolean isIso(String s) { return s != null && s.matches("\\d{4}-\\d\\d-\\d\\d"); }
}
