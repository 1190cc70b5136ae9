/*
 * Builds and drives a collapsible news strip: the constructor inflates the news layout, sizes its
 * border, arrow, ticker, count and banner from screen percentages, loads six slide animations and
 * wires two toggler areas and a banner click. The panel ends construction collapsed, because
 * hideNews(true) runs as its last layout step and flips newsShowing from its initial true to false
 * using the instant animations. Views are held only through weak references, so showNews, hideNews
 * and displayNews first call referencesAvailable() and return early once any view is gone.
 * refreshNewsList writes the item count and passes a random index to displayNews, which fills the
 * ticker, banner text and image and stores the item as the banner's tag for the click handler.
 */
package com.selmedex.scramble.lobby;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.News;
import com.selmedex.graphics.BitmapImplementer;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;

import java.lang.ref.WeakReference;

public class NewsPanel {
	private static final String TAG = "NewsPanel";
	
	/**
	 * Headlines of this many characters or more are cut to their first 50 characters plus "..." in
	 * the ticker.
	 */
	private static final int TRIM_LENGTH = 50;

	/**
	 * Starts true so that the hideNews(true) call at the end of the constructor passes its guard
	 * and really collapses the panel; afterwards it tracks whether the banner is expanded.
	 */
	private boolean newsShowing = true;
	/**
	 * Set by displayNews once a non-null item has been shown; nothing here resets it.
	 */
	public boolean newsLoaded = false;
	/**
	 * Set true as the constructor's last step.
	 */
	public boolean isReady = false;
	
	/**
	 * Weak references: the panel alone does not keep the inflated views alive; once they are
	 * collected, get() returns null and the guarded methods return early.
	 */
	private WeakReference<TextView> tickerText;
	private WeakReference<TextView> bannerText;
	private WeakReference<TextView> notificationCount;
	private WeakReference<ImageView> banner;
	private int currentNewsId;
	
	private WeakReference<RelativeLayout> layout;
	
	public int getCurrentNewsId(){
		return currentNewsId;
	}
	
	/**
	 * Loaded once in the constructor; the two Inst animations serve hideNews(true), the other four
	 * the animated show and hide.
	 */
	private Animation borderDown, borderUp, bannerDown, bannerUp,
		borderUpInst, bannerUpInst;
	
	private WeakReference<View> topToggler, bottomToggler;
	public NewsPanel(LayoutInflater inf){
		final int font = Common.getFontDp(15);
		// h is the whole panel height and bh the banner height, so h - bh is the strip left
		// visible when collapsed; if 22% maps to 220 px and 17% to 170 px, the strip is 50 px.
		int h = Common.percentHeightToPixel(22);
		int bh = Common.percentHeightToPixel(17);
		int outerAdjust = Common.percentHeightToPixel(13);
		int bannerPaddingBottom = Common.percentHeightToPixel(6);
		int bannerPaddingLeftRight = Common.percentWidthToPixel(1);

		final RelativeLayout layout = (RelativeLayout)inf.inflate(R.layout.news, null);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(100), h);
		layout.setLayoutParams(rp);
		// The border is the strip plus outerAdjust tall and bottom-aligned, so it reaches
		// outerAdjust up into the banner area, with a top margin of 90% of that overlap.
		rp = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(100), h - bh + outerAdjust);
		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rp.topMargin = (int) (outerAdjust * 0.9);
		layout.findViewById(R.id.newsBorder).setLayoutParams(rp);
		layout.findViewById(R.id.newsBorder).setPadding(0, 0, 0, Common.percentHeightToPixel(2));
		
		// Arrow width is 40% of the strip and its height keeps a 50:39 ratio; for a 50 px strip,
		// (int)(50 * 0.4) = 20 and (int)(20 * 39 / 50) = (int)15.6 = 15, giving 20 x 15.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)((h - bh) * 0.4), (int)((h - bh) * 0.4 * 39.0 / 50.0));
		lp.leftMargin = Common.percentWidthToPixel(1);
		lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layout.findViewById(R.id.newsArrow).setLayoutParams(lp);
		TextView tv = (TextView)layout.findViewById(R.id.newsText);
		Common.setupTextFont(tv);
		tv.setPadding(Common.percentWidthToPixel(0.3F), 0, Common.percentWidthToPixel(1), 0);
		tv.setTextSize(font * 0.8F);
		tv = (TextView)layout.findViewById(R.id.newsTickerText);
		Common.setupTextFont(tv);
		tv.setTextSize(font);
		tv.setPadding(Common.percentWidthToPixel(2), 0, 0, 0);
		tickerText = new WeakReference<TextView>(tv);
		tv = (TextView)layout.findViewById(R.id.newsBannerText);
		Common.setupTextFont(tv);
		tv.setTextSize(font);
		bannerText = new WeakReference<TextView>(tv);
		tv = (TextView)layout.findViewById(R.id.newsCount);
		Common.setupTextFont(tv);
		// Ticker and banner text use the full font size, label and count 80%; here the product is
		// truncated to int, so a font of 17 gives 13 while newsText gets 13.6.
		tv.setTextSize((int)(font * 0.8));
		// The count view is a square as tall as the strip, e.g. 50 x 50.
		lp = new LinearLayout.LayoutParams(h - bh, h - bh);
		tv.setLayoutParams(lp);
		notificationCount = new WeakReference<TextView>(tv);
		
		View v = layout.findViewById(R.id.newsBannerLayout);
		rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bh);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		v.setLayoutParams(rp);
		v.setPadding(bannerPaddingLeftRight, 0, bannerPaddingLeftRight, bannerPaddingBottom);
		banner = new WeakReference<ImageView>((ImageView)v.findViewById(R.id.newsBannerImage));
					
		borderDown = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsslidedown);
		borderUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsslideup);
		bannerDown = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsbannerslidedown);
		bannerUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsbannerslideup);
		borderUpInst = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsslideupinst);
		bannerUpInst = AnimationUtils.loadAnimation(v.getContext(), R.anim.newsbannerslideupinst);
		
		// Two 20% by 6% hot spots at the top-left and bottom-left; showNews and hideNews make only
		// one of them clickable at a time.
		topToggler = new WeakReference<View>(layout.findViewById(R.id.newsTogglerTop));
		rp = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(20), Common.percentHeightToPixel(6));
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		topToggler.get().setLayoutParams(rp);
		topToggler.get().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.playButtonPressed();
				toggleNews();
			}
		});
		
		bottomToggler = new WeakReference<View>(layout.findViewById(R.id.newsTogglerBottom));
		rp = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(20), Common.percentHeightToPixel(6));
		rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp.bottomMargin = Common.percentHeightToPixel(2);
		bottomToggler.get().setLayoutParams(rp);
		bottomToggler.get().setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				SoundManager.playButtonPressed();
				toggleNews();
			}
		});

		// Opens the item that displayNews stored as this view's tag; the null check covers a
		// banner with no item stored.
		layout.findViewById(R.id.newsBannerLayout).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				News news = (News) v.getTag();
				if (news != null){
					news.pressed();
				}
			}
		});
		// Stored before hideNews because referencesAvailable requires layout; without it the
		// initial collapse would be skipped.
		this.layout = new WeakReference<RelativeLayout>(layout);
		hideNews(true);
		isReady = true;
	}
	
	public RelativeLayout getLayout(){
		return layout == null ? null : layout.get();
	}
	
	View getBannerView(){
		return banner == null ? null : banner.get();
	}
	
	/**
	 * True only if all five references exist, still resolve, and the layout still contains the
	 * banner container.
	 */
	public boolean referencesAvailable(){
		return !(tickerText == null || bannerText == null || notificationCount == null || banner == null || layout == null
				|| tickerText.get() == null || bannerText.get() == null || notificationCount.get() == null || banner.get() == null ||
				layout.get() == null || layout.get().findViewById(R.id.newsBannerLayout) == null);
	}
	
	/**
	 * Expands: hides the collapsed ticker and count, slides banner and border down, turns the
	 * arrow up, and leaves only the bottom toggler and the banner clickable; does nothing if
	 * already expanded.
	 */
	public void showNews(){
		if (!referencesAvailable() || newsShowing) return;
		newsShowing = true;
		tickerText.get().setVisibility(View.INVISIBLE);
		notificationCount.get().setVisibility(View.INVISIBLE);
		layout.get().findViewById(R.id.newsBannerLayout).startAnimation(bannerDown);
		layout.get().findViewById(R.id.newsArrow).setBackgroundResource(R.drawable.arrow_up);
		layout.get().findViewById(R.id.newsBorder).startAnimation(borderDown);
		bottomToggler.get().setClickable(true);
		topToggler.get().setClickable(false);
		layout.get().findViewById(R.id.newsBannerLayout).setClickable(true);
	}
	
	/**
	 * Reverse of showNews; inst chooses the instant animations instead of the sliding ones.
	 */
	public void hideNews(boolean inst){
		if (!referencesAvailable() || !newsShowing) return;
		newsShowing = false;
		tickerText.get().setVisibility(View.VISIBLE);
		notificationCount.get().setVisibility(View.VISIBLE);
		layout.get().findViewById(R.id.newsArrow).setBackgroundResource(R.drawable.arrow_down);
		if (inst){
			layout.get().findViewById(R.id.newsBannerLayout).startAnimation(bannerUpInst);
			layout.get().findViewById(R.id.newsBorder).startAnimation(borderUpInst);			
		} else {
			layout.get().findViewById(R.id.newsBannerLayout).startAnimation(bannerUp);
			layout.get().findViewById(R.id.newsBorder).startAnimation(borderUp);			
		}
		bottomToggler.get().setClickable(false);
		topToggler.get().setClickable(true);
		layout.get().findViewById(R.id.newsBannerLayout).setClickable(false);
	}
	
	public void refreshNewsList(){
		if (tickerText.get() == null || notificationCount.get() == null || bannerText.get() == null || banner.get() == null) return;
		notificationCount.get().setText("" + News.getNewsCount());
		// Math.random() is below 1, so the index lies in 0..count-1: count 4 and 0.73 give index
		// 2; a count of 0 gives index 0.
		displayNews((int) (Math.random() * News.getNewsCount()));
	}
	
	public void displayNews(int index){
		if (!referencesAvailable()) return;
		// Side length of the square icon used for headline items.
		int lineheight = Common.percentHeightToPixel(6.25F);
		News news = News.getNews(index);
		// A null item clears both texts and blackens the banner; the banner's tag and newsLoaded
		// keep their old values.
		if (news == null){
			tickerText.get().setText("");
			bannerText.get().setText("");
			banner.get().setBackgroundColor(Color.BLACK);
		} else {
			layout.get().findViewById(R.id.newsBannerLayout).setTag(news);
			// A 49-character headline is shown whole; a 50-character one becomes its first 50
			// characters plus "...", so the ticker shows at most 53 characters.
			if (news.getHeadline().length() < TRIM_LENGTH){
				tickerText.get().setText(news.getHeadline());
			} else {
				tickerText.get().setText(news.getHeadline().substring(0, TRIM_LENGTH) + "...");
			}
			// types 0 and 2 show the headline beside a small icon; other types fill the banner with the image
			if (news.getType() == 0 || news.getType() == 2){
				bannerText.get().setText(news.getHeadline());
				// Undoes the 0 x 0 size a picture item leaves; these are the layout's own params.
				bannerText.get().setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(lineheight, lineheight);
				bannerParams.rightMargin = Common.percentWidthToPixel(2);
				banner.get().setLayoutParams(bannerParams);
				banner.get().setBackgroundColor(Color.BLACK);
				// Type 0 keeps the plain black square; only type 2 loads the icon into it.
				if (news.getType() != 0){
					BitmapImplementer.implementOnView(banner.get(), news.getIcon());
				}
			} else {
				// Picture items: the image fills the container and the text view shrinks to 0 x 0
				// so it takes no space.
				LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				banner.get().setLayoutParams(bannerParams);
				bannerText.get().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				BitmapImplementer.implementOnView(banner.get(), news.getIcon());
			}			
			newsLoaded = true;
		}
	}
	
	/**
	 * Both togglers call this; hiding from here always uses the sliding animations.
	 */
	public void toggleNews(){
		if (newsShowing){
			hideNews(false);
		} else {
			showNews();
		}
	}
}
