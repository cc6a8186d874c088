package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

/**
 * Ordering, the exchange (burza), order limits and credit of a diner. Rejections return false.
 */
public interface CanteenService {

	/**
	 * Takes one piece of a meal offered on the exchange, the oldest offer first.
	 * @param user the buyer
	 * @param date meal date
	 * @param chodId meal ID
	 * @param vydejnaId Servery ID
	 * @return true if a piece was taken
	 */
	boolean getBurza(CanteenUser user, Date date, int chodId, int vydejnaId);

	/**
	 * Withdraws the user's order from the exchange.
	 * @param user the user
	 * @param date meal date
	 * @param objednavkaId order ID
	 * @return always true
	 */
	boolean minusBurza(CanteenUser user, Date date, int objednavkaId);

	/**
	 * Offers the user's order on the exchange.
	 * @param user the user
	 * @param date meal date
	 * @param objednavkaId order ID
	 * @return always true
	 */
	boolean plusBurza(CanteenUser user, Date date, int objednavkaId);

	/**
	 * Cancels an order, or all the day's orders under the whole-day rule.
	 * @param user the user
	 * @param date meal date
	 * @param objednavkaId order ID
	 * @return true if the cancel limit allowed it
	 */
	boolean deleteOrder(CanteenUser user, Date date, int objednavkaId);

	/**
	 * Orders the meal and the first allowed meal of every other meal type on the day.
	 * @param user the user
	 * @param date meal date
	 * @param chodId meal ID
	 * @return always true
	 */
	boolean makeAllDayOrder(CanteenUser user, Date date, int chodId);

	/**
	 * Orders a meal.
	 * @param user the user
	 * @param date meal date
	 * @param chodId meal ID
	 * @param vydejnaId Servery ID
	 * @param reorder without the credit check, the day's orders of the same meal type removed first
	 * @return true if ordered
	 */
	boolean makeOrder(CanteenUser user, Date date, int chodId, int vydejnaId, boolean reorder);

	/**
	 * Adds one piece to an order.
	 * @param user the user
	 * @param date meal date
	 * @param objednavkaId order ID
	 * @return true if added
	 */
	boolean plusOrder(CanteenUser user, Date date, int objednavkaId);

	/**
	 * Removes one piece from an order.
	 * @param user the user
	 * @param date meal date
	 * @param objednavkaId order ID
	 * @return true if the cancel limit allowed it
	 */
	boolean minusOrder(CanteenUser user, Date date, int objednavkaId);

	/**
	 * Sets the user's spending in the current month.
	 * @param user the user
	 * @return monthly spending
	 */
	double actualizeMesicniSpotreba(CanteenUser user);

	/**
	 * Sets the user's credit balance from the database.
	 * @param user the user
	 * @return credit balance
	 */
	double actualizeZustatekKreditu(CanteenUser user);

	/**
	 * Returns the order and cancel limits.
	 * @param user the user
	 * @param datum meal date
	 * @param id meal ID (type 1) or order ID (type 2)
	 * @param type 1 or 2
	 * @return the limits, or null if none are found
	 */
	CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type);

	/**
	 * Returns true if the user holds exactly one order of the meal type on the day.
	 * @param user the user
	 * @param date meal date
	 * @param typChodu meal type
	 * @param jenNevydane only orders with nothing issued
	 * @return true if such an order exists
	 */
	boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

	/**
	 * Returns the user's only order of the meal type on the day.
	 * @param user the user
	 * @param date meal date
	 * @param typChodu meal type
	 * @param jenNevydane only orders with nothing issued
	 * @return order ID, or null for no order or several
	 */
	Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

	/**
	 * Returns the charges for the user's orders in a date range.
	 * @param user the user
	 * @param dateFrom first day
	 * @param dateTo last day
	 * @return sum of the charges
	 */
	double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo);

	/**
	 * Returns the other items of a period; the current period gives the credit balance.
	 * @param user the user
	 * @param obdobi period, yyyy-MM
	 * @return other items
	 */
	double getOthersSum(CanteenUser user, String obdobi);

	/**
	 * Returns the balance of a period; the current period gives the credit balance.
	 * @param user the user
	 * @param obdobi period, yyyy-MM
	 * @return balance
	 */
	double getZustatekObdobi(CanteenUser user, String obdobi);

	/**
	 * Moves an order to another servery.
	 * @param user the user
	 * @param vydejnaId new Servery ID
	 * @param objednavkaId order ID
	 * @return true if the servery may be chosen
	 */
	boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId);
}
