/*
 * Holds four mutable switches that the service reads at call time. The tests reset all four before
 * each test because one instance serves every test.
 */
package cz.tortalin.zw.icant.db;

/**
 * Global settings of the canteen.
 */
public class CanteenSetting {

	/** Cancelled orders stay as rows with a negative platne instead of being deleted. */
	private boolean usePlatne;
	/** Saturdays and Sundays count as working days for order and cancel deadlines. */
	private boolean weekends;
	/** The user's monthly spending is kept up to date. */
	private boolean spotrebaAvailable;
	/** Orders are charged at both price levels (KusuC1, KusuC2). */
	private boolean useDonation;

	public boolean isUsePlatne() {
		return usePlatne;
	}

	/**
	 * Flipping a flag takes effect on the very next service call, as ExchangeAndCreditTest does
	 * halfway through a test.
	 */
	public void setUsePlatne(boolean usePlatne) {
		this.usePlatne = usePlatne;
	}

	public boolean isWeekends() {
		return weekends;
	}

	public void setWeekends(boolean weekends) {
		this.weekends = weekends;
	}

	public boolean isSpotrebaAvailable() {
		return spotrebaAvailable;
	}

	public void setSpotrebaAvailable(boolean spotrebaAvailable) {
		this.spotrebaAvailable = spotrebaAvailable;
	}

	public boolean isUseDonation() {
		return useDonation;
	}

	public void setUseDonation(boolean useDonation) {
		this.useDonation = useDonation;
	}
}
