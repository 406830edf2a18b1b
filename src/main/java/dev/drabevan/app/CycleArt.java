/*
 * Renders the cycle widget image into a new bitmap from the snapshot that CycleData loads, and
 * appends a matching spoken description to a caller-supplied StringBuilder. draw picks a palette
 * for the theme and paints a rounded background. It then draws a ring with one arc per cycle day,
 * a marker on today's day, and a centre number with a caption. When the bitmap is at least 1.45
 * times as wide as it is tall, it also lays out a right column with a mascot image, a mask chip
 * and a forecast line. Every label goes through fit, which shrinks or truncates it to its width.
 */
package dev.drabevan.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class CycleArt {
  private CycleArt() {}

  private static final String[] MON = {"янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};

  /**
   * Returns fb when Color.parseColor throws for any reason, so one bad colour string in the
   * snapshot changes a single segment instead of aborting the whole drawing.
   */
  private static int col(String hex, int fb) {
    try { return Color.parseColor(hex); } catch (Exception e) { return fb; }
  }

  private static int textOn(int bg) {
    // Weighted red, green and blue sum scaled to 0..1; above 0.5 the background counts as light
    // and gets the dark text colour. For example, pure yellow gives (0.2126*255 + 0.7152*255)/255
    // ≈ 0.93, so it gets dark text.
    double l = (0.2126 * Color.red(bg) + 0.7152 * Color.green(bg) + 0.0722 * Color.blue(bg)) / 255.0;
    return l > 0.5 ? 0xFF1D1733 : 0xFFFFFFFF;
  }

  private static String days(long n) {
    // Russian plural from the last two digits: 11–19 always take "дней", otherwise last digit 1
    // takes "день" and 2–4 take "дня". For example, 21 → "день", 112 → "дней", 3 → "дня".
    long a = Math.abs(n) % 100, b = a % 10;
    return (a > 10 && a < 20) ? "дней" : (b == 1 ? "день" : (b > 1 && b < 5 ? "дня" : "дней"));
  }

  /** Подогнать текст под ширину w, при переполнении урезать с многоточием. */
  private static void fit(Canvas cv, String s, float cx, float y, float w, Paint p) {
    // The original size is kept so the shared paint can be restored after drawing. The loop
    // shrinks in 7% steps while the size is still above 70% of base, so base 100 goes 93, 86.5,
    // 80.4, 74.8, 69.6 and then stops.
    float base = p.getTextSize();
    while (p.measureText(s) > w && p.getTextSize() > base * 0.7f) p.setTextSize(p.getTextSize() * 0.93f);
    if (p.measureText(s) > w) {
      // Counts how many characters fit once room for the ellipsis is reserved.
      int n = p.breakText(s, true, w - p.measureText("…"), null);
      s = s.substring(0, Math.max(0, n)) + "…";
    }
    cv.drawText(s, cx, y, p);
    // The caller reuses this paint for the next label, so the size must go back to its starting
    // value.
    p.setTextSize(base);
  }

  /** Рисует художку в битмап w x h под тему. Возвращает его же + записывает текстовое описание. */
  static Bitmap draw(Context ctx, int w, int h, boolean night, StringBuilder desc) {
    // The bitmap starts fully transparent, so the corners outside the round rect stay transparent.
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas cv = new Canvas(bm);
    int bg = night ? 0xFF171D38 : 0xFFFFFFFF;
    int ink = night ? 0xFFF2EFF9 : 0xFF1D1733;
    int muted = night ? 0xFFAAA4C2 : 0xFF5D5873;
    int track = night ? 0xFF232A48 : 0xFFEEF1F6;
    int accent = night ? 0xFFFF7FA6 : 0xFFE2457C;
    Typeface tb = Typeface.create("sans-serif", Typeface.BOLD);
    Typeface tr = Typeface.create("sans-serif", Typeface.NORMAL);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    float corner = Math.min(w, h) * 0.14f;
    p.setColor(bg);
    cv.drawRoundRect(new RectF(0, 0, w, h), corner, corner, p);

    // root is null when there is no snapshot or it cannot be read; every read below checks for
    // that.
    JSONObject root = CycleData.load(ctx);
    String today = CycleData.todayIso();
    // Today's local date turned into a day count, so subtracting another day() value gives whole
    // days.
    long now = CycleData.day(today);
    // For example, 250x110 gives 250 ≥ 159.5, so the wide layout is used.
    boolean wide = w >= 1.45f * h;
    float pad = Math.min(w, h) * 0.08f;

    // --- кольцо (квадрат в левой части; сегменты по часовой стрелке) ---
    float side = wide ? h : Math.min(w, h);
    // In the wide layout the ring fills a left square as tall as the bitmap; otherwise it is
    // centred. With h=110 and pad=8.8, ringSize is 92.4.
    float ringSize = side - 2 * pad;
    float cx = wide ? pad + ringSize / 2f : w / 2f;
    float cy = h / 2f;
    // The stroke is 22% of the ring's half size, and radius sits at the stroke's centre line, so
    // the outer edge meets the ringSize boundary.
    float strokeW = ringSize / 2f * 0.22f;
    float radius = ringSize / 2f - strokeW / 2f;
    // внутренний радиус кольца, от него считаются размеры текста в центре
    float inner = ringSize / 2f - strokeW;
    // Scale unit: fixed sizes are given as if the ring were 300 px wide.
    float u = ringSize / 300f;

    JSONArray ring = root != null ? root.optJSONArray("ring") : null;
    String last = root != null ? root.optString("last", "") : "";
    String next = root != null ? root.optString("next", "") : "";
    int cycle = (ring != null && ring.length() > 0) ? ring.length() : 0;
    // since counts days from the last start; it is -1 when there is no ring or last is not a date.
    long since = (cycle > 0 && CycleData.isIso(last)) ? now - CycleData.day(last) : -1;
    // If today lies past the ring's length, the neutral branch below is drawn instead of segments.
    boolean inRing = cycle > 0 && since >= 0 && since < cycle;

    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(strokeW);
    p.setStrokeCap(Paint.Cap.BUTT);
    RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
    String centerNum, centerWord;
    boolean periodToday = false;
    if (inRing) {
      // зазор между сегментами: не больше 0.02 рад и не больше четверти сегмента
      float sweep = 360f / cycle;
      // Gap in degrees at each end of a segment. With cycle 28: 0.25/28 ≈ 0.0089 rad (under 0.02)
      // ≈ 0.51°, so each arc spans 12.86 − 1.02 ≈ 11.84°.
      float inset = (float) Math.toDegrees(Math.min(0.02, 1.0 / cycle * 0.25));
      for (int i = 0; i < cycle; i++) {
        String c = ring.optString(i, "#888888");
        boolean est = c.endsWith("*");
        // A trailing '*' marks an estimated day; it is stripped before parsing and the arc is
        // drawn at alpha 95.
        if (est) c = c.substring(0, c.length() - 1);
        p.setColor(col(c, 0xFF888888));
        // setAlpha must come after setColor, because setColor replaces the alpha too.
        if (est) p.setAlpha(95);
        float seg = sweep - inset * 2;
        // Starting at −90° puts day 0 at twelve o'clock, and Canvas angles run clockwise.
        cv.drawArc(oval, i * 360f / cycle - 90f + inset, seg, false, p);
      }
      // маркер «ты здесь» на радиусе
      double ang = Math.toRadians((since + 0.5) * 360.0 / cycle - 90.0);
      p.setColor(ink);
      p.setStrokeWidth(Math.max(2f, 4.5f * u));
      cv.drawCircle(cx + (float) (radius * Math.cos(ang)), cy + (float) (radius * Math.sin(ang)), strokeW / 2f + 5 * u, p);

      // root cannot be null here, because inRing needs a ring read from it. For example, with
      // lastDays 5, since 0–4 counts as a period day.
      periodToday = since < Math.max(1, root.optInt("lastDays", 1));
      // When next is missing, until is 0, which leads to the "~" case.
      long until = CycleData.isIso(next) ? CycleData.day(next) - now : 0;
      if (periodToday) {
        centerNum = String.valueOf(since + 1);
        centerWord = "день волны";
      } else if (until > 0) {
        centerNum = String.valueOf(until);
        centerWord = days(until) + " до волны";
      } else {
        centerNum = "~";
        centerWord = "волна рядом";
      }
    } else {
      p.setColor(track);
      cv.drawCircle(cx, cy, radius, p);
      centerNum = "?";
      centerWord = "открой трекер";
    }
    p.setStyle(Paint.Style.FILL);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(tb);
    // Numbers of two or more characters get a smaller size than a single character.
    float numSize = inner * (centerNum.length() > 1 ? 0.72f : 0.85f);
    p.setTextSize(numSize);
    p.setColor(periodToday ? accent : ink);
    // Moving the baseline down by 0.2 of the text size centres the digits on the ring's middle.
    float ny = cy + numSize * 0.2f;
    fit(cv, centerNum, cx, ny, inner * 1.6f, p);
    p.setTypeface(tr);
    p.setTextSize(inner * 0.2f);
    p.setColor(muted);
    fit(cv, centerWord, cx, ny + inner * 0.36f, inner * 1.7f, p);

    desc.append(centerNum).append(' ').append(centerWord);

    // The narrow layout shows only the ring.
    if (!wide) return bm;

    // --- правая колонка: маскот → чип маски → строка «волна ≈ дата» ---
    float rx = 2 * pad + ringSize;
    // For example, 250x110 gives rx = 17.6 + 92.4 = 110 and rw = 250 − 8.8 − 110 = 131.2.
    float rw = w - pad - rx;
    JSONObject days = root != null ? root.optJSONObject("days") : null;
    // Today's mask entry, looked up by its ISO date key.
    JSONObject todayMask = days != null ? days.optJSONObject(today) : null;
    String line;
    if (root == null) line = "Открой трекер";
    else if (root.optBoolean("sample")) line = "Пока это пример";
    else if (inRing && periodToday) line = "Сегодня волна, береги себя";
    else if (CycleData.isIso(next)) {
      // next passed isIso, so it splits into year, month and day; the day loses its leading zero
      // and the month picks its MON abbreviation.
      String[] pa = next.split("-");
      line = "Волна ≈ " + Integer.parseInt(pa[2]) + " " + MON[Integer.parseInt(pa[1]) - 1];
    } else line = "Отметь первую волну";

    Bitmap mascot = null;
    File mf = todayMask != null ? CycleData.mascot(ctx, todayMask.optString("id", "x")) : null;
    if (mf != null && mf.exists()) mascot = BitmapFactory.decodeFile(mf.getPath());
    float lineH = h * 0.10f, gap = h * 0.05f;
    float mpx = Math.min(rw * 0.5f, h * 0.4f);
    float block = (todayMask != null ? h * 0.17f + gap : 0) + lineH;
    if (mascot != null && block + mpx + gap <= h - 2 * pad) block += mpx + gap;
    else mascot = null;
    // The whole block is centred vertically.
    float y = (h - block) / 2f;
    if (mascot != null) {
      cv.drawBitmap(mascot, null, new RectF(rx, y, rx + mpx, y + mpx), new Paint(Paint.FILTER_BITMAP_FLAG));
      y += mpx + gap;
    }
    p.setTextAlign(Paint.Align.LEFT);
    if (todayMask != null) {
      String mask = todayMask.optString("n", "");
      int mc = col(todayMask.optString("c", "#cccccc"), 0xFFCCCCCC);
      p.setTypeface(tb);
      p.setTextSize(h * 0.17f * 0.5f);
      float tw = p.measureText(mask);
      // The chip is the text width plus 0.4 of the chip height on each side, capped at the column
      // width.
      float pillH = h * 0.17f, pillW = Math.min(rw, tw + pillH * 0.8f);
      p.setColor(mc);
      RectF pill = new RectF(rx, y, rx + pillW, y + pillH);
      cv.drawRoundRect(pill, pillH / 2, pillH / 2, p);
      p.setColor(textOn(mc));
      fit(cv, mask, rx + pillH * 0.4f, y + pillH * 0.34f * 2, pillW - pillH * 0.8f, p);
      y += pillH + gap;
      desc.append(". ").append(mask);
    }
    p.setTypeface(tr);
    p.setTextSize(lineH * 0.85f);
    p.setColor(muted);
    fit(cv, line, rx, y + lineH * 0.8f, rw, p);
    desc.append(". ").append(line);
    return bm;
  }
}
