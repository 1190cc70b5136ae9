/*
 * Holds app-wide state and helpers for screen sizing, text styling, formatting and exact decimal
 * math. init() fills the shared statics (display, typefaces, width/height ratio, pixel count,
 * device flags and version code) once from the current activity. It also starts SoundManager, User
 * and a background Dictionary load. The percent-to-pixel helpers call init() themselves when
 * needed, but getFontDp and the setupTextFont methods read ratio, pixels and norm directly, so
 * init() must have run first. The rest are static utilities that need no setup: time and number
 * strings, MD5, view cleanup, bitmap scaling, URL launch, and BigDecimal square root and log10.
 */
package com.selmedex.scramble;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Common {

	public static boolean inited = false;
	public static Display display;
	public static final float PIXEL_HVGA = 480*320;
	public static final float PIXEL_QVGA = 320*240;
	public static final float PIXEL_QVGA400 = 400*240;
	public static final float PIXEL_QVGA432 = 432*240;
	public static final float PIXEL_WVGA852 = 852*480;
	public static final float PIXEL_WVGA = 800*480;
	public static final float PIXEL_720 = 1280*720;
	public static final float PIXEL_qHD = 960*540;
	public static boolean isShort = false;
	public static boolean isTall = false;
	public static float pixels;
	private static final String TAG = "Common";
	public static Typeface norm;
	public static Typeface normbold;
	public static Typeface koolbean;
	public static boolean isSmallTablet;
	public static boolean isCompatibilityMode = false;
	public static int ALL_CODE = 1;
	public static int VERSION_CODE = 0;
	public static final boolean isAmazon = false;
	public static boolean isSlow;
	public static boolean isOld;
	public static float ratio;
	public static final int loadHideDelay = 4500;

	/**
	 * Runs once: inited is set only after getCurrentActivity succeeds, so if no activity is
	 * available the flags stay unset and a later call retries. The ratio is width over height at
	 * the moment of the call. For example, 480x800 gives 0.6 (neither short nor tall), 480x854
	 * gives about 0.562 (tall) and 240x320 gives 0.75 (short).
	 */
	public static void init() {
		if (inited) return;

		try {
			BaseActivity base = BaseActivity.getCurrentActivity();
			inited = true;
			display = ((WindowManager)base.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			norm = Typeface.createFromAsset(base.getAssets(), "fonts/gothicbold.ttf");
			normbold = Typeface.createFromAsset(base.getAssets(), "fonts/gothicbold.ttf");
			koolbean = Typeface.createFromAsset(base.getAssets(), "fonts/KoolBean.ttf");

			int w = display.getWidth();
			int h = display.getHeight();
			ratio = (float)w/h;
			pixels = w*h;
			if (ratio >= 0.75)
				isShort = true;
			else if (ratio <= 0.5825)
				isTall = true;

			// Any rotation other than the natural one marks compatibility mode.
			isCompatibilityMode = (display.getRotation() != 0);

			DisplayMetrics dm = new DisplayMetrics();
			base.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int dpi = dm.densityDpi;

			try
			{
				VERSION_CODE = base.getPackageManager().getPackageInfo(base.getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e("Common", ""+e);
			}

			SoundManager.init();
			User.init(base);
			isOld = (Build.VERSION.SDK_INT <= 10);
			// For example, a 1024x600 display is 614400 pixels, so at 160 dpi it counts as a small
			// tablet, and on SDK 10 or lower it also counts as slow.
			isSmallTablet = pixels >= 585600.0F && dpi==160;
			isSlow = isOld && isSmallTablet;

			// The dictionary loads off the UI thread; DefinitionRunnable waits on
			// Dictionary.synchronizer until Dictionary.inited is set.
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					Dictionary.init();
				}
			}).start();
		}
		catch (BaseActivityNotAvaialbeException e)
		{
			e.printStackTrace();
		}
	}

	public static void setupTextFontWithoutFont(TextView textView)
	{
		// The shadow radius grows with the width/height ratio, e.g. a ratio of 0.6 gives 1 +
		// 0.2*0.7 = 1.14.
		textView.setShadowLayer(1+((ratio-0.4f)*0.7f), 0, 0, Color.BLACK);
	}

	public static void setupTextFont(TextView textView)
	{
		textView.setTypeface(norm);
		textView.setShadowLayer(1+((ratio-0.4f)*0.7f), 0, 0, Color.BLACK);
	}

	public static void setupTextFont(TextView textView, int baseSize)
	{
		textView.setTypeface(norm);
		textView.setShadowLayer(1+((ratio-0.4f)*0.7f), 0, 0, Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontDp(baseSize));
	}

	/**
	 * Formats a count of seconds as minutes and two-digit seconds, e.g. 125 gives "2:05"; it
	 * expects a non-negative value.
	 */
	public static String timeToString(int timeLeft)
	{
		return "" + timeLeft/60 + ":" + (timeLeft%60>=10?timeLeft%60:("0"+timeLeft%60));
	}

	public static int percentWidthToPixel(float percent) {
		if(!inited)
			init();
		return (int)(display.getWidth() * percent/100);
	}

	public static int percentHeightToPixel(float percent) {
		if(!inited)
			init();
		return (int) (display.getHeight() * percent/100);
	}

	public static String numberWithComma(int i) {
		return numberWithComma("" + i);
	}

	/**
	 * Works recursively from the right, inserting a comma before each final group of three digits.
	 * For example, "1234567" becomes "1234" + ",567", and then "1,234,567". The minus check stops
	 * a comma from landing right after a sign, so "-123" is left unchanged.
	 */
	private static String numberWithComma(String str) {
		return str.length() >= 4 && str.charAt(str.length() - 4) != '-' ? numberWithComma(str.substring(0, str.length() - 3)) + "," +
				str.substring(str.length() - 3, str.length()) : str;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the default charset, or
	 * null if MD5 is unavailable; leading zeros lost by BigInteger are added back.
	 */
	public static String getMD5(String input)
	{
		String md5;
		try {
			//Create MessageDigest object for MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");

			//Converts message digest value in base 16 (hex)
			md5 = new BigInteger(1, digest.digest(input.getBytes())).toString(16);

			//Pad with leading zeros
			while (md5.length() < 32)
				md5 = "0" + md5;
		}
		catch (NoSuchAlgorithmException e) {
			md5 = null;
		}
		return md5;
	}

	public static String getChannel(String username)
	{
		return "C"+getMD5(username);
	}

	/**
	 * Rounds down to the largest whole unit, e.g. 90 seconds ago gives "1 minute ago" and 7200
	 * seconds gives "2 hours ago".
	 */
	public static String getPastString(long time)
	{
		long timePast = System.currentTimeMillis()-time;
		timePast /= 1000;
		if (timePast < 60)
			return "less than 1 minute";
		if (timePast < 60*60)
			return ""+(timePast/60)+" minute"+(timePast/60 > 1 ? "s" : "")+" ago";
		if (timePast < 24*60*60)
			return ""+(timePast/60/60)+" hour"+(timePast/60/60 > 1 ? "s" : "")+" ago";
		return ""+(timePast/60/60/24)+" day"+(timePast/60/60/24 > 1 ? "s" : "")+" ago";
	}

	public static void logError(String TAG, Throwable t)
	{
	}

	public static void logStack(String TAG)
	{
	}

	/**
	 * Concatenates every frame of a fresh stack trace with no separator; the first frame is
	 * getTrace itself.
	 */
	public static String getTrace()
	{
		String trace = "";
		Exception e = new Exception();
		for (StackTraceElement ste : e.getStackTrace())
			trace += ste;
		return trace;
	}

	/**
	 * Walks the view tree depth-first, clearing background drawable callbacks before detaching
	 * children. Exceptions from removeAllViews are swallowed because some ViewGroups, such as
	 * AdapterView, refuse it.
	 */
	public static void cleanDrawables(View v)
	{
		if (v == null) return;
		if (v.getBackground() != null)
			v.getBackground().setCallback(null);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				cleanDrawables(((ViewGroup)v).getChildAt(i));
			try {
				((ViewGroup)v).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Scales a dp size by screen tier. Small tablets get 1.5x; more than 800x480 pixels keeps the
	 * size; above 320x240 up to 800x480 gets 0.95x; anything smaller gets 0.85x. For example, 20
	 * on a 480x320 screen gives 19.
	 */
	public static int getFontDp(int dp)
	{
		if (isSmallTablet)
			return (int)(dp*1.5);
		else if (pixels > PIXEL_WVGA)
			return dp;
		else if (pixels <= PIXEL_WVGA && pixels > PIXEL_QVGA)
			return (int)(dp*0.95);
		else
			return (int)(dp*0.85);
	}

	/**
	 * Scales to exactly toX by toY. The original is recycled only when asked and only if a new
	 * bitmap was produced; on any failure the original is returned unchanged.
	 */
	public static Bitmap resizeBitmap(Bitmap originalBitmap, double toX, double toY, boolean recycleOriginal)
	{
		Bitmap resized = originalBitmap;
		try {
			Matrix m = new Matrix();
			float scaleX = (float)toX/originalBitmap.getWidth();
			float scaleY = (float)toY/originalBitmap.getHeight();
			m.postScale(scaleX, scaleY);
			resized = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), m, true);
			if (recycleOriginal && resized != originalBitmap)
				originalBitmap.recycle();
		}
		catch (Exception e) {
			resized = originalBitmap;
		}
		return resized;
	}

	/**
	 * Opens the URL with a browsable ACTION_VIEW intent from the current activity, and returns
	 * quietly if there is none.
	 */
	public static void redirectToURL(String url)
	{
		try {
			if (BaseActivity.getCurrentActivity() == null)
				return;
		} catch (BaseActivityNotAvaialbeException e) {
			logError(TAG, e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		try {
			BaseActivity.getCurrentActivity().startActivity(intent);
		} catch (BaseActivityNotAvaialbeException e) {
			e.printStackTrace();
		}
	}

	private static final double SQRT_10 = 3.16227766016837933199889354443271853371955513932521682685750485279;
	/**
	 * Builds a double estimate of the root and returns it rounded to the DECIMAL32 context, which
	 * has 7 significant digits. Negative input throws, and zero is returned rounded.
	 */
	public static BigDecimal bigSqrt(final BigDecimal squar) {
		final MathContext conservative = MathContext.DECIMAL32;
		final BigDecimal BIG2 = new BigDecimal(2);
		final int BITS_PER_ITER = 62;  // Bits of the unscaled value kept for the double estimate.
		final int nInit = 16;  // Digits of precision given by the initial double estimate.

		final int sign = squar.signum();
		switch (sign) {
		case -1:
			throw new ArithmeticException("\nSquare root of a negative number: " + squar);
		case 0:
			return squar.round(conservative);
		}

		final int prec = conservative.getPrecision();
		if (prec == 0) {
			throw new IllegalArgumentException("\nMost roots won't have infinite precision = 0");
		}
		// Shift the unscaled value down by an even number of bits so it fits in a double,
		// take its square root, then shift back by half as many bits.
		final MathContext nMC = new MathContext(18, RoundingMode.HALF_DOWN);
		BigInteger bigI = squar.unscaledValue();
		int shift = bigI.bitLength();
		// Drops an even number of low bits so at most 62 remain for the double, and halfBack =
		// 2^(shift/2) restores the scale afterwards. For example, a bit length of 100 gives shift
		// 38 and halfBack 2^19, and 101 gives shift 40.
		shift = Math.max(0, (shift % 2 == 0 ? 0 : 1) + shift - BITS_PER_ITER);
		final BigDecimal halfBack = new BigDecimal(BigInteger.ONE.shiftLeft(shift / 2));
		bigI = bigI.shiftRight(shift);
		double n = Math.sqrt(bigI.doubleValue());
		int scale = squar.scale();
		// check if need to rescale the Math.sqrt of the unscaledValue
		if (scale % 2 == 1) n *= SQRT_10;
		scale = (int)Math.ceil(scale / 2.);
		final BigDecimal x1 = new BigDecimal(n, nMC);
		BigDecimal x = x1.multiply(halfBack, nMC);
		if (scale != 0)
			x = x.movePointLeft(scale);

		if (prec < nInit) {
			// Initial estimate already has enough digits, so just round.
			x = x.round(conservative);
		} else {
			/*  Newton iteration on 1/sqrt, doubling the number of correct digits each step.
			 D = y - x*x;  sqrt(x+D) ~= sqrt(x) + D/2/sqrt(x)
			 */
			BigDecimal V = BigDecimal.ONE.divide(BIG2.multiply(x),nMC);
			final ArrayList<Integer> nPrecs = new ArrayList<Integer>();
			assert (nInit > 3) : "Never ending loop!";
			// Builds a descending precision schedule that is used in reverse. For example, prec 40
			// gives m = 41, then 22, then stops at 13, so iterations run at 22 and then 41 digits.
			// The last step, i == 0, rounds to the target context.
			int m = prec + 1;
			while (m > nInit){
				nPrecs.add(m);
				if (m > 100)
					m = m/2 + 1;
				else
					m = m/2 + 2;
			}
			for (int i = nPrecs.size() - 1; i > -1; i--) {
				final MathContext iterMC = new MathContext(nPrecs.get(i), (i % 2 == 1 ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN));
				final BigDecimal E = squar.subtract(x.multiply(x,iterMC),iterMC);
				if (i == 0) {
					x = x.add(E.multiply(V,conservative), conservative);
					break;
				}
				x = x.add(E.multiply(V, iterMC));
				final BigDecimal D = BigDecimal.ONE.subtract(BIG2.multiply(x).multiply(V, iterMC));
				// V += V * (1 - 2*x*V)
				V = V.add(D.multiply(V,iterMC));
			}
		}
		return x;
	}

	// Returns the log base 10 of number, rounded to dp decimal places.
	public static BigDecimal bigLog10(BigDecimal number, int dp) {
		final int NUM_OF_DIGITS = dp+2;
		MathContext mc = new MathContext(NUM_OF_DIGITS, RoundingMode.HALF_EVEN);
		if (number.signum() <= 0) throw new ArithmeticException("log of a negative number! (or zero)");
		else if (number.compareTo(BigDecimal.ONE) == 0) return BigDecimal.ZERO;
		else if (number.compareTo(BigDecimal.ONE) >= 0) {
			StringBuffer sb = new StringBuffer();
			//number of digits on the left of the decimal point
			int leftDigits = number.precision()-number.scale();
			sb.append(leftDigits-1).append(".");
			int n = 0;
			while (n < NUM_OF_DIGITS) {
				number = (number.movePointLeft(leftDigits-1)).pow(10, mc);
				leftDigits = number.precision()-number.scale();
				sb.append(leftDigits-1);
				n++;
			}
			BigDecimal ans = new BigDecimal(sb.toString());
			//Round the number to the correct number of decimal places.
			ans = ans.round(new MathContext(ans.precision()-ans.scale()+dp, RoundingMode.HALF_EVEN));
			return ans;
		}
		else {
			BigDecimal invert = (BigDecimal.ONE).divide(number, mc);
			return bigLog10(invert, dp).negate();
		}
	}
}
