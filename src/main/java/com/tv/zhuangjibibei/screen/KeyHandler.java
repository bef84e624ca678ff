/*
 * Base for remote-control handling on a screen. handle maps a key code to one of seven abstract
 * actions that subclasses implement, and the four neighbour finders choose which tagged sibling
 * view focus should move to. The finders work with string tags, not views: they look the tag up
 * under MainActivity's current screen view and compare window positions against the other tagged
 * children of the same parent. They return the winning tag, or null.
 */
package com.tv.zhuangjibibei.screen;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.util.ScreenSize;
import com.tv.zhuangjibibei.util.Tool;

public abstract class KeyHandler {
	protected ScreenHost scr;
	protected View cur;
	protected String curMenu;
	
	public KeyHandler(ScreenHost scr) {
		this.scr=scr;
	}

	public abstract void left();
	
	public abstract void right();
	
	public abstract void up();
	
	public abstract void down();
	
	public abstract void ok();
	
	public abstract void back();
	
	public abstract void menu();
		
	/**
	 * Returns true once a matched action has run. An unmatched key returns false, and so does any
	 * exception thrown by an action, after it is printed; this lets the caller hand the key on.
	 * ENTER and DPAD_CENTER both map to ok.
	 */
	public boolean handle(int keyCode) {
		try {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				back();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_MENU) {
				menu();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				left();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				right();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				up();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				down();
				return true;
			}
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				ok();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public View getCur() {
		return cur;
	}

	public void setCur(View cur) {
		this.cur = cur;
	}
	
	/**
	 * The source rectangle is inset by the scaled 51/38 at its left/top and shrunk by the scaled
	 * 101/93, while candidates keep their full bounds. Only siblings with a non-null String tag
	 * are considered, and the parent must be a ViewGroup. Returns null if id is not found or no
	 * candidate qualifies.
	 */
	public String rightOf(String id) {
		final View v = MainActivity.getInstance().getScreen().getView().findViewWithTag(id);
		if(v == null) return null;
		int[] loc1 = new int[2];
		v.getLocationInWindow(loc1);
		loc1[0]+=ScreenSize.scaleWidth(51);
		loc1[1]+=ScreenSize.scaleHeight(38);
		int w1 = v.getWidth()-ScreenSize.scaleWidth(101);
		int h1 = v.getHeight()-ScreenSize.scaleHeight(93);
		ViewGroup vg = (ViewGroup)v.getParent();
		int n = vg.getChildCount();
		String s=null;
		int rx = Integer.MAX_VALUE;
		int top=Integer.MAX_VALUE,ry=0;
		for(int i1=0; i1<n; i1++) {
			View v1 = vg.getChildAt(i1);
			if(v.equals(v1)||v1.getTag()==null) continue;
			int[] loc2 = new int[2];
			v1.getLocationInWindow(loc2);
			int w2 = v1.getWidth();
			int h2 = v1.getHeight();
			// Gap from the inset left edge to the candidate's left edge. Zero is allowed here,
			// unlike in leftOf.
			int lx = loc2[0]-loc1[0];
			if(lx<0) continue;
			// Candidates must pass Tool.checkLine on the vertical spans. ly is their overlap from
			// Tool.lineOverlap.
			if(!Tool.checkLine(loc1[1], h1, loc2[1], h2)) continue;
			int ly = Tool.lineOverlap(loc1[1], h1, loc2[1], h2);
			// The smallest gap wins. At an equal gap, a smaller top or a larger overlap takes
			// over. A would-be winner whose overlap is under half of both heights is skipped and
			// leaves the best unchanged, so a farther candidate with better overlap can still win.
			if(lx<rx || (lx==rx && (loc2[1]<top || ly>ry))) {
				if(ly<h2/2 && ly<h1/2) continue;
				rx = lx;
				top=loc2[1];
				ry = ly;
				s = (String)v1.getTag();
			}
		}
		return s;
	}
	public String leftOf(String id) {
		final View v = MainActivity.getInstance().getScreen().getView().findViewWithTag(id);
		if(v == null) return null;
		int[] loc1 = new int[2];
		v.getLocationInWindow(loc1);
		loc1[0]+=ScreenSize.scaleWidth(51);
		loc1[1]+=ScreenSize.scaleHeight(38);
		int w1 = v.getWidth()-ScreenSize.scaleWidth(101);
		int h1 = v.getHeight()-ScreenSize.scaleHeight(93);
		ViewGroup vg = (ViewGroup)v.getParent();
		int n = vg.getChildCount();
		String s=null;
		int rx = Integer.MAX_VALUE;
		int top=Integer.MAX_VALUE,ry=0;
		for(int i1=0; i1<n; i1++) {
			View v1 = vg.getChildAt(i1);
			if(v.equals(v1)||v1.getTag()==null) continue;
			int[] loc2 = new int[2];
			v1.getLocationInWindow(loc2);
			int w2 = v1.getWidth();
			int h2 = v1.getHeight();
			// Mirror of rightOf: the gap is measured leftward, and a candidate at the same left
			// edge (gap 0) is excluded.
			int lx = loc1[0]-loc2[0];
			if(lx<=0) continue;
			if(!Tool.checkLine(loc1[1], h1, loc2[1], h2)) continue;
			int ly = Tool.lineOverlap(loc1[1], h1, loc2[1], h2);
			if(lx<rx || (lx==rx && (loc2[1]<top || ly>ry))) {
				if(ly<h2/2&& ly<h1/2) continue;
				rx = lx;
				top=loc2[1];
				ry = ly;
				s = (String)v1.getTag();
			}
		}
		return s;
	}
	public String aboveOf(String id) {
		final View v = MainActivity.getInstance().getScreen().getView().findViewWithTag(id);
		if(v == null) return null;
		int[] loc1 = new int[2];
		v.getLocationInWindow(loc1);
		loc1[0]+=ScreenSize.scaleWidth(51);
		loc1[1]+=ScreenSize.scaleHeight(38);
		int w1 = v.getWidth()-ScreenSize.scaleWidth(101);
		int h1 = v.getHeight()-ScreenSize.scaleHeight(93);
		ViewGroup vg = (ViewGroup)v.getParent();
		int n = vg.getChildCount();
		String s=null;
		int rx = Integer.MAX_VALUE;
		int left=Integer.MAX_VALUE,ry=0;
		for(int i1=0; i1<n; i1++) {
			View v1 = vg.getChildAt(i1);
			if(v.equals(v1)||v1.getTag()==null) continue;
			int[] loc2 = new int[2];
			v1.getLocationInWindow(loc2);
			int w2 = v1.getWidth();
			int h2 = v1.getHeight();
			// Vertical form: the gap is measured upward between top edges, and the horizontal
			// spans are compared using the inset width w1. Ties prefer the smaller left x, and the
			// half-overlap test uses widths.
			int lx = loc1[1]-loc2[1];
			if(lx<=0) continue;
			
			if(!Tool.checkLine(loc1[0], w1, loc2[0], w2)) continue;
			int ly = Tool.lineOverlap(loc1[0], w1, loc2[0], w2);
			if(lx<rx || (lx==rx && (loc2[0]<left|| ly>ry))) {
				if(ly<w2/2 && ly<w1/2) continue;
				rx = lx;
				left=loc2[0];
				ry = ly;
				s = (String)v1.getTag();
			}
		}
		return s;
	}
	public String belowOf(String id) {
		final View v = MainActivity.getInstance().getScreen().getView().findViewWithTag(id);
		if(v == null) return null;
		int[] loc1 = new int[2];
		v.getLocationInWindow(loc1);
		loc1[0]+=ScreenSize.scaleWidth(51);
		loc1[1]+=ScreenSize.scaleHeight(38);
		int w1 = v.getWidth()-ScreenSize.scaleWidth(101);
		int h1 = v.getHeight()-ScreenSize.scaleHeight(93);
		ViewGroup vg = (ViewGroup)v.getParent();
		int n = vg.getChildCount();
		String s=null;
		int rx = Integer.MAX_VALUE;
		int left=Integer.MAX_VALUE,ry=0;
		for(int i1=0; i1<n; i1++) {
			View v1 = vg.getChildAt(i1);
			if(v.equals(v1)||v1.getTag()==null) continue;
			int[] loc2 = new int[2];
			v1.getLocationInWindow(loc2);
			int w2 = v1.getWidth();
			int h2 = v1.getHeight();
			// Gap measured downward between top edges; otherwise the same as aboveOf.
			int lx = loc2[1]-loc1[1];
			if(lx<=0) continue;
			
			if(!Tool.checkLine(loc1[0], w1, loc2[0], w2)) continue;
			int ly = Tool.lineOverlap(loc1[0], w1, loc2[0], w2);
			if(lx<rx || (lx==rx && (loc2[0]<left|| ly>ry))) {
				if(ly<w2/2 && ly<w1/2) continue;
				rx = lx;
				left=loc2[0];
				ry = ly;
				s = (String)v1.getTag();
			}
		}
		return s;
	}
	public ScreenHost getScr() {
		return scr;
	}
}
