/*
 * Recomputes how each order's pieces split between the two price levels for one user and day,
 * following the same rule BaseCanteenDao.getCenaChodu uses to price a single piece. One query
 * reads the day's live orders together with each meal's type, price row and category. The method
 * then walks them in ascending order ID and writes both counters back order by order, so the
 * result depends on the order in which the orders were placed.
 */
package cz.tortalin.zw.icant.functions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Splits the pieces of orders between the subsidised price (Cena1VcetneDPH, counted in KusuC1) and
 * the full price (Cena2VcetneDPH, counted in KusuC2), by the rule that
 * BaseCanteenDao.getCenaChodu prices one piece with.
 */
public class DonationFunction extends JdbcDaoSupport {

	private static final Log LOGGER = LogFactory.getLog(DonationFunction.class);

	/**
	 * Rewrites KusuC1 and KusuC2 of every live order of the user on the day. The day's pieces of
	 * meals priced with DotChod = 1 are numbered in Objednavka_Id order; a piece is subsidised while
	 * its number within its meal type is at most PocetKusuDo and its number within the day is at
	 * most the category's pocetdot. Every other piece is at the full price.
	 * @param stravnikId User ID
	 * @param datum day of the orders
	 * @return true, or false when a statement failed
	 */
	public boolean rewritePrices(Integer stravnikId, Date datum) {
		try {
			List<Map<String, Object>> orders = getJdbcTemplate().queryForList(
					"SELECT o.Objednavka_Id, o.Kusu, ch.typChodu, c.DotChod, c.PocetKusuDo, k.pocetdot "
					+ "FROM tobjednavky o "
					+ "JOIN tchody ch ON ch.Chod_Id = o.Chod_Id "
					+ "JOIN tstravnici s ON s.Stravnik_Id = o.Stravnik_Id AND s.PlatnostOd <= o.Datum "
					+ "AND (s.PlatnostDo >= o.Datum OR s.PlatnostDo IS NULL) "
					+ "JOIN tkategorie k ON k.Kategorie_Id = s.Kategorie_Id "
					+ "LEFT JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = s.Kategorie_Id "
					+ "AND c.PlatnostCenyOd <= o.Datum AND (c.PlatnostCenyDo >= o.Datum OR c.PlatnostCenyDo IS NULL) "
					+ "WHERE o.Stravnik_Id = ? AND o.Datum = ? AND o.platne >= 0 ORDER BY o.Objednavka_Id",
					stravnikId, datum);
			// Running piece count per meal type, keyed by the raw typChodu value.
			Map<Object, Integer> kusuTypu = new HashMap<>();
			// Running piece count for the whole day, across all meal types.
			int kusuDne = 0;
			for (Map<String, Object> order : orders) {
				int kusu = ((Number) order.get("Kusu")).intValue();
				int kusuC1 = 0;
				Number dotChod = (Number) order.get("DotChod");
				// DotChod is null when no price row matches, because of the LEFT JOIN. Such
				// pieces, and pieces with any DotChod other than 1, are all full price and advance
				// neither counter.
				if (dotChod != null && dotChod.intValue() == 1) {
					for (int i = 0; i < kusu; i++) {
						// Both counters advance before the test, so a piece that fails still uses
						// up a number. Example with PocetKusuDo 1, pocetdot 2 and an order of 2
						// pieces: piece one gets type count 1 and day count 1 and is subsidised;
						// piece two gets 2 and 2, fails the type limit, and the result is KusuC1
						// 1, KusuC2 1.
						int kusTypu = kusuTypu.merge(order.get("typChodu"), 1, Integer::sum);
						kusuDne++;
						if (kusTypu <= ((Number) order.get("PocetKusuDo")).intValue()
								&& kusuDne <= ((Number) order.get("pocetdot")).intValue()) {
							kusuC1++;
						}
					}
				}
				// Every order is rewritten, including one with no subsidy, so a split left over
				// from an earlier pass is always replaced.
				getJdbcTemplate().update("UPDATE tobjednavky SET KusuC1 = ?, KusuC2 = ? WHERE Objednavka_Id = ?",
						kusuC1, kusu - kusuC1, order.get("Objednavka_Id"));
			}
			return true;
		} catch (DataAccessException ex) {
			LOGGER.error("Chyba pri prepisu cen. strId: " + stravnikId + " den: " + datum + " " + ex, ex);
			return false;
		}
	}
}
