/*
 * Turns raw MotionEvents into per-pointer down, move and up callbacks. handle() keeps a
 * PointerInfos list keyed by pointer id. Down events add or reuse an entry and call pointerDown.
 * Move events update each known pointer and call somePointersMoved once if any position changed.
 * Up events report a final move, call pointerUp and drop the entry, and a cancel reports every
 * remaining pointer as up. Subclasses implement the three abstract callbacks, and isClick judges a
 * pointer against time and distance limits.
 */
package com.garleno.sharedlibrary;

import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class PointerHandler {
	public PointerInfos pointerInfos = new PointerInfos();

	public boolean handle(MotionEvent event) {
		int actionMasked = event.getActionMasked();
		if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
			// ACTION_DOWN always concerns the first pointer, so index 0 is used; for POINTER_DOWN
			// the changed pointer is at getActionIndex.
			int actionIndex = (actionMasked == MotionEvent.ACTION_DOWN) ? 0 : event.getActionIndex();
			int id = event.getPointerId(actionIndex);
			// If the id is still listed its entry is reused, and down() then reports an up for it
			// first.
			PointerInfo downPointer = pointerInfos.getOrAdd(id);
			downPointer.down(event.getX(actionIndex),event.getY(actionIndex));
		} else if (actionMasked == MotionEvent.ACTION_MOVE) {
			boolean somePointerMoved = false;
			for (int i = 0; i < event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				PointerInfo movedPointer = pointerInfos.get(id);
				if (movedPointer != null) {
					// |= instead of || so that every pointer's position is updated even after one
					// has already moved.
					somePointerMoved |= movedPointer.positionUpdate(event.getX(i), event.getY(i));
				}
			}
			if (somePointerMoved) {
				somePointersMoved(pointerInfos);
			}
		} else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) {
			int actionIndex = (actionMasked == MotionEvent.ACTION_UP) ? 0 : event.getActionIndex();
			int id = event.getPointerId(actionIndex);
			PointerInfo upPointer = pointerInfos.get(id);
			if (upPointer != null) { // Ignore pointers that were never registered as down
				// A last position change at lift is reported before pointerUp, so listeners see
				// the final coordinates.
				if (upPointer.positionUpdate(event.getX(actionIndex),event.getY(actionIndex))) {
					somePointersMoved(pointerInfos);
				}
				upPointer.up();
				pointerInfos.remove(id);
			}
		} else if (actionMasked == MotionEvent.ACTION_CANCEL) {
			// The gesture was cancelled, so every pointer still down is reported as up.
			while (pointerInfos.size() > 0) {
				// Index 0 is taken each pass and removed, so the loop ends when the list is empty.
				// up() runs before removal, so pointerUp still finds the pointer listed.
				PointerInfo cancelledPointer = pointerInfos.getIndex(0);
				cancelledPointer.up();
				pointerInfos.remove(cancelledPointer.id);
			}
		}
		return true;
	}

	public abstract void somePointersMoved(PointerInfos pointerInfos);

	public abstract void pointerDown(PointerInfo pointerInfo);

	public abstract void pointerUp(PointerInfo pointerInfo);

	/**
	 * A click is under 200 ms since down and under 10 dp from the first position; squared
	 * distances avoid a square root. At 2 px per dp the limit is 20 px, so a move of 12 px by 16
	 * px (exactly 20 px) is not a click.
	 */
	public static boolean isClick(PointerInfo pointerInfo) {
		float timeSinceDown = System.currentTimeMillis() - pointerInfo.timeDown;
		float dx = pointerInfo.x - pointerInfo.firstX;
		float dy = pointerInfo.y - pointerInfo.firstY;
		float maxMidpointMove = 10 * StaticApp.getInstance().pixelsPerDp;
		float maxSquaredMidpointMove = maxMidpointMove * maxMidpointMove;
		return (timeSinceDown < 200 && (dx*dx+dy*dy) < maxSquaredMidpointMove);
	}

	/**
	 * Same test from raw values, for callers that hold no PointerInfo.
	 */
	public static boolean isClick(float x, float y, float firstX, float firstY, long timeDown) {
		float timeSinceDown = System.currentTimeMillis() - timeDown;
		float dx = x - firstX;
		float dy = y - firstY;
		float maxMidpointMove = 10 * StaticApp.getInstance().pixelsPerDp;
		float maxSquaredMidpointMove = maxMidpointMove * maxMidpointMove;
		return (timeSinceDown < 200 && (dx*dx+dy*dy) < maxSquaredMidpointMove);
	}

	public class PointerInfo {
		public final int id;
		public float x;
		public float y;
		public float firstX;
		public float firstY;
		public long timeDown;
		public boolean down = false;

		PointerInfo(int id) {
			this.id = id;
		}

		/**
		 * A second down on a pressed pointer ends the old press first, so pointerDown and
		 * pointerUp stay paired.
		 */
		private void down(float x, float y) {
			if (down) {
				up();
			}
			down = true;
			timeDown = System.currentTimeMillis();
			firstX = x;
			firstY = y;
			this.x = x;
			this.y = y;
			pointerDown(this);
		}
		private void up() {
			if (down) {
				down = false;
				pointerUp(this);
			}
		}
		/**
		 * Only a pressed pointer with a changed coordinate counts; the result decides whether
		 * somePointersMoved fires.
		 */
		private boolean positionUpdate(float x, float y) { // returns true if an update occurred
			if (down && (this.x != x || this.y != y)) {
				this.x = x;
				this.y = y;
				return true;
			}
			return false;
		}
	}

	public class PointerInfos {
		private ArrayList<PointerInfo> pointerInfos = new ArrayList<>();

		public int size() {
			return pointerInfos.size();
		}

		public PointerInfo getIndex(int i) {
			return pointerInfos.get(i);
		}

		public PointerInfo get(int id) { // linear search by pointer id
			for (int i = 0; i < pointerInfos.size(); i++) {
				if (pointerInfos.get(i).id == id) {
					return pointerInfos.get(i);
				}
			}
			return null;
		}

		void remove(int id) {
			for (int i = 0; i < pointerInfos.size(); i++) {
				if (pointerInfos.get(i).id == id) {
					pointerInfos.remove(i);
					return;
				}
			}
		}

		/**
		 * The list holds each id at most once, because an existing entry is returned before any
		 * new one is added.
		 */
		PointerInfo getOrAdd(int id) {
			for (int i = 0; i < pointerInfos.size(); i++) {
				if (pointerInfos.get(i).id == id) {
					return pointerInfos.get(i);
				}
			}
			PointerInfo newPointerInfo = new PointerInfo(id);
			pointerInfos.add(newPointerInfo);
			return newPointerInfo;
		}
	}
}
