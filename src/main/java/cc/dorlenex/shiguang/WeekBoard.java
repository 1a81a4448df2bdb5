/*
 * Draws one week as a 24-hour grid with seven day columns and lays out timed JSON items as boxes.
 * It also turns touches into a tap, a long-press move, or a long-press time selection. onDraw
 * paints the grid and refills boxes each frame, and onTouchEvent hit-tests against that map, so
 * taps match the last drawn frame. The touch fields are set on down, updated by target while
 * dragging, and read by onDraw to draw the preview band. On release the result goes to the Pick
 * callback or the menu consumer.
 */
package cc.dorlenex.shiguang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

final class WeekBoard extends View {
  /**
   * item is null when empty time was selected; a plain tap passes 0, 0 and moving false.
   */
  interface Pick {
    void open(JSONObject item, LocalDate day, int start, int end, boolean moving);
  }

  private final LocalDate monday;
  private final List<JSONObject> items;
  private final int accent;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Insertion order follows drawing order; the down handler keeps the last matching box, so among
   * overlapping boxes the one drawn latest wins.
   */
  private final Map<JSONObject, RectF> boxes = new LinkedHashMap<>();
  private final Consumer<JSONObject> menu;
  private final Pick pick;
  private final float unit;
  private final float axis;
  private final float hour;
  /**
   * Item under the finger at ACTION_DOWN, or null for a press on empty space.
   */
  private JSONObject held;
  private boolean dragging;
  private float downX;
  private float downY;
  private int day;
  private int firstDay;
  /**
   * first and firstDay hold the snapped minute and column of the down point; from and to hold the
   * current range in minutes since midnight.
   */
  private int first;
  private int from;
  private int to;
  /**
   * Fires after the long-press timeout unless cancelled by moving past the touch slop or by
   * release; it enters drag mode and stops the parent from intercepting later events.
   */
  private final Runnable hold = () -> {
    dragging = true;
    getParent().requestDisallowInterceptTouchEvent(true);
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    invalidate();
  };

  WeekBoard(Context c, LocalDate monday, List<JSONObject> rows, int color, Consumer<JSONObject> action, Pick open) {
    super(c);
    menu = action;
    this.monday = monday;
    items = rows;
    accent = color;
    pick = open;
    unit = getResources().getDisplayMetrics().density;
    // At density 2, hour is 100 px, so onMeasure requests 2401 px of height.
    axis = 30 * unit;
    hour = 50 * unit;
    setContentDescription("周时间轴，长按空白选择时间，长按日程移动");
  }

  @Override
  protected void onMeasure(int width, int height) {
    setMeasuredDimension(MeasureSpec.getSize(width), (int) (hour * 24 + 1));
  }

  /**
   * Parses an ISO local time such as "09:30" into 570; seconds are dropped, and an empty or
   * malformed string throws.
   */
  static int minutes(String value) {
    return LocalTime.parse(value).toSecondOfDay() / 60;
  }

  static String clock(int minute) {
    // 1440 formats as "24:00", which can happen for to.
    return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
  }

  private float col() {
    return (getWidth() - axis) / 7;
  }

  private void target(float x, float y) {
    // 按 15 分钟吸附。
    var rough = (int) (y / hour * 4) * 15;
    // 1425 (23:45) is the last quarter start, so adding 15 still fits in the day.
    var minute = Math.min(1425, Math.max(0, rough));
    day = Math.min(6, Math.max(0, (int) ((x - axis) / col())));
    // A selection ignores horizontal movement and spans from the down minute to the finger plus
    // 15. For example, first 540 with the finger at 600 gives 540–615, and with the finger at 480
    // gives 480–555.
    if (held == null) {
      day = firstDay;
      from = Math.min(first, minute);
      to = Math.min(1439, Math.max(first, minute) + 15);
      return;
    }
    var start = minutes(held.optString("start"));
    // An item without an end is moved as a 15-minute block.
    var duration = held.optString("end").isEmpty() ? 15 : minutes(held.optString("end")) - start;
    // Shifts the start by the finger offset and keeps the range inside the day. For example, an
    // item at 600–660 with first 540 and the finger at 600 becomes 660–720.
    from = Math.min(held.optString("end").isEmpty() ? 1439 : 1439 - duration, Math.max(0, start + minute - first));
    to = Math.min(1440, from + duration);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    var x = event.getX();
    var y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        // Returning false leaves presses on the hour-label column unconsumed.
        if (x < axis) {
          return false;
        }
        downX = x;
        downY = y;
        dragging = false;
        held = null;
        for (var entry : boxes.entrySet()) {
          if (entry.getValue().contains(x, y)) {
            held = entry.getKey();
          }
        }
        // 起点同样吸附到 15 分钟网格。
        firstDay = Math.min(6, Math.max(0, (int) ((x - axis) / col())));
        first = Math.min(1425, Math.max(0, (int) (y / hour * 4) * 15));
        // Primes from and to so the first drag frame already has a range to draw.
        target(x, y);
        postDelayed(hold, ViewConfiguration.getLongPressTimeout());
        return true;
      }
      case MotionEvent.ACTION_MOVE -> {
        if (dragging) {
          target(x, y);
          invalidate();
        } else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
          removeCallbacks(hold);
        }
        return true;
      }
      case MotionEvent.ACTION_UP -> {
        removeCallbacks(hold);
        if (dragging) {
          target(x, y);
          // A long press on an item without real movement opens the menu; otherwise the moved or
          // selected range is reported, using day, which target forced to firstDay for selections.
          if (held != null && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            menu.accept(held);
          } else {
            pick.open(held, monday.plusDays(day), from, to, true);
          }
        } else if (held != null && Math.hypot(x - downX, y - downY) < 10 * unit) {
          pick.open(held, monday.plusDays(firstDay), 0, 0, false);
        }
        dragging = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_CANCEL -> {
        removeCallbacks(hold);
        dragging = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Prevents hold from running on a detached view.
    removeCallbacks(hold);
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    boxes.clear();
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(10 * unit);
    var width = col();
    canvas.drawColor(Color.WHITE);
    // Column index of today; it is negative or at least 7 when this week does not contain today.
    var today = (int) ChronoUnit.DAYS.between(monday, LocalDate.now());
    if (today >= 0 && today < 7) {
      paint.setColor(CalendarActivity.mix(accent, Color.WHITE, .94F));
      canvas.drawRect(axis + today * width, 0, axis + (today + 1) * width, getHeight(), paint);
    }
    for (var h = 0; h < 24; h++) {
      paint.setColor(0xffdbe2de);
      canvas.drawLine(axis, h * hour, getWidth(), h * hour, paint);
      paint.setColor(0xfff1f3ef);
      canvas.drawLine(axis, (h + .5F) * hour, getWidth(), (h + .5F) * hour, paint);
      paint.setColor(0xff526469);
      canvas.drawText(String.format(Locale.ROOT, "%02d", h), 3 * unit, h * hour + 12 * unit, paint);
    }
    for (var i = 0; i < 7; i++) {
      var left = axis + i * width;
      paint.setColor(0xffe9ede8);
      canvas.drawLine(left, 0, left, getHeight(), paint);
      var date = monday.plusDays(i);
      var rows = new ArrayList<JSONObject>();
      for (var item : items) {
        // Only items dated in this column that have a start time are laid out, which keeps
        // minutes() from seeing an empty start.
        if (date.toString().equals(item.optString("date")) && !item.optString("start").isEmpty()) {
          rows.add(item);
        }
      }
      // 相互重叠的日程归为一组，组内分列显示。
      for (var at = 0; at < rows.size();) {
        var end = -1;
        var groupEnd = at;
        var ends = new ArrayList<Integer>();
        var lanes = new ArrayList<Integer>();
        for (var j = at; j < rows.size(); j++) {
          if (j == at || minutes(rows.get(j).optString("start")) < end) {
            var item = rows.get(j);
            var s = minutes(item.optString("start"));
            var next = item.optString("end").isEmpty() ? s + 15 : minutes(item.optString("end"));
            var lane = 0;
            while (lane < ends.size() && ends.get(lane) > s) {
              lane++;
            }
            if (lane == ends.size()) {
              ends.add(next);
            } else {
              ends.set(lane, next);
            }
            lanes.add(lane);
            end = Math.max(end, next);
            groupEnd = j + 1;
          } else {
            break;
          }
        }
        for (var j = at; j < groupEnd; j++) {
          var item = rows.get(j);
          var s = minutes(item.optString("start"));
          var e = item.optString("end").isEmpty() ? s + 15 : minutes(item.optString("end"));
          // Every item in a group gets the same width, the column divided by the group's lane
          // count.
          var slot = width / ends.size();
          var x = left + lanes.get(j - at) * slot;
          // Boxes are at least 5 dp tall, so very short items stay visible and can be pressed.
          var box = new RectF(x + 1, s * hour / 60, x + slot - 1, Math.max(s * hour / 60 + 5 * unit, e * hour / 60 - 1));
          boxes.put(item, box);
          var edge = CalendarActivity.eventInk(item.optString("color"));
          paint.setColor(CalendarActivity.mix(edge, Color.WHITE, .82F));
          canvas.drawRoundRect(box, 4 * unit, 4 * unit, paint);
          // Clipping keeps the stripe and wrapped text inside the box until restore.
          canvas.save();
          canvas.clipRect(box);
          paint.setColor(edge);
          canvas.drawRect(box.left, box.top, box.left + 2 * unit, box.bottom, paint);
          paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
          paint.setTextSize(10 * unit);
          var text = item.optString("title");
          var dy = 11 * unit;
          var textWidth = box.width() - 6 * unit;
          // The start time is drawn only when the box is at least 36 dp tall and the text fits its
          // width.
          if (box.height() >= 36 * unit && paint.measureText(item.optString("start")) <= textWidth) {
            canvas.drawText(item.optString("start"), box.left + 4 * unit, box.top + dy, paint);
            dy += 13 * unit;
          }
          paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
          paint.setTextSize(11 * unit);
          paint.setColor(0xff203734);
          // Wraps the title with breakText, 14 dp per line, until the box bottom; the
          // zero-character break ends the loop when not even one character fits.
          while (textWidth > 0 && !text.isEmpty() && box.top + dy <= box.bottom + unit) {
            var chars = paint.breakText(text, true, textWidth, null);
            if (chars == 0) {
              break;
            }
            canvas.drawText(text, 0, chars, box.left + 4 * unit, box.top + dy, paint);
            text = text.substring(chars);
            dy += 14 * unit;
          }
          canvas.restore();
        }
        at = groupEnd;
      }
      if (date.equals(LocalDate.now())) {
        // Puts the current-time bar at the matching height, for example 12:00 at 12 * hour.
        var y = LocalTime.now().toSecondOfDay() * hour / 3600;
        paint.setColor(0xffc44536);
        canvas.drawRect(left, y, left + width, y + 2 * unit, paint);
      }
    }
    if (dragging) {
      var conflict = false;
      for (var item : items) {
        // Overlap is half-open, so touching ranges do not conflict; items that are done or have no
        // end are never counted.
        if (item != held && !item.optBoolean("done") && monday.plusDays(day).toString().equals(item.optString("date")) && !item.optString("end").isEmpty() && minutes(item.optString("start")) < to && minutes(item.optString("end")) > from) {
          conflict = true;
          break;
        }
      }
      // Reuses the accent color with its alpha replaced by 0x66.
      paint.setColor(conflict ? 0x99b34c37 : accent & 0xffffff | 0x66000000);
      canvas.drawRect(axis + day * width, from * hour / 60, axis + (day + 1) * width, to * hour / 60, paint);
      paint.setColor(conflict ? 0xffa52f16 : accent);
      var label = (conflict ? "冲突  " : "") + clock(from) + "–" + clock(to);
      // The label is pulled left so it ends before the right edge, and it is kept at least 12 dp
      // from the top.
      var labelX = Math.min(axis + day * width, getWidth() - paint.measureText(label) - 4 * unit);
      canvas.drawText(label, labelX, Math.max(12 * unit, from * hour / 60 - 3 * unit), paint);
    }
  }
}
