package com.oblato.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the selected item is drawn large in the middle, its neighbours smaller and
 * fainter above and below. A drag moves through the items; on release it settles on the nearest
 * one and reports it.
 */
public class PickerView extends View {
	/** Items are spaced this many times the smallest text size apart. */
	private static final float MARGIN_ALPHA = 2.8f;
	private static final float MAX_TEXT_ALPHA = 255;
	private static final float MIN_TEXT_ALPHA = 120;

	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mMaxTextSize = 80;
	private float mMinTextSize = 40;
	private int mViewHeight;
	private int mViewWidth;
	private float mLastDownY;
	/** How far the items are dragged from their resting place. */
	private float mMoveLen = 0;
	private boolean mDirectionLeft = false;
	private onSelectListener mSelectListener;

	public interface onSelectListener {
		void onSelect(String text);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xff333333);
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	public void setData(List<String> datas) {
		mDataList = datas;
		mCurrentSelected = 0;
		invalidate();
	}

	/** Shows the item at index without reporting it. */
	public void setSelected(int index) {
		mCurrentSelected = index;
		mMoveLen = 0;
		invalidate();
	}

	public void setDirectionLeft() {
		mDirectionLeft = true;
		mPaint.setTextAlign(Paint.Align.LEFT);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewHeight = h;
		mViewWidth = w;
		if (h > 0) {
			mMaxTextSize = h / 4f;
			mMinTextSize = mMaxTextSize / 2f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float spacing = MARGIN_ALPHA * mMinTextSize;
		for (int i = 0; i < mDataList.size(); i++) {
			float offset = (i - mCurrentSelected) * spacing + mMoveLen;
			if (Math.abs(offset) > mViewHeight / 2f + spacing) {
				continue;
			}
			float scale = 1 - (float) Math.pow(offset / (mViewHeight / 2f), 2);
			if (scale < 0) {
				scale = 0;
			}
			mPaint.setTextSize((mMaxTextSize - mMinTextSize) * scale + mMinTextSize);
			mPaint.setAlpha((int) ((MAX_TEXT_ALPHA - MIN_TEXT_ALPHA) * scale + MIN_TEXT_ALPHA));
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			float baseline = mViewHeight / 2f + offset - (fm.bottom + fm.top) / 2f;
			float x = mDirectionLeft ? getPaddingLeft() : mViewWidth / 2f;
			canvas.drawText(mDataList.get(i), x, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float spacing = MARGIN_ALPHA * mMinTextSize;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastDownY;
			mLastDownY = event.getY();
			// Dragging down brings the earlier items to the middle, dragging up the later ones.
			while (mMoveLen > spacing / 2 && mCurrentSelected > 0) {
				mCurrentSelected--;
				mMoveLen -= spacing;
			}
			while (mMoveLen < -spacing / 2 && mCurrentSelected < mDataList.size() - 1) {
				mCurrentSelected++;
				mMoveLen += spacing;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mMoveLen = 0;
			invalidate();
			if (mSelectListener != null && !mDataList.isEmpty()) {
				mSelectListener.onSelect(mDataList.get(mCurrentSelected));
			}
			break;
		}
		return true;
	}
}
