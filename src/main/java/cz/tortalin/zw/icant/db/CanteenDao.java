package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;

/**
 * Data access for canteen ordering, pricing, credit and ratings. In BaseCanteenDao, order counts
 * and sums include only rows with platne >= 0 and return 0 rather than null when nothing matches.
 * Single-value lookups by id, such as getOrderSource and getTypChodu, require the row to exist and
 * throw otherwise. Methods bound by position list their values in the same order as the
 * placeholders in their SQL.
 */
public interface CanteenDao {

	/**
	 * Returns true if the provided user is allowed to order the meal, false otherwise.
	 * @param mealId Meal ID
	 * @param userId User ID
	 * @return the result is true if the meal is allowed and false in other case
	 */
	boolean isMealAllowed(Integer mealId, Integer userId);

    /**
     * Returns the source of order
     * @param objednavkaId order ID
     * @return source ID of the order
     */
    public int getOrderSource(int objednavkaId);

    /**
     * Returns the type of meal from the tchody table.
     * @param chodId meal ID
     * @return meal type
     */
    int getTypChodu(int chodId);
	/**
	 * Returns the first allowed meal of each meal type, except the type of the given meal
	 * @param user the instance of user {@link CanteenUser}
	 * @param date meal date
	 * @param mealId meal whose type is excluded
	 * @return IDs of the first allowed meal of each meal type
	 */
	List<Integer> getFirstAllowedMealTypes(CanteenUser user,
										   Date date, Integer mealId);

	/**
	 * Returns list of relation
	 * @param mealId relation meal ID
	 * @param vydejnaId Servery ID
	 * @param date date
	 * @param userId User ID
	 * @param categoryId User's category
	 * @param relationType side of the relation the meal is on
	 * @return List of relations
	 */
	List<Relation> getMealRelations(int mealId, int vydejnaId, Date date, int userId,
									int categoryId, BaseCanteenDao.RelationType relationType);

	/**
	 * Returns all orders by all users for particular meal (or its meal group) and date. Includes all valid orders.
	 * @param mealId Meal ID
	 * @param date Date
	 * @param serveryId Servery ID
	 * @return Number of orders in servery for meal & date
	 */
	Integer getTotalOrderedMealsAmount(Integer mealId, Date date, Integer serveryId);

	/**
	 * Returns true if the provided user has ordered anything from servery on tht date.
	 * @param userId User ID
	 * @param date Date
	 * @param serveryId Servery ID
	 * @return true if the user has ordered anything on that day/servery
	 */
	boolean hasUserAnyValidOrder(Integer userId, Date date, Integer serveryId);

	/**
	 * Returns amount of all orders for particular meal by user.
	 * @param mealId Meal ID
	 * @param vydejnaId Servery ID
	 * @param userId User ID
	 * @param date Date
	 * @return amount of all orders for particular meal by user.
	 */
	Integer sumValidMealCountForUser(Integer mealId, Integer vydejnaId, Integer userId, Date date);

	/**
	 * Returns the total price including VAT for one piece of order, depending on the date and user.
	 * @param user object with information about the user
	 * @param datum the date for which it will calculate
	 * @param id depending by Type
	  * @param type lze zadat zda se jedna o ChodId,ObjednavkaId,...
	 * @return price including VAT.
	 */
	double getCenaChodu(CanteenUser user, Date datum, int id, int type);

	/**
	 * Returns price for the total order including VAT
	 * @param user object with information about the user
	 * @param datum the date for which it will calculate
	 * @param id depending by Type
	  * @param type lze zadat zda se jedna o ChodId,ObjednavkaId,...
	 * @return price for the total order including VAT
	 */
	double getCenaObjednavky(CanteenUser user, Date datum, int id, int type);

	/**
	 * Returns the credit balance for the user
	 * @param user object with information about the user
	 * @param isZalogu whether the balance is counted from both price levels and rounded
	 * @return credit balance.
	 */
	double getZustatekKreditu(CanteenUser user, boolean isZalogu);

	/**
	 * Returns rating for dish on day
	 * @param date date of alowed dish
	 * @param mealId id of alowed dish
	 * @param serveryId servery id
	 * @return average rating of dish.
	 */
	Float getRatingForMeal(Date date, Integer mealId, Integer serveryId);
}
