/*
 * Turns each constant of the b_2 filter enum into Android resource IDs: a display-name string, a
 * thumbnail drawable and a label color. The three static methods are independent, keep no state
 * and can be called in any order. Each is a single switch with a fixed fallback for constants it
 * does not name. Passing null throws NullPointerException, because a Java switch on an enum calls
 * ordinal() on it.
 */
package www.promobile.stabilizer.f;

import com.seu.magicfilter.c.c.b_2;

import www.promobile.stabilizer.R;

public class FilterResources {
	/**
	 * Each named constant gets its own string. NONE is not listed, so it falls back to
	 * filter_none, as does any constant later added to the enum without a case here.
	 */
	public static int getFilterName(b_2 ftype) {
		int name = R.string.filter_none;
		switch (ftype) {
		case AMARO:
			name = R.string.filter_amaro;
			break;
		case BRANNAN:
			name = R.string.filter_brannan;
			break;
		case BROOKLYN:
			name = R.string.filter_brooklyn;
			break;
		case EARLYBIRD:
			name = R.string.filter_Earlybird;
			break;
		case FREUD:
			name = R.string.filter_freud;
			break;
		case HEFE:
			name = R.string.filter_hefe;
			break;
		case HUDSON:
			name = R.string.filter_hudson;
			break;
		case INKWELL:
			name = R.string.filter_inkwell;
			break;
		case KEVIN:
			name = R.string.filter_kevin;
			break;
		case LOMO:
			name = R.string.filter_lomo;
			break;
		case N1977:
			name = R.string.filter_n1977;
			break;
		case NASHVILLE:
			name = R.string.filter_nashville;
			break;
		case PIXAR:
			name = R.string.filter_pixar;
			break;
		case RISE:
			name = R.string.filter_rise;
			break;
		case SIERRA:
			name = R.string.filter_sierra;
			break;
		case SUTRO:
			name = R.string.filter_sutro;
			break;
		case TOASTER2:
			name = R.string.filter_toastero;
			break;
		case VALENCIA:
			name = R.string.filter_valencia;
			break;
		case WALDEN:
			name = R.string.filter_walden;
			break;
		case XPROII:
			name = R.string.filter_xproii;
			break;
		case WHITECAT:
			name = R.string.filter_whitecat;
			break;
		case BLACKCAT:
			name = R.string.filter_blackcat;
			break;
		case ROMANCE:
			name = R.string.filter_romance;
			break;
		case SAKURA:
			name = R.string.filter_sakura;
			break;
		case ANTIQUE:
			name = R.string.filter_antique;
			break;
		case CALM:
			name = R.string.filter_calm;
			break;
		case COOL:
			name = R.string.filter_cool;
			break;
		case EMERALD:
			name = R.string.filter_emerald;
			break;
		case EVERGREEN:
			name = R.string.filter_evergreen;
			break;
		case FAIRYTALE:
			name = R.string.filter_fairytale;
			break;
		case HEALTHY:
			name = R.string.filter_healthy;
			break;
		case NOSTALGIA:
			name = R.string.filter_nostalgia;
			break;
		case TENDER:
			name = R.string.filter_tender;
			break;
		case SWEETS:
			name = R.string.filter_sweets;
			break;
		case LATTE:
			name = R.string.filter_latte;
			break;
		case WARM:
			name = R.string.filter_warm;
			break;
		case SUNRISE:
			name = R.string.filter_sunrise;
			break;
		case SUNSET:
			name = R.string.filter_sunset;
			break;
		case SKINWHITEN:
			name = R.string.filter_skinwhiten;
			break;
		case CRAYON:
			name = R.string.filter_crayon;
			break;
		case SKETCH:
			name = R.string.filter_sketch;
			break;

		default:
			break;
		}
		return name;
	}
	
	/**
	 * Only the twenty constants AMARO through XPROII get their own drawable. WHITECAT, SKETCH and
	 * the other constants named in getFilterName all reach the default and share
	 * filter_thumb_original with NONE, so a new constant needs a case here as well as in
	 * getFilterName.
	 */
	public static int getFilterThumb(b_2 ftype) {
		int thumb = R.drawable.filter_thumb_original;
		switch (ftype) {
		case AMARO:
			thumb = R.drawable.filter_thumb_amoro;
			break;
		case BRANNAN:
			thumb = R.drawable.filter_thumb_brannan;
			break;
		case BROOKLYN:
			thumb = R.drawable.filter_thumb_brooklyn;
			break;
		case EARLYBIRD:
			thumb = R.drawable.filter_thumb_earlybird;
			break;
		case FREUD:
			thumb = R.drawable.filter_thumb_freud;
			break;
		case HEFE:
			thumb = R.drawable.filter_thumb_hefe;
			break;
		case HUDSON:
			thumb = R.drawable.filter_thumb_hudson;
			break;
		case INKWELL:
			thumb = R.drawable.filter_thumb_inkwell;
			break;
		case KEVIN:
			thumb = R.drawable.filter_thumb_kevin;
			break;
		case LOMO:
			thumb = R.drawable.filter_thumb_lomo;
			break;
		case N1977:
			thumb = R.drawable.filter_thumb_1977;
			break;
		case NASHVILLE:
			thumb = R.drawable.filter_thumb_nashville;
			break;
		case PIXAR:
			thumb = R.drawable.filter_thumb_piaxr;
			break;
		case RISE:
			thumb = R.drawable.filter_thumb_rise;
			break;
		case SIERRA:
			thumb = R.drawable.filter_thumb_sierra;
			break;
		case SUTRO:
			thumb = R.drawable.filter_thumb_sutro;
			break;
		case TOASTER2:
			thumb = R.drawable.filter_thumb_toastero;
			break;
		case VALENCIA:
			thumb = R.drawable.filter_thumb_valencia;
			break;
		case WALDEN:
			thumb = R.drawable.filter_thumb_walden;
			break;
		case XPROII:
			thumb = R.drawable.filter_thumb_xpro;
			break;
		default:
			break;
		}
		return thumb;
	}
	
	/**
	 * Splits the constants into two groups. NONE plus exactly the twenty constants that have their
	 * own thumbnail in getFilterThumb return dark brown, and the other twenty-one named constants
	 * return light grey. Each branch returns directly, so no starting value is needed.
	 */
	public static int getFilterColor(b_2 ftype) {
		switch (ftype) {
		case NONE:
		case AMARO:
		case BRANNAN:
		case BROOKLYN:
		case EARLYBIRD:
		case FREUD:
		case HEFE:
		case HUDSON:
		case INKWELL:
		case KEVIN:
		case LOMO:
		case N1977:
		case NASHVILLE:
		case PIXAR:
		case RISE:
		case SIERRA:
		case SUTRO:
		case TOASTER2:
		case VALENCIA:
		case WALDEN:
		case XPROII:
			return R.color.filter_color_brown_dark;
		case WHITECAT:
		case BLACKCAT:
		case ROMANCE:
		case SAKURA:
		case ANTIQUE:
		case CALM:
		case COOL:
		case EMERALD:
		case EVERGREEN:
		case FAIRYTALE:
		case HEALTHY:
		case NOSTALGIA:
		case TENDER:
		case SWEETS:
		case LATTE:
		case WARM:
		case SUNRISE:
		case SUNSET:
		case SKINWHITEN:
		case CRAYON:
		case SKETCH:
		// default shares the grey branch, so an unlisted constant is colored light grey. Having
		// default here also lets the method compile without a return after the switch.
		default:
			return R.color.filter_color_grey_light;
		}
	}
}
