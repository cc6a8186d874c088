/*
 * Adds a bulk-order flag to the library's order and cancel limits. Only the day counts, the
 * deadlines and the absolute switches reach the superclass.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Time;
import java.util.Date;

import universalrouter.comm.OrderLimit;

/**
 * Order and cancel limits of a meal template, and whether the meal may be ordered in bulk.
 */
public class CanteenLimit extends OrderLimit {

	/**
	 * Starts false because the constructor does not set it; whoever builds the limit must call
	 * setHromadny from the template, or plusOrder will treat every meal as not bulk.
	 */
	private boolean hromadny;

	public CanteenLimit(Integer daysObjednat, Integer daysZrusit, Date limitObjednat, Date limitZrusit,
						boolean absoluteLimitObjednat, boolean absoluteLimitZrusit, Date objednatdodisplay,
						Date zrusitdodisplay, Date vydejoddisplay, Date vydejdodisplay, Date burzaod, Date burzado,
						Time vydejDo, Integer maxKusu) {
		super(daysObjednat, daysZrusit, limitObjednat, limitZrusit, absoluteLimitObjednat, absoluteLimitZrusit);
	}

	public boolean isHromadny() {
		return hromadny;
	}

	public void setHromadny(boolean hromadny) {
		this.hromadny = hromadny;
	}
}
