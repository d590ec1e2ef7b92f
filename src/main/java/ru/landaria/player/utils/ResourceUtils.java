package ru.landaria.player.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.Helpers.AppLog;

/**
 * Ресурсы разные: цвета, строки, единицы
 *
 */
public final class ResourceUtils {

	//region Fields
	public static float density;
	//endregion

	//region Static initialization
	static {
		// density is read once, when the class is first loaded; initDensity can be called again
		// later to refresh it.
		initDensity();
	}
	//endregion

	//region Public methods
	public static void initDensity() {
		// When resources are null, density keeps its previous value, which is 0 before the first
		// successful read.
		if(App.getInstance().getResources() != null)
			density = App.getInstance().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Проверяет, устройство - планшет, или нет.
	 * Значение для этой функции должно быть определено в bools
	 * @return признак планшетности устройства
	 */
	public static boolean isTablet() {
		// The value comes from the bools resource, so the resource qualifiers of the current
		// configuration decide it.
		return App.getInstance().getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Проверяет имеет ли устройство большой экран
	 *
	 * @return признак наличия большого экрана
	 */
	public static boolean isLarge() {
		return App.getInstance().getResources().getBoolean(R.bool.isLarge);
	}

	/**
	 * The result is truncated toward zero. At density 1.5, 10 dp gives 15 px and 3 dp gives 4 px
	 * (4.5 truncated).
	 */
	public static int dpToPx(int dp){
		return (int) (dp * density);
	}
	
	/**
	 * The result is truncated. At density 2.625, 100 px gives 38 dp (38.09 truncated).
	 */
	public static int pxToDp(int px){
		return (int) (px / density);
	}

	
	/**
	 * Unlike dpToPx, the fraction is kept.
	 */
	public static float scaleByDensity(float value){
		return density * value;
	}
	
	/**
	 *
	 * @return true если в данный момент определена ландшафтная ориентация экрана
	 */
	public static boolean isLandscape() {
		return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Поиск в текущей теме требуемого атрибута.
	 * @param attr key параметра
	 * @param context контекст
	 * @return resourceId найденого параметра
	 */
	public static int resolveAttrResId(int attr, Context context) {
		// resourceId stays 0 when the attribute is absent from the theme or holds an inline value
		// rather than a resource reference. Every caller treats 0 as not found.
		int resId = 0;
		// Failures go to the context cast to ThemedActivity. With any other context type, the
		// catch block itself throws ClassCastException.
		try {
			TypedValue outValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(attr, outValue, true);
			resId = outValue.resourceId;
		} catch (Throwable e) {
			((ThemedActivity) context).handleThemeError(e);
		}
		return resId;
	}

	/**
	 * Получение дробного значения по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return дробное значение по attrId
	 */
	public static float getFraction2(int attr, Context context) {
		// There is no 0 check here, so an unresolved attribute makes getFraction throw. With base
		// and pbase both 1, the stored fraction comes back as is: "50%" gives 0.5.
		return context.getResources().getFraction(resolveAttrResId(attr, context), 1, 1);
	}

	/**
	 * Получение Drawable из ресурса с учетом версии Android SDK
	 * @param attr идентификатор ресурса
	 * @param context контекст
	 * @return Drawable
	 */
	@SuppressLint("NewApi")
	public static Drawable getDrawable2(int attr, Context context) {
		// Here attr is used directly as a drawable resource id and is not resolved through the
		// theme. From API 21 Context.getDrawable applies the context theme; the older call does
		// not.
		if (android.os.Build.VERSION.SDK_INT >= 21)
			return context.getDrawable(attr);
		else
			return context.getResources().getDrawable(attr);
	}

	/**
	 * Получение цвета по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return цвет
	 */
	public static int getColor2(int attr, Context context) {
		// 0 is returned both when the attribute is missing and on failure. That is the same value
		// as fully transparent black (0x00000000); getColorOrNull tells these cases apart.
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0) {
				return context.getResources().getColor(resId);
			}
		} catch (Exception ignored) { }

		return 0;
	}

	/**
	 * Получение цвета по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return цвет
	 */
	public static Integer getColorOrNull(int attr, Context context) {
		// null means the attribute did not resolve or the color lookup threw.
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0) {
				return context.getResources().getColor(resId);
			}
		} catch (Exception ignored) { }

		return null;
	}


	/**
	 * @param attr attr
	 * @param context context
	 * @return ColorStateList
	 */
	public static ColorStateList getColorStateList2(int attr, Context context) {
		// There is no 0 check, so an unresolved attribute throws from getColorStateList.
		return context.getResources().getColorStateList(resolveAttrResId(attr, context));
	}
	
	/**
	 * Получение булевого значения по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @param defValue значение по умолчанию
	 * @return значение по attrId или defValue
	 */
	public static boolean getBooleanOr(int attr, Context context, boolean defValue) {
		// defValue is returned both when the attribute does not resolve and when the lookup
		// throws, for example if the resource is not a bool.
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0) {
				return context.getResources().getBoolean(resId);
			} 
		} catch (Exception ignored) { }
		
		return defValue;
	}


	/**
	 * Получение булевого значения по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return значение по attrId или false
	 */
	public static boolean getBoolean2(int attr, Context context) {
		return getBooleanOr(attr, context, false);
	}

	/**
	 * Получение Drawable по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return Drawable
	 */
	public static Drawable getDrawableOrNull(int attr, Context context) {
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0) {
				return context.getResources().getDrawable(resId);
			}
		} catch (Exception ignored) { }

		return null;
	}

	/**
	 * Получение целочисленного массива по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return массив по attrId или null
	 */
	public static int[] getIntArray2(int attr, Context context) {
		// null when the attribute does not resolve or the lookup throws.
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0)
				return context.getResources().getIntArray(resId);
		} catch (Exception ignored) {}

		return null;
	}

	/**
	 * Получение IntArray по Attr в контексте
	 * @param attr attr
	 * @param context контекст
	 * @return IntArray
	 */
	public static int[] getResourceIdArrayFromAttr(int attr, Context context) {
		// null when the attribute does not resolve or reading the array throws.
		try {
			int resId = resolveAttrResId(attr, context);
			if (resId != 0)
				return getResourceIdArray(resId, context);
		} catch (Exception ignored) {}

		return null;
	}

	/**
	 * Получение IntArray по resourceId
	 * @param resId resourceId
	 * @param context контекст
	 * @return IntArray
	 */
	public static int [] getResourceIdArray (int resId, Context context) {

		// Each entry holds the item's resource id, or 0 where the item is not a reference.
		TypedArray typedArray = context.getResources().obtainTypedArray(resId);
		int[] resourceIdArray = new int[typedArray.length()];

		for(int i = 0; i < resourceIdArray.length; i++) {
			resourceIdArray[i] = typedArray.getResourceId(i,0);
		}
		// The TypedArray must not be used after recycle, so its values are copied into a plain
		// array first.
		typedArray.recycle();
		return resourceIdArray;
	}

	/**
	 * Получение целочисленного значения по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return значение по attrId или 0
	 */
	public static int getInteger2(int attr, Context context) {
		// Not wrapped in try, so lookup errors reach the caller. Returns 0 only when the attribute
		// does not resolve.
		int resId = resolveAttrResId(attr, context);
		int res = 0;
		if (resId != 0) {
			res = context.getResources().getInteger(resId);
		}
		return res;
	}

	/**
	 * Получение размера по attrId и текущей теме
	 * @param attr attrId
	 * @param context контекст
	 * @return значение по attrId или 0
	 */
	public static float getDimension2(int attr, Context context) {
		int resId = resolveAttrResId(attr, context);
		float res = 0;
		if (resId != 0) {
			res = context.getResources().getDimension(resId);
		}
		return res;
	}

	/**
	 * Returns 0 when unresolved; other lookup errors reach the caller.
	 */
	public static int getDimensionPixelSize2(int attr, Context context) {
		int resId = resolveAttrResId(attr, context);
		int res = 0;
		if (resId != 0) {
			res = context.getResources().getDimensionPixelSize(resolveAttrResId(attr, context));
		}
		return res;
	}

	/**
	 * Despite the name, attr is a string resource id read directly from the app resources, not
	 * resolved through the theme.
	 */
	public static String getString2(int attr) {
		return App.getInstance().getResources().getString(attr);
	}

	/**
	 * Получение пиксельного размера по имени ресурса
	 * @param resName имя ресурса
	 * @return пиксельный размер
	 */
	public static int getDimensionPixelSizeByName(String resName) {
		Resources resources = App.getInstance().getResources();
		// Looks the name up in the framework package "android", not in the app. getIdentifier
		// returns 0 when the name is not found.
		int resId = resources.getIdentifier(resName, "dimen", "android");
		if (resId > 0) {
			return resources.getDimensionPixelSize(resId);
		} else {
			return 0;
		}
	}

	/**
	 * Falls back when the name is unknown or its size is 0. Example: dpReserve 24 at density 3
	 * gives 72 px.
	 */
	public static int getDimensionPixelSizeOr(String resName, int dpReserve) {
		int v = getDimensionPixelSizeByName(resName);
		if (v <= 0)
			v = dpToPx(dpReserve);
		return v;
	}

	/**
	 * Reports the size that Display.getSize gives, which may be smaller than the physical screen.
	 */
	public static Point getDisplaySize(WindowManager manager) {
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static int getDisplayWidth(WindowManager manager) {
		return getDisplaySize(manager).x;
	}

	public static int getDisplayHeight(WindowManager manager) {
		return getDisplaySize(manager).y;
	}

	/**
	 * Takes the smaller pixel dimension, so the result does not depend on orientation: 1080x1920
	 * gives 1080.
	 */
	public static int getShortSide() {
		DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
		return dm.heightPixels>dm.widthPixels? dm.widthPixels : dm.heightPixels;
	}

	/**
	 * Only NotFoundException triggers the fallback; if the fallback also fails, the exception
	 * reaches the caller.
	 */
	public static Drawable getDrawableWithFallback(int drawableId, int fallbackDrawableId, Context context) {
		Drawable result;
		try {
			result = getDrawable2(drawableId, context);
		} catch (Resources.NotFoundException e) {
			AppLog.logError(e);
			result = getDrawable2(fallbackDrawableId, context);
		}
		return result;
	}

	/**
	 * Any drawable that is not a ColorDrawable is returned unchanged. A ColorDrawable becomes a
	 * GradientDrawable of the same color.
	 */
	public static Drawable colorToGradient(Drawable drawable) {
		if (drawable instanceof ColorDrawable) {
			ColorDrawable colorDrawable = (ColorDrawable) drawable;
			GradientDrawable gradientDrawable = new GradientDrawable();
			int color = colorDrawable.getColor();
			gradientDrawable.setColor(color);
			drawable = gradientDrawable;
		}
		return drawable;
	}

	public static void setLightStatusBar(boolean lightStatusBar, Activity activity) {
		// SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; below that the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final View decorView = activity.getWindow().getDecorView();
			if (lightStatusBar) {
				// OR and AND-NOT change only this flag and keep the other system UI flags.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
			}
		}
	}
	//endregion

	public static TypedArray obtainStyledAttrs(Context context, int attrId, int[] attrs) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		theme.resolveAttribute(attrId, typedValue, true);
		// The caller owns the returned TypedArray and must recycle it.
		return context.obtainStyledAttributes(typedValue.resourceId, attrs);	}
}
