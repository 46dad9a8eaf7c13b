/*
 * Supplies chart series line colors as resource ids.
 */
package app.analysis;

import org.calnenia.ccnf.common.R;

interface ChartColors {

	int seriesColorBlue = R.color.chartview_series_line_color_blue;
	int seriesColorBlack = R.color.chartview_series_line_color_black;
	/**
	 * Default and fallback both resolve to the black id.
	 */
	int seriesColorDefault = seriesColorBlack;
	int seriesColorFallback = seriesColorDefault;
}
