/*
 * Draws a week-by-day schedule as a grid of 7 day columns by 12 two-hour rows, and lets touches
 * switch cells between selected (red) and unselected (white). The selection lives in the boolean
 * grid, indexed as grid[day][interval]. onDraw recomputes the geometry from the canvas size on
 * every pass. It then paints the cells, the lines and the labels in that order, so lines sit on
 * top of the fills. Touch handling reads that geometry to map a point to a cell. Each change
 * encodes the grid as one int per day and passes it to the registered listener.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * A Customer view to show Day of Week and Time Schedule.
 * User can select the grid to define the schedule.
 */
public class ScheduleView extends View {
    private static final String TAG = ScheduleView.class.getSimpleName();
    private static final int GRID_UNIT_IN_COLOR_PAINT_MODE = 0;
    private static final int GRID_LINE_PAINT_MODE = 1;
    private static final int SELECT_DAY_PAINT_MODE = 2;
    private static final int DAY_LABELS_PAINT_MODE = 3;
    private static final int HOUR_LABELS_PAINT_MODE = 4;

    private static final int NUMBER_OF_DAYS = 7;
    private static final int NUMBER_OF_INTERVAL = 12;

    /**
     * Hex colour strings parsed with Color.parseColor each time they are applied.
     */
    private static final String ASKEY_LIGHT_GRAY = "#c9caca";
    private static final String ASKEY_RED = "#e2231a";
    private static final String ASKEY_DARK_GRAY = "#727171";

    /**
     * Holds 13 labels, one per row boundary, so the last label marks the bottom edge.
     */
    private static final String[] timeLabels = new String[] {"00", "02", "04", "06", "08", "10", "12", "14", "16", "18", "20", "22", "24"};

    /**
     * Ordered Sunday first, matching the index produced by getCurrentDayOfWeek.
     */
    private static final String[] dayLabels = new String[] { "S", "M", "T", "W", "T", "F", "S"};

    //paint related
    private int init_x = 0;
    /**
     * Top-left corner of the grid, which leaves room for the day labels above it and the hour
     * labels to its left.
     */
    private int init_y = 0;

    private int grid_w = 0;
    private int grid_h = 0;
    private int width = 0;
    private int height = 0;
    private Paint paint;
    private Rect rect;
    /**
     * Field initialisers run after the View constructor, so getContext() is already available to
     * covertPx here.
     */
    private int strokeWidthNormal = covertPx(1);
    private int strokeWidthThick = covertPx(2);

    private int startY;

    private boolean[][] grid; //7 days*12 interval(2 hours)
    /**
     * Set by the cell hit in ACTION_DOWN, then applied to every cell the same drag passes over, so
     * one gesture either fills or clears.
     */
    private boolean isToSetOn = false;
    private OnSkdChangedListener onSkdChangedListener;

    public interface OnSkdChangedListener {
        void onScheduleChanged(View view, int[] skd);
    }

    public ScheduleView(Context context) {
        super(context);
        initView();
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ScheduleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        rect = new Rect(0, 0, 0, 0);
        paint = new Paint();
        initGridData();
    }

    private void initGridData() {
        grid = new boolean[NUMBER_OF_DAYS][NUMBER_OF_INTERVAL];
        for (int row = 0; row < NUMBER_OF_DAYS; row++) {
            for (int col = 0; col < NUMBER_OF_INTERVAL; col++) {
                grid[row][col] = false;
            }
        }
    }

    public void setOnSkdChangedListener(OnSkdChangedListener onSkdChangedListener) {
        this.onSkdChangedListener = onSkdChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("TAG", "onDraw()");
        super.onDraw(canvas);
        // Must run first, because every later draw step and the touch mapping use the sizes it
        // sets.
        initGridParameter(canvas);
        drawGridUnits(canvas);
        drawGridLines(canvas);
        drawDayLabels(canvas);
        drawHourLabels(canvas);
    }

    private void initGridParameter(Canvas canvas) {
        // Example: a 700x600 canvas gives width 560 and grid_w 80, so init_x is 100; height 510
        // gives grid_h 42, height is trimmed to 504, and init_y is 63.
        width = (int) (canvas.getWidth()*0.8);
        height = (int)(canvas.getHeight()*0.85);

        grid_w = width/NUMBER_OF_DAYS;
        grid_h = height/NUMBER_OF_INTERVAL;

        // Rounds height down to a whole number of rows, so the column rectangles end on the last
        // row line.
        height = grid_h*NUMBER_OF_INTERVAL;

        init_x = (int)(grid_w*1.25);
        init_y = (int)(grid_h*1.5);
    }

    private void drawGridLines(Canvas canvas) {
        setPaint(GRID_LINE_PAINT_MODE);
        drawGridColumnLines(canvas);
        drawGridRowLines(canvas);
    }

    private void drawGridColumnLines(Canvas canvas) {
        for (int col = 0; col < NUMBER_OF_DAYS; col++) {
            // Each column is stroked as a full-height rectangle, which yields the vertical lines
            // plus the top and bottom borders.
            rect.set(init_x+grid_w*col, init_y, init_x+grid_w*(col+1), init_y+height);
            canvas.drawRect(rect, paint);
        }
    }

    private void drawGridRowLines(Canvas canvas) {
        for (int row = 0; row < NUMBER_OF_INTERVAL; row++) {
            // Row lines end at the last column's right edge, not at the unrounded width.
            canvas.drawLine(init_x, init_y+grid_h*(row+1), init_x+grid_w*NUMBER_OF_DAYS, init_y+grid_h*(row+1), paint);
        }
    }

    @Override
    //TODO detect move cross grid
    public boolean onTouchEvent(MotionEvent event) {
        int posX = getPosX(event.getX());
        int posY = getPosY(event.getY());

        // Events outside the grid, including an UP outside it, go to the default View handling.
        if (isWithinGrid(posX, posY)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Log.d(TAG, "ACTION_DOWN :");

                    togglePos(posX, posY);

                    invokeScheduleChangedListener();
                    invalidate();
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    Log.d(TAG, "ACTION_MOVE :");

                    // Overwrites rather than toggles, so repeated MOVE events over one cell keep
                    // the value chosen at DOWN.
                    grid[posX][posY] = isToSetOn;

                    invokeScheduleChangedListener();
                    invalidate();
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    Log.d(TAG, "ACTION_UP :");
                    return true;
                }
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /*
     * get grid data: each day becomes one int, every interval written as two bits
     * note that 1 is off or blocked, and 0 the contrary
     * */
    private int[] getGridData() {
        Log.e(TAG, "getGridData ");
        int[] viewData = new int[NUMBER_OF_DAYS];
        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            // Builds a 24-character binary string of two equal bits per interval. Example: only
            // the first interval selected gives "00" followed by twenty-two "1"s, which is
            // 4194303; nothing selected gives 16777215.
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < NUMBER_OF_INTERVAL; j++) {
                Log.d(TAG, "i :" + i + "j :" + j + "grid[i][j] :" + grid[i][j]);
                String bit;
                //handle the bits, note for parts == 12
                if (grid[i][j]) bit = "0";
                else bit = "1";

                sb.append(bit).append(bit);
            }
            Log.d(TAG, "sb :" + sb.toString());
            // 24 bits always fit in a positive int, so parseInt never overflows here.
            viewData[i] = Integer.parseInt(sb.toString(), 2);
            Log.d(TAG, "viewData :[" + i +"]=" + viewData[i]);
        }
        return viewData;
    }

    /*
     * set grid data: reads the first of each two bits as one interval
     * */
    private void setGridData(int[] skd) {
        Log.e(TAG, "setGridData ");
        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            Log.d(TAG, "viewData :" + skd[i]);
            for (int j = 0; j < NUMBER_OF_INTERVAL; j++) {
                // Left-pads to 24 digits so that bit j*2 lines up with interval j. A value wider
                // than 24 bits would shift every interval.
                String binary = String.format("%24s", Integer.toBinaryString(skd[i])).replace(' ', '0');
                // note that 1 is off or blocked, and 0 the contrary
                grid[i][j] = binary.charAt(j*2) == '0';
            }
        }
    }

    private void invokeScheduleChangedListener() {
        if (onSkdChangedListener != null) {
            // Encodes the grid only when a listener is set, so changes made with no listener do no
            // encoding work.
            int[] skd = getGridData();
            onSkdChangedListener.onScheduleChanged(this, skd);
        }
    }

    private void togglePos(int posX, int posY) {
        isToSetOn = !grid[posX][posY];
        grid[posX][posY] = isToSetOn;
    }

    private int getPosY(float y) {
        // Example: with init_y 63 and grid_h 42, y = 120 gives 1.36, which is row 1.
        float nY = ((y - init_y) / grid_h);
        // floor so touches above the grid stay outside it
        return (int) Math.floor(nY);
    }

    private int getPosX(float x) {
        float nX = ((x - init_x) / grid_w);
        // floor so touches left of the grid stay outside it
        return (int) Math.floor(nX);
    }

    private boolean isWithinGrid(int pos_x, int pos_y) {
        return pos_x >= 0 && pos_x < NUMBER_OF_DAYS
                && pos_y >= 0 && pos_y < NUMBER_OF_INTERVAL;
    }

    private void drawGridUnitInRed(int pos_x, int pos_y, Canvas canvas) {
        drawGirdUnitInColor(pos_x, pos_y, Color.parseColor(ASKEY_RED), canvas);
    }

    private void drawGridUnitInWhite(int pos_x, int pos_y, Canvas canvas) {
        drawGirdUnitInColor(pos_x, pos_y, Color.WHITE, canvas);
    }

    private void drawGirdUnitInColor(int pos_x, int pos_y, int color, Canvas canvas) {
        setPaint(GRID_UNIT_IN_COLOR_PAINT_MODE, color);
        int left = init_x + grid_w*pos_x;
        int top = init_y + grid_h*pos_y;
        rect.set(left, top, left + grid_w, top + grid_h);
        canvas.drawRect(rect, paint);
    }

    private void drawDayLabels(Canvas canvas) {
        setPaint(DAY_LABELS_PAINT_MODE);
        // Day labels sit at a fixed offset from init_x and are centred by the CENTER text
        // alignment set in setPaint.
        int x = (int)(init_x*1.4);
        int y = (int)(init_y*0.8);
        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            // Highlights today's letter in red and draws the other days in dark gray.
            if (i == getCurrentDayOfWeek())
                paint.setColor(Color.parseColor(ASKEY_RED));
            else
                paint.setColor(Color.parseColor(ASKEY_DARK_GRAY));

            canvas.drawText(dayLabels[i], grid_w*i+x,y,paint);
        }
    }

    private void drawHourLabels(Canvas canvas) {
        setPaint(HOUR_LABELS_PAINT_MODE);
        int x = (int)(init_x*0.5);
        int y = (int)(init_y*1.1);
        // Runs one step past the last interval so each row boundary, including the bottom edge,
        // gets a label.
        for (int j = 0; j <= NUMBER_OF_INTERVAL; j++) {
            canvas.drawText(timeLabels[j], x, grid_h*j+y,paint);
        }
    }

    private void drawGridUnits(Canvas canvas) {
        for (int i = 0; i < NUMBER_OF_DAYS; i++) {
            for (int j = 0; j < NUMBER_OF_INTERVAL; j++) {
                if (grid[i][j]) {
                    drawGridUnitInRed(i, j, canvas);
                } else {
                    drawGridUnitInWhite(i, j, canvas);
                }
            }
        }
    }

    private int covertPx(int dp) {

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        int densityDpi = -1;

        int pxReturn = dp;

        if (dm != null) {
            densityDpi = dm.densityDpi;
        }

        if (densityDpi > 0) {
            // Scales by densityDpi/160 with integer division. Example: 2dp at 320dpi gives 4px. If
            // no density is available, the dp value is returned unchanged.
            pxReturn = (dp * densityDpi / 160);
        }

        return pxReturn;
    }

    private void setPaint(int paintMode) {
        setPaint(paintMode, 0);
    }

    /**
     * Changes only the properties listed for a mode on the shared Paint. Other properties, such as
     * the stroke width in hour-label mode, keep whatever the previous mode set.
     */
    private void setPaint(int paintMode, int color) {
        switch (paintMode) {
            case GRID_UNIT_IN_COLOR_PAINT_MODE:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(strokeWidthNormal);
                paint.setAntiAlias(true);
                paint.setColor(color);
                break;
            case GRID_LINE_PAINT_MODE:
                paint.setColor(Color.parseColor(ASKEY_LIGHT_GRAY));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidthNormal);
                break;
            case SELECT_DAY_PAINT_MODE:
                paint.setColor(Color.parseColor(ASKEY_LIGHT_GRAY));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidthThick*2);
                break;
            case DAY_LABELS_PAINT_MODE:
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(strokeWidthNormal);
                paint.setTextSize(covertPx(15));
                paint.setColor(Color.parseColor(ASKEY_DARK_GRAY));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case HOUR_LABELS_PAINT_MODE:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor(ASKEY_DARK_GRAY));
                paint.setTextSize(covertPx(12));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws, then reports the grid's own re-encoding of skd to the listener.
     */
    public void setSchedule(int[] skd) {
        setGridData(skd);
        invalidate();
        invokeScheduleChangedListener();
    }

    public int[] getSchedule() {
        return getGridData();
    }

    private int getCurrentDayOfWeek() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar numbers Sunday as 1, so subtracting 1 gives index 0 to 6, matching dayLabels.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public void clearAllSchedule() {
        for(int i = 0; i < NUMBER_OF_DAYS; i++) {
            clearGridByDay(i);
        }
        invalidate();
        invokeScheduleChangedListener();
    }

    private void clearGridByDay(int day) {
        // Ignores any day outside 0 to 6 instead of indexing the array.
        if (day < 0 || day > 6) {
            return;
        }
        for(int part = 0; part < NUMBER_OF_INTERVAL; part++) {
            grid[day][part] = false;
        }
    }
}
