/*
 * A ring gauge that shows either the summed CPU usage of running processes or the used share of
 * the SD card. setType stops the old refresh, stores the type and loads data at once. Each load
 * posts a runnable on mHandler that reloads and redraws 3 s later, so the refresh loops until
 * cancelTask removes it. The loaders write the usage fields and sweep angles, and onDraw reads
 * them. onDraw paints a background disc, the progress arc from the top, a white inner disc and two
 * lines of text.
 */
package com.simple.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.simple.optimized.R;
import com.simple.simpletool.CpuMemoryUtil;
import com.simple.simpletool.SystemOptimizeUtil;

import java.util.List;

public class CirclePersentView extends View {
	private Paint mPaint;
	private CpuMemoryUtil cpumemoryUtil;
	private ActivityManager activitymanager;
	/**
	 * Hundredths of a percent: 10000 means 100%, and initCpuData caps the total there.
	 */
	private float cpuUsed;
	private float sdAvail;
	private float sdTotal;
	/**
	 * Ring thickness in pixels; it also sets the arc's inset and the size of both discs in onDraw.
	 */
	private int mPercentWidth;
	/**
	 * Degrees swept clockwise from the top, 3.6 per percent: cpuUsed 2500 gives 25% and 90
	 * degrees.
	 */
	private float cpuAngle;
	private float sdAngle;
	private SystemOptimizeUtil systemoptimizeUtil;
	private int mBackgroundColor;
	private int mCpuColor;
	private int mSDColor;
	private int mTextSize;
	private int mBigTextSize;
	private int mFontSize;
	private String mTextBase;

	public static final int TYPE_CPU = 1;
	public static final int TYPE_SDCARD = 2;
	private int mType = TYPE_CPU;
	/**
	 * Runs the loader, which posts this runnable again, so each run schedules the next.
	 */
	private Runnable mCpuRunnable = new Runnable() {
		public void run() {
			initCpuData();
			CirclePersentView.this.invalidate();
		}
	};
	private Runnable mSDRunnbale = new Runnable() {
		public void run() {
			initSDData();
			CirclePersentView.this.invalidate();
		}
	};

	/**
	 * Used only to post the refresh runnables, which run on the thread that built the view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	public CirclePersentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CirclePersentView(Context context) {
		super(context);
		init();
	}

	public CirclePersentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void drawArc(Canvas canvas) {
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(mPercentWidth);
		switch (mType) {
		case TYPE_CPU:
		default:
			// Stroke is centred on an oval inset by the ring width. With height 200 and width 10,
			// the arc's centre line has radius 90 and the stroke spans radius 85 to 95. It is a
			// circle only when the view is square.
			final RectF oval = new RectF(mPercentWidth, mPercentWidth, getMeasuredWidth() - mPercentWidth, getMeasuredHeight()
					- mPercentWidth);
			canvas.drawArc(oval, 270, cpuAngle, false, mPaint);
			break;
		case TYPE_SDCARD:
			final RectF oval2 = new RectF(mPercentWidth, mPercentWidth, getMeasuredWidth() - mPercentWidth, getMeasuredHeight()
				- mPercentWidth);
			canvas.drawArc(oval2, 270, sdAngle, false, mPaint);
		}
	}

	private void drawCircle(Canvas canvas, int radius) {
		mPaint.setStyle(Style.FILL);
		// With height 200 and ring 10, the background disc gets radius 95, reaching the stroke's
		// outer edge. The white disc gets 85, its inner edge.
		canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius - mPercentWidth / 2, mPaint);
	}

	private void drawText(Canvas canvas) {
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setTextSize(mTextSize);
		int centrex = getMeasuredWidth() / 2;
		int centrey = getMeasuredHeight() / 2;
		// Label sits half a big-text line height above centre, and the percentage sits the same
		// distance below.
		canvas.drawText(mTextBase, centrex, centrey - mFontSize / 2, mPaint);

		String memo = "";
		switch (mType) {
		case TYPE_CPU:
			// Keeps the text in range even if cpuUsed was set outside it; abs then drops the sign.
			if ((cpuUsed > 10000) || (cpuUsed < -10000)) {
				cpuUsed = 10000;
			}
			memo = (int) (Math.abs(cpuUsed) / 100) + "%";
			break;
		case TYPE_SDCARD:
			// Integer truncation: total 32 and available 8 give 75%.
			memo = (int) ((sdTotal - sdAvail) / sdTotal * 100) + "%";
			break;
		}
		mPaint.setTextSize(mBigTextSize);
		canvas.drawText(memo, centrex, centrey + mFontSize / 2, mPaint);
	}

	private int getProgressColor() {
		switch (mType) {
		case TYPE_CPU:
			return mCpuColor;
		case TYPE_SDCARD:
			return mSDColor;
		default:
			return mCpuColor;
		}
	}

	private void init() {
		mPercentWidth = getResources().getDimensionPixelSize(R.dimen.circle_view_width);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		activitymanager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		cpumemoryUtil = new CpuMemoryUtil();
		systemoptimizeUtil = new SystemOptimizeUtil();

		mBigTextSize = getResources().getDimensionPixelSize(R.dimen.battery_text_big);
		mTextSize = getResources().getDimensionPixelSize(R.dimen.battery_text);
		mTextBase = getResources().getString(R.string.manage_battery_btn_usage);

		mPaint.setTextSize(mBigTextSize);
		FontMetrics fm = mPaint.getFontMetrics();
		// Line height at the big text size, used to offset both text lines in drawText.
		mFontSize = (int) (fm.bottom - fm.top);

		mBackgroundColor = getResources().getColor(R.color.progress_background);
		mCpuColor = getResources().getColor(R.color.progress_blue);
		mSDColor = getResources().getColor(R.color.progress_green);
	}

	/** 从系统中取出运行的app，来获得cpu占用率 */
	private void initCpuData() {
		cpumemoryUtil = new CpuMemoryUtil();
		/** 从系统中取出运行的app */
		List<RunningAppProcessInfo> process_List = activitymanager.getRunningAppProcesses();
		cpuUsed = 0.0f;
		for (int i = 0; i < process_List.size(); i++) {
			/** 将所有运行应用进程所占有的cpu占用率相加得到总的cpu占用率 */
			cpuUsed = cpuUsed + cpumemoryUtil.getProcessCpu(process_List.get(i).pid);
			// Running total is capped after each process is added, so it never passes 10000.
			if (cpuUsed < 10000) { // 小于10000视为正常，否则截断为10000
			} else {
				cpuUsed = 10000;
			}
		}
		cpuAngle = (float) (3.6 * (cpuUsed / 100));
		if (cpuAngle > 360) {
			cpuAngle = 360;
		}
		// Negative sums are mirrored to a positive sweep rather than hidden.
		if (cpuAngle < 0) {
			cpuAngle = Math.abs(cpuAngle);
		}

		mHandler.postDelayed(mCpuRunnable, 3000);
	}

	private void initData() {
		switch (mType) {
		case TYPE_CPU:
			initCpuData();
			break;
		case TYPE_SDCARD:
			initSDData();
			break;
		default:
			initCpuData();
		}
	}

	private void initSDData() {
		sdTotal = systemoptimizeUtil.getSDCardMemory()[0];
		sdAvail = systemoptimizeUtil.getSDCardMemory()[1];
		// Zero total becomes 1 and 1, so the used ratio is 0 instead of a division by zero.
		if (sdTotal == 0f) {
			sdTotal = 1f;
			sdAvail = 1f;
		}
		// Total 32 and available 8 sweep 270 degrees.
		sdAngle = 360 * ((sdTotal - sdAvail) / sdTotal);
		mHandler.postDelayed(mSDRunnbale, 3000);
	}

	private int measureHeight(int measureSpec, int measureWidth) {
		int measureType = MeasureSpec.getMode(measureSpec);
		int height = MeasureSpec.getSize(measureSpec);
		// Without an exact height the view copies its width, so exact width 200 with wrap_content
		// height measures 200 x 200.
		int result = measureWidth;
		if (measureType == MeasureSpec.EXACTLY) {
			result = height;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int measureType = MeasureSpec.getMode(measureSpec);
		int width = MeasureSpec.getSize(measureSpec);
		// Without an exact size the width is 0, so the layout must give an exact width.
		int result = 0;
		if (measureType == MeasureSpec.EXACTLY) {
			result = width;
		}

		return result;
	}

	public void cancelTask() {
		if (mHandler != null) {
			// Only the current type's runnable is removed, so this must run before mType changes,
			// as setType does.
			switch (mType) {
			case TYPE_SDCARD:
				mHandler.removeCallbacks(mSDRunnbale);
				break;
			default:
				mHandler.removeCallbacks(mCpuRunnable);
				break;
			}
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(mBackgroundColor);
		drawCircle(canvas, getMeasuredHeight() / 2);
		mPaint.setColor(getProgressColor());
		drawArc(canvas);
		mPaint.setColor(Color.WHITE);
		drawCircle(canvas, getMeasuredHeight() / 2 - mPercentWidth);
		mPaint.setColor(Color.BLACK);
		drawText(canvas);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec, width);
		setMeasuredDimension(width, height);
	}

	/**
	 * Stops the refresh loop of the old type, then loads data at once and starts the 3 s refresh
	 * loop.
	 */
	public void setType(int type) {
		cancelTask();
		mType = type;
		initData();
	}
}
