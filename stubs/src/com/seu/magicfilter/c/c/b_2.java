package com.seu.magicfilter.c.c;

/**
 * Stand-in of the camera-filter library's filter types (not served by any registry). The engine
 * stand-in only keeps the chosen type; it draws no filter.
 */
public enum b_2 {
    NONE, AMARO, BRANNAN, BROOKLYN, EARLYBIRD, FREUD, HEFE, HUDSON, INKWELL, KEVIN, LOMO, N1977,
    NASHVILLE, PIXAR, RISE, SIERRA, SUTRO, TOASTER2, VALENCIA, WALDEN, XPROII,
    WHITECAT, BLACKCAT, ROMANCE, SAKURA, ANTIQUE, CALM, COOL, EMERALD, EVERGREEN, FAIRYTALE,
    HEALTHY, NOSTALGIA, TENDER, SWEETS, LATTE, WARM, SUNRISE, SUNSET, SKINWHITEN, CRAYON, SKETCH
}
