/*
 * Draws a zoomable wall of mappers and reports taps on it to a TvWallViewListener. Each mapper is
 * a rectangle split into rowLength by rowCount unit cells, and it is painted with cell dividers
 * and numbers. Touch handling and public calls send drawHandler a message whose `what` is a
 * DrawingType ordinal. The handler stores that type and posts TvWallDrawRunnable, which locks the
 * surface, applies the zoom handler's scale matrix and redraws every mapper. Touch and drawing
 * share motionX/motionY, drawingType and paintDrawer.selectMapper. A tap arms Focus on down and
 * queues EraseFocus on up; during the EraseFocus frame the listener fires if the finger stayed
 * within thrillRange.
 */
package acti.com.tvwall;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;
import acti.tool.listener.TvWallViewListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Map;

/**
 * The SurfaceHolder callbacks are registered in initView; a surface size change re-measures the
 * mappers and queues a Normal draw.
 */
@SuppressWarnings("deprecation")
public class TvWallView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Focus Type
     * Entire : Felt in all that area <br>
     * EachCell : Felt in each cell <br>
     */
    private FocusType focusType = FocusType.EachCell;
    /**
     * Shared between touch handling and the draw runnable: the paints, the current zoom matrix and
     * the selected mapper.
     */
    private PaintDrawer paintDrawer;
    private SurfaceHolder holder;
    /**
     * Non-null only inside TvWallDrawRunnable.run between lockCanvas and unlockCanvasAndPost;
     * every draw helper writes to it, so they may only be called from that pass.
     */
    private Canvas canvas;
    /**
     * Set from each drawHandler message and directly by touch events; it decides whether a focus
     * highlight is painted and whether the frame may fire the listener.
     */
    private DrawingType drawingType = DrawingType.Normal;
    /**
     * motionX/motionY hold the touch-down point used for hit tests and are zeroed once the finger
     * moves more than thrillRange (5dp) from thrillX/thrillY. strokePadding is 4dp in pixels.
     */
    private float pointCount, motionX, motionY, strokePadding, thrillX, thrillY, motionUpX = 0, motionUpY = 0, thrillRange;
    /**
     * Refreshed whenever a focus highlight is painted under the finger or the listener fires;
     * notQuicklyClick compares against it.
     */
    private long invokeFocusTime = 0, touchDownTime, touchUpTime;
    private TvWallMapper[] mappers;
    /**
     * mergeRectWidth and mergeRectHeight hold the bounding box of all mappers.
     * lastRightInEntireCell is the right edge of the last outlined mapper and is never reset, so
     * it carries across frames.
     */
    private float mergeRectWidth, mergeRectHeight, lastRightInEntireCell = 0;
    private TvWallZoomHandler zoomHandler;
    /**
     * Starts at 0 and only ever shrinks, since drawCell takes the minimum with the previous value;
     * all numbers therefore share the smallest size computed so far.
     */
    private float textSize = 0;
    private TvWallViewListener tvWallViewListener;
    /**
     * Cell id handed to the listener; Entire mode always reports 1.
     */
    private int mCellId = 0;
    private TvWallDrawRunnable drawRunnable = new TvWallDrawRunnable();
    private GradientDrawable tvWallBg;
    private GradientDrawable foucsBg;
    private boolean isScreenLayout = false;

    private Paint clearPaint;
    private int cellTextColor;

    /**
     * The message `what` is a DrawingType ordinal. If several messages are handled before a
     * runnable runs, the last one decides drawingType for that frame.
     */
    private Handler drawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            drawingType = DrawingType.getStatus(msg.what);
            post(drawRunnable);
        }

    };

    /**
     * initStyle must run before initView, because the text and outline paints built there read
     * cellTextColor.
     */
    public TvWallView(Context context) {
        super(context);
        initStyle(null);
        initView();
    }

    public TvWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(attrs);
        initView();
    }

    /**
     * Get the ZoomHandler
     */
    public TvWallZoomHandler getZoomHandler() {
        return zoomHandler;
    }

    /**
     * Set If is Screen Layout
     *
     * @param isScreenLayout
     */
    public void setIsScreenLayout(boolean isScreenLayout) {
        this.isScreenLayout = isScreenLayout;

    }

    public TvWallViewListener getTvWallViewListener() {
        return tvWallViewListener;
    }

    /**
     * Set up a listener
     *
     * @param tvWallViewListener
     */
    public void setTvWallViewListener(TvWallViewListener tvWallViewListener) {
        this.tvWallViewListener = tvWallViewListener;
    }

    /**
     * Set whether focus covers the entire mapper area or each cell.
     *
     * @param type
     */
    public void setFocusType(FocusType type) {
        this.focusType = type;

    }

    public FocusType getFocusType() {
        return focusType;
    }

    /**
     * Returns the live array, whose coordinates adjustPadding and measureFrame shift in place.
     */
    public TvWallMapper[] getScreenList() {
        return mappers;
    }

    /**
     * When list has value, the TvWall, Focus and Divider lines are drawn
     * with Entire or EachCell style
     *
     * @param list
     */
    public void setScreenCell(TvWallMapper... list) {
        // The caller's mapper objects are mutated by adjustPadding. Passing the same mappers again
        // shrinks and shifts them a second time.
        mappers = list;
        adjustPadding();
        drawTvWall();
    }

    /**
     * Make this view follow the ZoomHandler's zoomStatus
     *
     * @param lastScale
     * @param lastTransX
     * @param lastTransY
     */
    public void setZoomStatus(float lastScale, float[] lastTransX, float[] lastTransY) {
        // The zoom handler stores the state and reDraw queues a frame that picks up its matrix.
        zoomHandler.setZoomStatus(lastScale, lastTransX, lastTransY);
        reDraw();
    }

    /**
     * Mappers starting at x=0 lose half a stroke on the right. A later mapper whose left lies
     * within strokePadding of the previous right edge moves left by a full stroke. Example with
     * strokePadding 8: mapper0 0..100 becomes 0..96, and mapper1 starting at 100 is compared with
     * the saved 100 and moves to 92.
     */
    private void adjustPadding() {
        float lastRight = 0;
        if (notEmptyMapper()) {
            // Captured before the loop trims mapper0, so mapper1 is compared with mapper0's
            // untrimmed right edge.
            lastRight = mappers[0].right;
            for (int i = 0; i < mappers.length; i++) {
                if (mappers[i].left == 0)
                    mappers[i].right -= (strokePadding / 2);
                if (i > 0 && Math.abs(mappers[i].left - lastRight) <= strokePadding)
                    mappers[i].left -= strokePadding;
                if (i > 0)
                    lastRight = mappers[i].right;
            }
        }
    }

    /**
     * Get style from XML
     *
     * @param attrs
     */
    private void initStyle(AttributeSet attrs) {
        // attrs is null from the one-argument constructor, so only the defaults apply. A focusType
        // index outside FocusType's range throws in getStatus; the default 1 selects EachCell.
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.TvWallViewStyle);
        focusType = FocusType.getStatus(attr.getInt(R.styleable.TvWallViewStyle_focusType, 1));
        cellTextColor = attr.getColor(R.styleable.TvWallViewStyle_bigCellSymbolTextColor, Color.WHITE);

        int shadowBegin = attr.getColor(R.styleable.TvWallViewStyle_normalShadowBegin, getResources().getColor(R.color.tvwall_begin_color));
        int shadowEnd = attr.getColor(R.styleable.TvWallViewStyle_normalShadowEnd, getResources().getColor(R.color
                .tvwall_end_color));

        // Both ends use the same colour, so the focus gradient paints as a solid fill.
        int focusBegin = getResources().getColor(R.color.tvwall_focus_color);
        int focusEnd = getResources().getColor(R.color.tvwall_focus_color);

        attr.recycle();
        int[] normalColor = new int[]{shadowBegin, shadowEnd};
        int[] focusColor = new int[]{focusBegin, focusEnd};

        tvWallBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, normalColor);
        tvWallBg.setShape(GradientDrawable.RECTANGLE);

        foucsBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, focusColor);
        foucsBg.setShape(GradientDrawable.RECTANGLE);
    }

    @SuppressWarnings("deprecation")
	private void initView() {
        paintDrawer = new PaintDrawer();
        paintDrawer.blackStrokePaint = getBlackStrokePaint();
        paintDrawer.whiteTextPaint = getWhiteTextPaint();
        paintDrawer.whiteStrokePaint = getWhiteStrokePaint();
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // These pixel values depend on screen density; thrillRange is the tap tolerance.
        strokePadding = UIAdjuster.computeDIPtoPixel(getContext(), 4f);
        thrillRange = UIAdjuster.computeDIPtoPixel(getContext(), 5f);

        zoomHandler = new TvWallZoomHandler(getContext());
        holder = this.getHolder();
        holder.addCallback(this);

        zoomHandler.init();
    }

    /**
     * getAction is not masked, so only the listed action codes are handled. Every event except a
     * focused single-finger up is also passed to zoomHandler.detect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pointCount = event.getPointerCount();
        switch (event.getAction()) {
            // A finger that drifts past thrillRange loses its hit point, so no cell stays
            // highlighted or selected. Outside the 500ms guard and while no erase is pending, the
            // frame drops back to Normal.
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - thrillX);
                float dy = Math.abs(event.getY() - thrillY);
                if (dx > thrillRange || dy > thrillRange) {
                    motionX = 0;
                    motionY = 0;
                }
                if (notQuicklyClick() && drawingType != DrawingType.EraseFocus) {
                    drawingType = DrawingType.Normal;
                    reDraw();
                }
                break;
            // Taps within 500ms of the last focus or listener call are not armed. Otherwise the
            // down time is stamped, the Entire-mode mapper is picked, and a Focus frame is queued.
            case MotionEvent.ACTION_DOWN:
                motionX = event.getX();
                motionY = event.getY();
                thrillX = event.getX();
                thrillY = event.getY();
                drawingType = DrawingType.Normal;
                if (pointCount == 1 && notQuicklyClick()) {
                    touchDownTime = System.currentTimeMillis();
                    findeSelectMapperWhileEntireType();
                    drawingType = DrawingType.Focus;
                    reDrawWhileMotionUp();
                }
                break;
            // A second finger means a pinch, so any focus highlight is cleared.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (pointCount == 2) {
                    drawingType = DrawingType.Normal;
                    reDraw();
                }
                break;
            case MotionEvent.ACTION_UP:
                touchUpTime = System.currentTimeMillis();
                motionUpX = event.getX();
                motionUpY = event.getY();
                // If focus survived the gesture, the erase frame is scheduled and the up event is
                // consumed here without reaching the zoom handler.
                if (pointCount == 1) {
                    if (drawingType == DrawingType.Focus) {
                        eraseFocus();
                        return false;
                    }
                }
                if (notQuicklyClick()) {
                    drawingType = DrawingType.Normal;
                    reDraw();
                }
                break;
        }

        zoomHandler.detect(event);
        return true;
    }

    /**
     * Example: focus was painted at t, so a touch at t+400ms returns false and t+600ms returns
     * true.
     */
    public boolean notQuicklyClick() {
        return Math.abs(System.currentTimeMillis() - invokeFocusTime) > 500;
    }

    public boolean notEmptyMapper() {
        return mappers != null && mappers.length > 0;
    }

    /**
     * Counts mappers with positive rowLength and rowCount. The runnable requires all of them to
     * pass, because getElementWidth and getElementHeight divide by these counts.
     */
    private boolean isCorrectInRowAndLineCount() {
        int correctCount = 0;
        if (notEmptyMapper())
            for (int i = 0; i < mappers.length; i++)
                if (mappers[i].rowLength > 0 && mappers[i].rowCount > 0)
                    correctCount++;
        return correctCount == mappers.length;
    }

    private boolean matrixInPaintDrawerNotEmpty() {
        return paintDrawer != null && paintDrawer.matrix != null;
    }

    private boolean notEmptyPaintDrawer() {
        return paintDrawer != null && paintDrawer.blackStrokePaint != null &&
                paintDrawer.whiteTextPaint != null && paintDrawer.whiteStrokePaint != null;
    }

    /**
     * True when down and up were stamped less than 500ms apart.
     */
    public boolean isCorrectClick() {
        return Math.abs(touchDownTime - touchUpTime) < 500;
    }

    public void resetTouchTimeStamp() {
        touchDownTime = 0;
        touchUpTime = 0;
    }

    /**
     * Static, so every instance shares the last surface size reported to any of them.
     */
    private static int viewWidth;
    private static int viewHeight;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged follows with explicit sizes, which overwrite these values before
        // measuring.
        viewWidth = Math.abs(holder.getSurfaceFrame().right - holder.getSurfaceFrame().left);
        viewHeight = Math.abs(holder.getSurfaceFrame().bottom - holder.getSurfaceFrame().top);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        measureFrame();
        drawTvWall();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stopDraw removes posted runnables but leaves queued drawHandler messages;
        // removeAllDrawing clears those too.
        stopDraw();
    }

    public void measureFrame() {
        if (notEmptyMapper())
            initMeasureByOrientation();
    }

    /**
     * The variable names do not match their contents: ML is the minimum top, MT the maximum
     * bottom, MR the minimum left and MB the maximum right. The bounding box is computed and, if
     * any edge is negative, every mapper is shifted so the box starts at zero. The zoom handler
     * then gets the box and view sizes.
     */
    private void initMeasureByOrientation() {
        float ML = mappers[0].top, MT = mappers[0].bottom, MR = mappers[0].left, MB = mappers[0].right;
        for (int i = 0; i < mappers.length; i++) {
            ML = Math.min(ML, mappers[i].top);
            MT = Math.max(MT, mappers[i].bottom);
            MR = Math.min(MR, mappers[i].left);
            MB = Math.max(MB, mappers[i].right);
        }
        // Example: lefts span -50..150, so MB becomes 200, every mapper moves 50 right and the
        // width is 200. With lefts 20..220 nothing moves and the width is also 200.
        boolean isMinusX = false;
        boolean isMinusY = false;
        if (MR < 0) {
            MB += Math.abs(MR);
            isMinusX = true;
        }
        if (ML < 0) {
            MT += Math.abs(ML);
            isMinusY = true;
        }

        // Shift every mapper so that no coordinate is negative
        if (isMinusX || isMinusY) {
            for (int i = 0; i < mappers.length; i++) {
                if (ML < 0) {
                    mappers[i].top += Math.abs(ML);
                    mappers[i].bottom += Math.abs(ML);
                }
                if (MR < 0) {
                    mappers[i].left += Math.abs(MR);
                    mappers[i].right += Math.abs(MR);
                }
            }

        }


        if (MR >= 0)
            mergeRectWidth = Math.abs(MB - MR);
        else
            mergeRectWidth = Math.abs(MB);
        if (ML >= 0)
            mergeRectHeight = Math.abs(MT - ML);
        else
            mergeRectHeight = Math.abs(MT);

        // Sizes are truncated to int here.
        zoomHandler.initMeasure((int) mergeRectWidth, (int) mergeRectHeight, viewWidth, viewHeight);
    }

    /**
     * Entire mode only. The mapper's inset rectangle is mapped to screen coordinates for the hit
     * test, because the touch point is in screen coordinates while the canvas draws through the
     * zoom matrix. On a hit in a Focus frame the whole mapper is highlighted, and the cell lines
     * and numbers are redrawn on top without per-cell focus.
     */
    private void drawFocusArea(TvWallMapper mapper) {
        if (focusType == FocusType.Entire) {
            float itemWidth = getElementWidth(mapper);
            float itemHeight = getElementHeight(mapper);
            RectF entrieCell = getEntrieCellOnMapper(mapper, itemWidth, itemHeight);
            RectF touchRect = new RectF(entrieCell);
            paintDrawer.matrix.mapRect(touchRect);
            // Reduces to |left - mapper.left| <= stroke, so the highlight is widened to close the
            // gap at the mapper's left edge.
            if (Math.abs(entrieCell.left - getStrokeByMatrix() - mapper.left) <= getStrokeByMatrix())
                entrieCell.left -= getStrokeByMatrix();
            if (touchRect.contains(motionX, motionY) && drawingType == DrawingType.Focus) {
                drawFocusCell(entrieCell);
                if (!isScreenLayout)
                    drawNotFocusCell(mapper, itemWidth, itemHeight);
            }
        }
    }

    /**
     * Half the base stroke times the zoom scale; strokePadding 8 at scale 2 gives 8.
     */
    private float getStrokeByMatrix() {
        return strokePadding * zoomHandler.getSaveScale() * 0.5f;
    }

    /**
     * Runs on touch down. It needs paintDrawer.matrix from an earlier frame, and without one
     * nothing is selected.
     */
    private void findeSelectMapperWhileEntireType() {
        if (focusType == FocusType.Entire) {
            mCellId = 1;
            paintDrawer.selectMapper = findMapperByRect();
        }
    }

    /**
     * Called for each drawn cell, so in EachCell mode the selection happens during the draw pass
     * and the last containing cell wins. A zeroed motion point selects nothing.
     */
    private void findeSelectMapperWhileEachCellType(RectF motionEventInOriginRect, TvWallCell cell, TvWallMapper mapper) {
        RectF touchRect = new RectF(motionEventInOriginRect);
        paintDrawer.matrix.mapRect(touchRect);
        if (pointCount == 1 && motionX > 0 && motionY > 0) {
            if (touchRect.contains(motionX, motionY)) {
                mCellId = cell.cellId;
                // In EachCell mode the reported mapper is the one the touched cell was drawn for.
                paintDrawer.selectMapper = mapper;
            }
        }
    }

    /**
     * With a single mapper the origin is 0,0 rather than the mapper's position, matching the cell
     * and outline rectangles. Example: left 100, rowLength 3, itemWidth 50, stroke 4 gives
     * 104..246.
     */
    private RectF getEntrieCellOnMapper(TvWallMapper mapper, float itemWidth, float itemHeight) {
        float left = 0;
        float top = 0;
        if (mappers.length > 1)
            left = mapper.left;
        if (mappers.length > 1)
            top = mapper.top;
        float right = left + (mapper.rowLength - 1 + 1) * itemWidth - getStrokeByMatrix();
        float bottom = top + (mapper.rowCount - 1 + 1) * itemHeight - getStrokeByMatrix();
        RectF rect = new RectF(left + getStrokeByMatrix(), top + getStrokeByMatrix(), right, bottom);
        return rect;
    }

    /**
     * Hit-tests against each mapper's own coordinates mapped to the screen and returns the first
     * match, or null.
     */
    private TvWallMapper findMapperByRect() {
        if (matrixInPaintDrawerNotEmpty())
            for (int i = 0; i < mappers.length; i++) {
                RectF rect = new RectF(mappers[i].left, mappers[i].top, mappers[i].right, mappers[i].bottom);
                paintDrawer.matrix.mapRect(rect);
                if (rect.contains(motionX, motionY))
                    return mappers[i];
            }
        return null;
    }

    /**
     * Clearing the selection keeps a tap from being reported twice. The timestamp makes
     * notQuicklyClick reject touches for the next 500ms.
     */
    private void invokeListener() {
        if (paintDrawer.selectMapper != null && tvWallViewListener != null) {
            TvWallMapper mapper = paintDrawer.selectMapper;
            tvWallViewListener.onClickCell(mCellId, mapper);
            paintDrawer.selectMapper = null;
            invokeFocusTime = System.currentTimeMillis();
        }
    }

    /**
     * Extends the background left by a stroke for mappers off x=0 and up by half a stroke,
     * covering the gaps left by the inset rectangle.
     */
    private void drawChessBoardGradient(TvWallMapper mapper) {
        float itemWidth = getElementWidth(mapper);
        float itemHeight = getElementHeight(mapper);
        RectF entrieCell = getEntrieCellOnMapper(mapper, itemWidth, itemHeight);
        if (mapper.left > 0)
            entrieCell.left -= getStrokeByMatrix();
        entrieCell.top -= getStrokeByMatrix() / 2;
        drawEntireWithGradient(tvWallBg, entrieCell);
    }

    /**
     * Bounds are truncated to int, so fractional edges round toward zero.
     */
    private void drawEntireWithGradient(GradientDrawable gradientDrawable, RectF mergeRectWH) {
        gradientDrawable.setBounds((int) mergeRectWH.left, (int) mergeRectWH.top, (int) mergeRectWH.right, (int) mergeRectWH.bottom);
        gradientDrawable.draw(canvas);
    }

    /**
     * Text size is a third of the smaller side. With no small cells it uses each big cell's
     * rectangle; otherwise it uses the unit cell, where 90x60 gives 20.
     */
    private void drawCell(TvWallMapper mapper) {
        float itemWidth = getElementWidth(mapper);
        float itemHeight = getElementHeight(mapper);
        float preTextSize = Math.min(itemWidth, itemHeight) / 3;
        if (mapper.smallCellList.size() == 0) {
            for (Map.Entry<String, TvWallCell> entrySet : mapper.tvWallCellMap.entrySet()) {
                TvWallCell cell = entrySet.getValue();
                RectF rect = getRectByCellAndMapper(cell, mapper, itemWidth, itemHeight);

                float w = Math.abs(rect.right - rect.left);
                float h = Math.abs(rect.bottom - rect.top);
                float compare = Math.min(w, h) / 3;
                if (textSize > 0)
                    textSize = Math.min(textSize, compare);
                else
                    textSize = compare;
            }
        } else {
            if (textSize > 0)
                textSize = Math.min(textSize, preTextSize);
            else
                textSize = preTextSize;
        }
        drawBlueCell(mapper, itemWidth, itemHeight, true);
    }

    /**
     * Entire mode is handled by drawFocusArea. The selection is updated in every frame type,
     * including EraseFocus, which is why that frame can report the cell just hit.
     */
    private void drawFocusCellByFocusType(DrawingType type, TvWallMapper mapper, TvWallCell cell, RectF originRect) {
        if (focusType == FocusType.Entire)
            return;
        if (type == DrawingType.Focus)
            drawFocusCell(originRect);
        findeSelectMapperWhileEachCellType(originRect, cell, mapper);

    }

    /**
     * The hit test uses the screen-mapped rectangle but paints in canvas coordinates, where the
     * zoom matrix applies.
     */
    private void drawFocusCell(RectF originRect) {
        RectF touchRect = new RectF(originRect);
        paintDrawer.matrix.mapRect(touchRect);
        if (pointCount == 1 && motionX > 0 && motionY > 0) {
            if (touchRect.contains(motionX, motionY)) {
                invokeFocusTime = System.currentTimeMillis();
                foucsBg.setBounds((int) originRect.left, (int) originRect.top, (int) originRect.right,
                        (int) originRect.bottom);
                foucsBg.draw(canvas);
            }
        }
    }

    private void drawNotFocusCell(TvWallMapper mapper, float itemWidth, float itemHeight) {
        drawBlueCell(mapper, itemWidth, itemHeight, false);
    }

    /**
     * Small cells are drawn first, then big cells. Each cell gets its focus highlight, then a
     * bottom and right divider, then its centred id. Small-cell ids drop by textSize/3 so the
     * baseline sits nearer the middle.
     */
    private void drawBlueCell(TvWallMapper mapper, float itemWidth, float itemHeight, boolean drawFocusCell) {
        int i = 0;
        TvWallCell cell = null;
        RectF rect = null;
        while (i < mapper.smallCellList.size()) {
            cell = mapper.smallCellList.get(i);
            rect = getRectByCellAndMapper(cell, mapper, itemWidth, itemHeight);
            paintDrawer.whiteTextPaint.setTextSize(textSize);
            if (drawFocusCell)
                drawFocusCellByFocusType(drawingType, mapper, cell, rect);
            // Cells at x=0 start their divider half a stroke inside the edge instead of left of
            // it.
            float left = rect.left > 0 ? rect.left - (getStrokeByMatrix() / 2) : getStrokeByMatrix() / 2;
            float bottom = rect.bottom + getStrokeByMatrix() / 2;
            float right = rect.right + getStrokeByMatrix() / 2;
            canvas.drawLine(left, bottom, rect.right + getStrokeByMatrix(), bottom, paintDrawer.blackStrokePaint);
            canvas.drawLine(right, rect.top, right, rect.bottom, paintDrawer.blackStrokePaint);
            canvas.drawText(cell.cellId + "", rect.centerX(), rect.centerY() + textSize / 3, paintDrawer.whiteTextPaint);
            i++;
        }

        for (Map.Entry<String, TvWallCell> entrySet : mapper.tvWallCellMap.entrySet()) {
            paintDrawer.whiteTextPaint.setTextSize(textSize);
            cell = entrySet.getValue();
            rect = getRectByCellAndMapper(cell, mapper, itemWidth, itemHeight);
            if (drawFocusCell)
                drawFocusCellByFocusType(drawingType, mapper, cell, rect);
            float left = rect.left > 0 ? rect.left - (getStrokeByMatrix() / 2) : getStrokeByMatrix() / 2;
            float bottom = rect.bottom + getStrokeByMatrix() / 2;
            float right = rect.right + getStrokeByMatrix() / 2;
            canvas.drawLine(left, bottom, rect.right + getStrokeByMatrix(), bottom, paintDrawer.blackStrokePaint);
            canvas.drawLine(right, rect.top, right, rect.bottom, paintDrawer.blackStrokePaint);
            canvas.drawText(cell.cellId + "", rect.centerX(), rect.centerY(), paintDrawer.whiteTextPaint);
        }


    }

    /**
     * Outlines the mapper inset by half a stroke. The left inset is dropped when its left edge is
     * within a stroke of the previous mapper's right edge. Example: previous right 300, left 300
     * gives inset 0.
     */
    private void drawChessBoardStroke(TvWallMapper mapper) {
        float itemWidth = getElementWidth(mapper);
        float itemHeight = getElementHeight(mapper);
        float left = 0;
        float top = 0;
        if (mappers.length > 1)
            left = mapper.left;
        if (mappers.length > 1)
            top = mapper.top;
        float right = left + (mapper.rowLength - 1 + 1) * itemWidth;
        float bottom = top + (mapper.rowCount - 1 + 1) * itemHeight;
        float strokeWidth = getStrokeByMatrix() / 2;
        // Adjacent to the previous mapper: don't indent the shared edge
        if (Math.abs(left - lastRightInEntireCell) <= getStrokeByMatrix())
            strokeWidth = 0;
        RectF mergeRectWH = new RectF(left + strokeWidth, top + getStrokeByMatrix() / 2, left + (mapper.rowLength - 1 + 1) * itemWidth
                - getStrokeByMatrix() / 2, top + (mapper.rowCount - 1 + 1)
                * itemHeight - getStrokeByMatrix() / 2);

        lastRightInEntireCell = right;
        canvas.drawRect(mergeRectWH, paintDrawer.whiteStrokePaint);

    }

    /**
     * Cell fields are linear grid indices: column comes from % mapper.rowLength, and the top and
     * bottom rows from dividing by cell.rowLength. Example with rowLength 4 and itemWidth 50:
     * leftNorth 5 is column 1, so left 50; rightNorth 6 is column 2, so right 150 minus the
     * stroke.
     */
    private RectF getRectByCellAndMapper(TvWallCell cell, TvWallMapper mapper, float itemWidth, float itemHeight) {
        float left = 0;
        float top = 0;
        if (mappers.length > 1)
            left = mapper.left;
        if (mappers.length > 1)
            top = mapper.top;
        float rectLeft = left + getRecWidthByIndex(cell.leftNorth, mapper.rowLength) * itemWidth;
        float rectTop = top + cell.rightNorth / cell.rowLength * itemHeight;
        float rectRight = left + (cell.rightNorth % mapper.rowLength + 1) * itemWidth - getStrokeByMatrix();
        float rectButton = top + (cell.rightBottom / cell.rowLength + 1) * itemHeight - getStrokeByMatrix();
        return new RectF(rectLeft, rectTop, rectRight, rectButton);
    }

    /**
     * Column of a linear index; for example, index 5 in a row of 4 gives 1.
     */
    private int getRecWidthByIndex(int index, int rowLength) {
        int result = index % rowLength;
        return result;
    }

    /**
     * The centre alignment makes drawText's x the centre of the cell.
     */
    private Paint getWhiteTextPaint() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(cellTextColor);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(textSize);
        return p;
    }

    /**
     * White divider paint; each frame resets its width to half of getStrokeByMatrix.
     */
    private Paint getBlackStrokePaint() {
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setDither(true);
        p.setStrokeWidth(strokePadding);
        return p;
    }

    /**
     * The outline uses the cell text colour.
     */
    private Paint getWhiteStrokePaint() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(cellTextColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokePadding);
        return p;
    }

    /**
     * With rowLength 0 the division yields a non-finite width; drawing is guarded by
     * isCorrectInRowAndLineCount.
     */
    public float getElementWidth(TvWallMapper mapper) {
        return Math.abs(mapper.right - mapper.left) / mapper.rowLength;
    }

    public float getElementHeight(TvWallMapper mapper) {
        return Math.abs(mapper.bottom - mapper.top) / mapper.rowCount;
    }

    /**
     * selectMapper is set on touch down in Entire mode or during drawing in EachCell mode, and is
     * consumed by invokeListener.
     */
    private class PaintDrawer {
        public Paint blackStrokePaint, whiteTextPaint, whiteStrokePaint;
        public float strokeWidth;
        public Matrix matrix;
        public TvWallMapper selectMapper;
    }

    /**
     * A frame is drawn by clearing, applying the zoom matrix, then painting layer by layer;
     * afterwards a pending EraseFocus may fire the listener.
     */
    private class TvWallDrawRunnable implements Runnable {
        @Override
        public void run() {
            long start = System.currentTimeMillis();
            // Returns null when the surface is not available; the frame is then skipped, but the
            // 50ms wait still happens.
            canvas = holder.lockCanvas();
            if (notEmptyMapper() && zoomHandler.getScaleMatrix() == null)
                initMeasureByOrientation();
            if (canvas != null) {
                // The CLEAR transfer mode wipes the whole buffer to transparent, so nothing from
                // an earlier frame shows through.
                canvas.drawPaint(clearPaint);
                if (zoomHandler.getScaleMatrix() != null) {
                    if (notEmptyPaintDrawer())
                        synchronized (paintDrawer) {
                            paintDrawer.matrix = zoomHandler.getScaleMatrix();
                            paintDrawer.strokeWidth = getStrokeByMatrix();
                            paintDrawer.blackStrokePaint.setStrokeWidth(paintDrawer.strokeWidth / 2);
                            paintDrawer.whiteTextPaint.setStrokeWidth(paintDrawer.strokeWidth);
                            paintDrawer.whiteStrokePaint.setStrokeWidth(paintDrawer.strokeWidth);
                            canvas.setMatrix(paintDrawer.matrix);
                            if (notEmptyMapper() && isCorrectInRowAndLineCount() && matrixInPaintDrawerNotEmpty()) {
                                for (int i = 0; i < mappers.length; i++) {
                                    drawChessBoardGradient(mappers[i]);
                                    if (!isScreenLayout)
                                        drawCell(mappers[i]);
                                    drawFocusArea(mappers[i]);
                                    drawChessBoardStroke(mappers[i]);
                                }
                            }
                        }
                    // Runs after drawing, so an EachCell selection made in this pass is the one
                    // reported. The up point must stay within thrillRange of the down point;
                    // otherwise the tap is dropped, and the hit point and selection are cleared
                    // either way.
                    if (drawingType == DrawingType.EraseFocus) {
                        if (pointCount == 1 && Math.abs(motionUpX - thrillX) < thrillRange
                                && Math.abs(motionUpY - thrillY) < thrillRange) {
                            invokeListener();
                        }
                        motionX = 0;
                        motionY = 0;
                        paintDrawer.selectMapper = null;
                    }
                }
                canvas.save();
                canvas.restore();
                holder.unlockCanvasAndPost(canvas);
                canvas = null;
            }
            // The runnable is posted through View.post, so the wait blocks that thread and limits
            // redraws to about one per 50ms.
            delay(start, 50);
        }
    }

    // Busy-waits until at least mills have passed since last
    private void delay(long last, long mills) {
        // Yields on each pass. If the frame took 30ms it waits 20ms more; if it took 60ms it
        // returns at once.
        long thisStart = System.currentTimeMillis();
        while (thisStart - last < mills) {
            Thread.yield();
            thisStart = System.currentTimeMillis();
        }

    }

    /**
     * Queues a Normal frame.
     */
    private void drawTvWall() {
        drawHandler.sendEmptyMessage(DrawingType.Normal.ordinal());
    }

    /**
     * drawRunnable is posted through the view, so the view's removeCallbacks is what cancels it;
     * the handler calls cover the messages.
     */
    public void removeAllDrawing() {
        drawHandler.removeMessages(DrawingType.Focus.ordinal());
        drawHandler.removeMessages(DrawingType.Normal.ordinal());
        drawHandler.removeMessages(DrawingType.EraseFocus.ordinal());
        drawHandler.removeCallbacks(drawRunnable);
        this.removeCallbacks(drawRunnable);
    }

    /**
     * Only the queued runnable is dropped. A pending EraseFocus message still arrives after this
     * Normal one.
     */
    public void reDraw() {
        this.removeCallbacks(drawRunnable);
        drawHandler.removeCallbacks(drawRunnable);
        drawHandler.sendEmptyMessage(DrawingType.Normal.ordinal());
    }

    /**
     * At most one EraseFocus stays pending. The 200ms delay keeps the focus highlight visible
     * before it is erased and the listener fires.
     */
    public void eraseFocus() {
        if (!drawHandler.hasMessages(DrawingType.EraseFocus.ordinal())) {
            drawHandler.removeCallbacks(drawRunnable);
            this.removeCallbacks(drawRunnable);
            drawHandler.sendEmptyMessageDelayed(DrawingType.EraseFocus.ordinal(), 200);
        }
    }

    /**
     * Called from ACTION_DOWN; it queues a Focus frame right away.
     */
    public void reDrawWhileMotionUp() {
        drawHandler.removeCallbacks(drawRunnable);
        this.removeCallbacks(drawRunnable);
        drawHandler.sendEmptyMessage(DrawingType.Focus.ordinal());
    }

    /**
     * Zeroing both timestamps makes isCorrectClick true until the next touch.
     */
    public void stopDraw() {
        this.resetTouchTimeStamp();
        drawHandler.removeCallbacks(drawRunnable);
        this.removeCallbacks(drawRunnable);
    }

    /**
     * Ordinals travel as Message.what and getStatus maps them back, so reordering the constants
     * changes which frame each message requests.
     */
    private enum DrawingType {
        Normal, Focus, EraseFocus;

        public static DrawingType getStatus(int i) {
            return DrawingType.values()[i];
        }
    }

    /**
     * FocusType for Enitre or EachCell.
     * <p/>
     * Entire : Felt in all that area <br>
     * EachCell : Felt in each cell <br>
     *
     */
    public enum FocusType {
        /**
         * The ordinal is the value of the focusType XML attribute, where 0 selects Entire and 1
         * selects EachCell.
         */
        Entire, EachCell;

        public static FocusType getStatus(int i) {
            return FocusType.values()[i];
        }
    }

}
