package org.ralrilin.utils;

/**
 * Trimean with Quartiles
 */
public class TrimeanWithQuartiles {
	
	/**
	 * All values start at 0.0. toString shows only the quartile range, with one decimal in the
	 * default locale: 1.24 and 3.64 give "1.2-3.6", or "1,2-3,6" where a decimal comma is used.
	 */
	private double trimean;
	private double upperQuartile;
	private double lowerQuartile;
	
	/**
	 * Create Object.
	 */
	public TrimeanWithQuartiles() {}
	 
	
	/**
	 * Create new object and set trimean
	 */
	public TrimeanWithQuartiles(double trimean) {
		this.trimean = trimean;
	}

	/**
	 * @return the trimean
	 */
	public double getTrimean() {
		return trimean;
	}

	/**
	 * @param trimean the trimean to set
	 */
	public void setTrimean(double trimean) {
		this.trimean = trimean;
	}

	/**
	 * @return  the upper quartile
	 */
	public double getUpperQuartile() {
		return upperQuartile;
	}

	/**
	 * @param upperQuartile the upper quartile to set
	 */
	public void setUpperQuartile(double upperQuartile) {
		this.upperQuartile = upperQuartile;
	}

	/**
	 * @return the lower quartile
	 */
	public double getLowerQuartile() {
		return lowerQuartile;
	}

	/**
	 * @param lowerQuartile the lower quartile to set
	 */
	public void setLowerQuartile(double lowerQuartile) {
		this.lowerQuartile = lowerQuartile;
	}
	
	/**
	 * Formats the range from the lower to the upper quartile.
	 * 
	 * @li use simple and fixed format-string
	 */
	@Override
	public String toString() {
		// e.g. 1.2-3.6
		return String.format("%.1f-%.1f", lowerQuartile, upperQuartile);
	}
}
