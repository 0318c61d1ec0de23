/*
 * Maps a bitmap into a view through a Matrix and updates that matrix for pinch zoom, drag and
 * double tap. init must run first to create the gesture detector and clear the matrix. initMeasure
 * then fits the bitmap, centered; until it has run, detect and onDoubleTap do nothing. saveScale
 * is the zoom over that fitted size, and the gesture handlers keep it between 1 and 2; after each
 * change, fixTrans clamps the translation so the scaled content either stays inside the view or
 * covers it. A saved zoom is restored by passing setZoomStatus a scale, view size and translation
 * before the next initMeasure.
 */
package acti.com.tvwall;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class TvWallZoomHandler
{
	private final float MinScale = 1.0f;
	private final float MaxScale = 2.0f;

	private Context context;
	/**
	 * Only DRAG lets ACTION_MOVE pan; the scale listener switches to ZOOM during a pinch.
	 */
	private MotionStatus mode = MotionStatus.NONE;
	/**
	 * matrix is the live transform, and initMatrix is a copy of the fitted, centered transform at
	 * scale 1 that double tap uses to reset.
	 */
	private Matrix matrix, initMatrix;
	private PointF last;
	private PointF start;
	private ScaleGestureDetector mScaleDetector;
	private int viewWidth;
	private int viewHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private float saveScale;
	/**
	 * Bitmap size after fitting at scale 1; multiplied by saveScale, it gives the content size
	 * used for clamping.
	 */
	private float origWidth, origHeight = 0;
	/**
	 * Translation and view size from an earlier layout, stored by setZoomStatus and read by
	 * initMeasure.
	 */
	private float[] drawPoint;
	private float[] oldViewSize;

	public TvWallZoomHandler(Context context)
	{
		this.context = context;
	}

	public void init()
	{
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		last = new PointF();
		start = new PointF();
		mode = MotionStatus.NONE;
		origWidth = 0;
		origHeight = 0;
		matrix = null;
	}
	
	public Matrix getScaleMatrix()
	{
		return matrix;
	}
	
	public Matrix getInitMatrix()
	{
		return initMatrix;
	}
	
	public boolean detect(MotionEvent event)
	{
		if(matrix == null)
		{
			return true;
		}
		
		// The scale detector sees every event first, so a pinch sets mode to ZOOM and its moves do
		// not also pan.
		mScaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				last.set(curr);
				start.set(last);
				mode = MotionStatus.DRAG;
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == MotionStatus.DRAG)
				{
					// At scale 1 nothing pans, but last is still updated below so the next delta
					// starts from the current point.
					if(saveScale > MinScale)
					{
						float deltaX = curr.x - last.x;
						float deltaY = curr.y - last.y;
						float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
						float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
						
						// getFixDragTrans already gives a zero delta on any axis where the content
						// fits, so these branches only choose which axes move.
						if(viewWidth <= (origWidth * saveScale) && viewHeight <= (origHeight * saveScale))
						{
							matrix.postTranslate(fixTransX, fixTransY);
						}
						else if((origHeight * saveScale) > viewHeight)
						{
							matrix.postTranslate(0, fixTransY);
						}
						else if((origWidth * saveScale) > viewWidth)
						{
							matrix.postTranslate(fixTransX, 0);
						}
						else
						{
							matrix.postTranslate(fixTransX, fixTransY);
						}

						// Clamps after the move: with a view width of 1080 and content width of
						// 1920, transX may only range from -840 to 0.
						fixTrans();
					}

					last.set(curr.x, curr.y);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting a second finger ends the gesture, and the remaining finger does not pan
				// until the next ACTION_DOWN.
				mode = MotionStatus.NONE;
				break;
		}

		return true;
	}

	public void onDoubleTap(MotionEvent event)
	{
		if(matrix != null)
		{
			float tempSaveScale = saveScale;
			// Steps up by one, so 1 becomes 2; any scale above 1 passes MaxScale and resets to 1
			// with a copy of initMatrix.
			saveScale += 1;
			if(saveScale > MaxScale)
			{
				saveScale = MinScale;
				matrix = new Matrix(initMatrix);
			}
			else
			{
				// The matrix already holds the old scale, so postScale needs the ratio; going from
				// 1 to 2 gives a factor of 2.
				float mScaleFactor = saveScale/tempSaveScale;

				// While the scaled content still fits the view on either axis, it zooms about the
				// view center; otherwise it zooms about the tap point.
				if((origWidth * saveScale) <= viewWidth || (origHeight * saveScale) <= viewHeight)
				{
					matrix.postScale(mScaleFactor, mScaleFactor, viewWidth/2, viewHeight/2);
				}
				else
				{
					matrix.postScale(mScaleFactor, mScaleFactor, event.getX(), event.getY());
				}

				fixTrans();
			}
		}
	}
	
	/**
	 * Only stores the values, keeping the arrays by reference; initMeasure applies them, so this
	 * must be called before it.
	 */
	public void setZoomStatus(float saveScale , float[] oldViewSize, float[] drawPoint)
	{
		this.saveScale = saveScale;
		this.drawPoint = drawPoint;
		this.oldViewSize = oldViewSize;
	}
	
	public float[] getViewSize()
	{
		return new float[]{(float)viewWidth, (float)viewHeight};
	}
	
	/**
	 * Returns the matrix translation in pixels, or 0,0 before initMeasure has built a matrix.
	 */
	public float[] getDrawPoint()
	{
		
		float[] currDrawPoint = new float[2];
		
		if(matrix != null)
		{
			float[] values = new float[9];
			matrix.getValues(values);
			currDrawPoint[0] = values[Matrix.MTRANS_X];
			currDrawPoint[1] = values[Matrix.MTRANS_Y];
		}
		
		return currDrawPoint;
	}

	public void initMeasure(int bWidth, int bHeight, int vWidth, int vHeight)
	{
		// A zero bitmap side would make the integer aspect-ratio math divide by zero, so the call
		// is ignored and any earlier matrix is kept.
		if(bWidth == 0 || bHeight == 0)
		{
			return;
		}

		float scaleX = 0;
		float scaleY = 0;
		int adjustWidth = 0;
		int adjustHeight = 0;
		viewWidth = vWidth;
		viewHeight = vHeight;
		bitmapWidth = bWidth;
		bitmapHeight = bHeight;

		matrix = new Matrix();

		// A taller view fits the bitmap to the view width; any other view fits it to the view
		// height.
		if(viewHeight > viewWidth)
		{
			adjustHeight = viewWidth*bitmapHeight/bitmapWidth;
			adjustWidth = viewWidth;
			
			if(viewHeight < adjustHeight)
			{
				float maxLength = Math.max(viewHeight, adjustHeight);
				
				// Since MinScale is 1, minLength equals viewHeight, so both sides shrink by
				// viewHeight/adjustHeight: a 1080x1920 view with a 1000x2000 bitmap gets about 960
				// by 1920 instead of 1080 by 2160.
				float minLength = maxLength - (Math.abs(viewHeight - adjustHeight)/MinScale);
				
				adjustHeight = (int)(Float.parseFloat("" + adjustHeight)*(minLength/maxLength));
				adjustWidth = (int)(Float.parseFloat("" + adjustWidth)*(minLength/maxLength));
			}
		}
		else
		{
			adjustHeight = viewHeight;
			adjustWidth = viewHeight*bitmapWidth/bitmapHeight;
			
			if(viewWidth < adjustWidth)
			{
				float maxLength = Math.max(viewWidth, adjustWidth);
				
				// The same shrink applies to width, with minLength equal to viewWidth.
				float minLength = maxLength - (Math.abs(viewWidth - adjustWidth)/MinScale);
				
				adjustHeight = (int)(Float.parseFloat("" + adjustHeight)*(minLength/maxLength));
				adjustWidth = (int)(Float.parseFloat("" + adjustWidth)*(minLength/maxLength));
			}
		}

		scaleX = (float) adjustWidth / (float) bWidth;
		scaleY = (float) adjustHeight / (float) bHeight;

		matrix.setScale(scaleX, scaleY);
		origWidth = adjustWidth;
		origHeight = adjustHeight;

		// Centers the fitted bitmap; this state is copied into initMatrix for later resets.
		matrix.postTranslate((viewWidth - adjustWidth) / 2f , (viewHeight - adjustHeight) / 2f);
		
		initMatrix = new Matrix(matrix);
		if(drawPoint == null)
		{
			// Without saved state, the view starts at scale 1 with the content fitted and
			// centered, so fixTrans moves nothing.
			saveScale = MinScale;
			fixTrans();
		}
		else
		{
			float transX = 0;
			float transY = 0;
			
			// When the view width is unchanged, the saved translation is reused as it is, without
			// clamping.
			if(oldViewSize[0] == viewWidth)
			{
				transX = drawPoint[0];
				transY = drawPoint[1];
			}
			else
			{
				// Content narrower than the view is centered. Otherwise, the saved offset is
				// scaled by the old width over the new width and clamped to the range from
				// -(content - view) to 0.
				if((origWidth * saveScale) < viewWidth)
				{
					transX = (viewWidth - (origWidth * saveScale))/2f;
				}
				else
				{
					transX = (oldViewSize[0]/viewWidth)*drawPoint[0];
					if(transX > 0)
					{
						transX = 0;
					}
					else if(transX < ((origWidth * saveScale) - viewWidth)*-1)
					{
						transX = ((origWidth * saveScale) - viewWidth)*-1;
					}
				}

				if((origHeight * saveScale) < viewHeight)
				{
					transY = (viewHeight - (origHeight * saveScale))/2f;
				}
				else
				{
					transY = (oldViewSize[1]/viewHeight)*drawPoint[1];
					if(transY > 0)
					{
						transY = 0;
					}
					else if(transY < ((origHeight * saveScale) - viewHeight)*-1)
					{
						transY = ((origHeight * saveScale) - viewHeight)*-1;
					}
				}
			}

			// Scales about the origin, but the translation is overwritten just below, so only the
			// scale part of this call matters.
			matrix.postScale(saveScale, saveScale);
			
			float[] f = new float[9];
			matrix.getValues(f);
			f[Matrix.MTRANS_X] = transX;
			f[Matrix.MTRANS_Y] = transY;
			matrix.setValues(f);
		}
	}


	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mode = MotionStatus.ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			// saveScale is clamped to 1..2 and the factor is recomputed to match: 1.8 times 1.25
			// would give 2.25, so saveScale becomes 2 and the matrix is scaled by 2/1.8.
			saveScale *= mScaleFactor;
			if(saveScale > MaxScale)
			{
				saveScale = MaxScale;
				mScaleFactor = MaxScale/origScale;
			}
			else if(saveScale < MinScale)
			{
				saveScale = MinScale;
				mScaleFactor = MinScale/origScale;
			}

			if((origWidth * saveScale) <= viewWidth || (origHeight * saveScale) <= viewHeight)
			{
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth/2, viewHeight/2);
			}
			else
			{
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			}

			fixTrans();
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			mode = MotionStatus.NONE;
		}
	}

	public enum MotionStatus
	{
		NONE, DRAG, ZOOM 
	}

	/**
	 * Reads the current translation and shifts it by the per-axis correction from getFixTrans,
	 * taking origWidth and origHeight times saveScale as the content size.
	 */
	private void fixTrans()
	{
		float[] f = new float[9];
		matrix.getValues(f);
		float transX = f[Matrix.MTRANS_X];
		float transY = f[Matrix.MTRANS_Y];
		
		float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

		if (fixTransX != 0 || fixTransY != 0)
		{
			matrix.postTranslate(fixTransX, fixTransY);
		}
	}

	/**
	 * Returns the shift that brings trans into its allowed range: 0 to viewSize - contentSize when
	 * the content fits, and viewSize - contentSize to 0 when it overflows. With a view of 1080 and
	 * content of 1920, trans 100 returns -100 and trans -900 returns 60.
	 */
	private float getFixTrans(float trans, float viewSize, float contentSize)
	{
		float minTrans, maxTrans;

		if (contentSize <= viewSize)
		{
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		}
		else
		{
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		
		if (trans < minTrans)
		{
			return -trans + minTrans;
		}

		if (trans > maxTrans)
		{
			return -trans + maxTrans;
		}

		return 0;
	}

	/**
	 * Drops the drag on an axis where the content fits, so only overflowing axes pan.
	 */
	private float getFixDragTrans(float delta, float viewSize, float contentSize)
	{
		if (contentSize <= viewSize)
		{
			return 0;
		}
		return delta;
	}
	
	public float getSaveScale()
	{
		return saveScale;
	}
	
	public int getBitmapWidth()
	{
		return bitmapWidth;
	}
	
	public int getBitmapHeight()
	{
		return bitmapHeight;
	}
}
