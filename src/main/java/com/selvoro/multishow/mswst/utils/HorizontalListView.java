/*
 * Lays every adapter item out in one horizontal row that scrolls by dragging. recriaViews builds a
 * fresh child for each adapter position whenever the adapter is set or reports a change. onMeasure
 * and onLayout then place the children left to right, shifted by deslocamento. dispatchTouchEvent
 * turns drags into changes of that offset and turns taps into item clicks. The offset is clamped
 * with larguraTotal, which is computed in each layout pass.
 */
package com.selvoro.multishow.mswst.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * AdapterView que põe as views do adapter lado a lado, rola para os lados com o toque e avisa o
 * OnItemClickListener do item tocado.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * How far the row is scrolled left, in pixels, kept between 0 and the content width minus the
	 * view width.
	 */
	private int deslocamento = 0;
	private int larguraTotal = 0;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			recriaViews();
		}

		@Override
		public void onInvalidated() {
			recriaViews();
		}
	};

	private final int toqueMinimo;
	private float inicioX, ultimoX;
	private boolean arrastando;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		toqueMinimo = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter novo) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = novo;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		deslocamento = 0;
		recriaViews();
	}

	private void recriaViews() {
		removeAllViewsInLayout();
		if (adapter != null) {
			// Each position gets a new view with no convertView, so every item exists as a child
			// at the same time.
			for (int i = 0; i < adapter.getCount(); i++) {
				View filho = adapter.getView(i, null, this);
				LayoutParams params = filho.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(filho, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int alturaFilhos = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View filho = getChildAt(i);
			// Children take their natural width and at most the parent's height, or any height
			// when the parent leaves the height unspecified.
			filho.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
			alturaFilhos = Math.max(alturaFilhos, filho.getMeasuredHeight());
		}
		int altura = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : alturaFilhos;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), altura);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Starting at minus the offset moves every child together, so items scrolled past the left
		// edge get negative positions.
		int x = -deslocamento;
		larguraTotal = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View filho = getChildAt(i);
			int largura = filho.getMeasuredWidth();
			filho.layout(x, 0, x + largura, filho.getMeasuredHeight());
			x += largura;
			larguraTotal += largura;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children still see every event first. Returning true keeps the whole gesture in this
		// view even when no child handles it.
		super.dispatchTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inicioX = ultimoX = ev.getX();
			arrastando = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts once the finger has moved more than the touch slop from the DOWN
			// point, and it stays a drag until the next DOWN. Example: content 1000 px wide in a
			// 400 px view gives maximo 600. At offset 580, a 50 px move to the left asks for 630,
			// which is clamped to 600.
			arrastando = arrastando || Math.abs(ev.getX() - inicioX) > toqueMinimo;
			if (arrastando) {
				int maximo = Math.max(0, larguraTotal - getWidth());
				deslocamento = Math.max(0, Math.min(maximo, deslocamento + (int) (ultimoX - ev.getX())));
				requestLayout();
			}
			ultimoX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (!arrastando) {
				tocaItem((int) ev.getX(), (int) ev.getY());
			}
			break;
		}
		return true;
	}

	/**
	 * Hit rects are in this view's coordinates and already include the scroll offset, because
	 * onLayout positions children with it.
	 */
	private void tocaItem(int x, int y) {
		Rect area = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View filho = getChildAt(i);
			filho.getHitRect(area);
			if (area.contains(x, y)) {
				performItemClick(filho, i, adapter.getItemId(i));
				return;
			}
		}
	}
}
