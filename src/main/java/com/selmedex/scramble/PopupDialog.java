/*
 * Builds a centred popup from R.layout.popup, with a header bar, a caller-supplied content view
 * and a footer button. The outer layout fills a RelativeLayout parent, and the inner box is
 * boxWidth wide. Header and footer are each boxWidth*119/737 tall and use the given dip font size.
 * The content view is sized to contentWidth and padded top and bottom by 2% of the screen height.
 * The caller adds getLayout() to its view tree, and routes back presses to backPressed().
 */
package com.selmedex.scramble;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopupDialog {

	private int boxWidth;
	private int contentWidth;
	private LinearLayout layout;
	private View.OnClickListener backListener = null;

	public PopupDialog(LayoutInflater inflater, int boxWidth, int contentWidth, int font,
			String headerText, View content, String footerText, View.OnClickListener footerListener,
			View.OnClickListener backListener) {
		this.boxWidth = boxWidth;
		this.contentWidth = contentWidth;
		// The inflated layout has no parent, so the RelativeLayout params set here only apply once
		// the caller adds it to a RelativeLayout.
		layout = (LinearLayout) inflater.inflate(R.layout.popup, null);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(rParams);
		View popupRoot = layout.findViewById(R.id.popupRoot);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				boxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootParams.gravity = Gravity.CENTER;
		popupRoot.setLayoutParams(rootParams);
		TextView header = (TextView)layout.findViewById(R.id.popupHeaderText);
		header.setText(headerText);
		Common.setupTextFont(header);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				boxWidth, boxWidth*119/737);
		header.setLayoutParams(headerParams);
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		Button footer = (Button)layout.findViewById(R.id.popupFooterText);
		footer.setText(footerText);
		Common.setupTextFont(footer);
		LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
				boxWidth, boxWidth*119/737);
		footer.setLayoutParams(footerParams);
		footer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		// Without a listener the footer still shows its text but does not take clicks.
		if (footerListener == null)
			footer.setClickable(false);
		else
			footer.setOnClickListener(footerListener);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentParams.gravity = Gravity.CENTER;
		// The content view must not already have a parent, since it is added to the popup's
		// container.
		content.setLayoutParams(contentParams);
		content.setPadding(0, Common.percentHeightToPixel(2), 0, Common.percentHeightToPixel(2));
		ViewGroup contentRoot = (ViewGroup)layout.findViewById(R.id.popupContentContainer);
		contentRoot.addView(content);

		this.backListener = backListener;
	}

	public PopupDialog(LayoutInflater inflater, int boxWidth, int contentWidth, int font,
			String headerText, View content, String footerText, View.OnClickListener footerListener) {
		this(inflater, boxWidth, contentWidth, font, headerText, content, footerText, footerListener, null);
	}

	public int getBoxWidth() {
		return boxWidth;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	/**
	 * Returns true if a back listener consumed the press, calling it with a null view; returns
	 * false so the caller can handle back itself.
	 */
	public boolean backPressed() {
		if (backListener == null)
			return false;
		backListener.onClick(null);
		return true;
	}

}
