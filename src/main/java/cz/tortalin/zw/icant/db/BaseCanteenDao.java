/*
 * Answers canteen ordering questions for a user, a servery and a date through SQL run on the
 * JdbcTemplate inherited from Spring's JdbcDaoSupport, so a DataSource or template must be set
 * before any call. The queries cover whether a meal is blocked for a user, order counts, meal
 * relations, meal type, order source, prices, credit balance and ratings. Several queries share
 * one template rule: the template row with the highest priority, valid on the date and matching
 * category 0, NULL or the user's own, where a weekday-specific template wins a priority tie.
 * getMealRelations calls sumValidMealCountForUser once for each relation row it returns.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Has no fields of its own, so the only state it shares across calls is the inherited
 * JdbcTemplate.
 */
public class BaseCanteenDao extends JdbcDaoSupport implements CanteenDao {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMealAllowed(Integer mealId, Integer userId) {
		// Counts the tzasji rows that pair this meal with this user.
		String sql = "SELECT COUNT(*) from tzasji WHERE chod_id = ? AND stravnik_id = ?";
		// The meal is allowed only when the count is zero, so a single tzasji row blocks it.
		// Unboxing the count into the comparison needs a non-null result, which COUNT(*) always
		// gives.
		return getJdbcTemplate().queryForObject(sql, Integer.class, mealId, userId) == 0;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOrderSource(int objednavkaId) {
        String sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
        // queryForObject throws when no order has this ID, and unboxing into int throws when
        // ZdrojObj_Id is NULL.
        return getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId);
    }

    @Override
    public int getTypChodu(int chodId) {
        String sql = "SELECT typChodu FROM tchody WHERE chod_id = ? ";
        // Throws in the same way as getOrderSource when no meal row exists or typChodu is NULL.
        return getJdbcTemplate().queryForObject(sql, Integer.class, chodId);
    }

    @Override
	public List<Integer> getFirstAllowedMealTypes(CanteenUser user, Date date, Integer excludedMealId) {
        // Makes a separate query first, so an unknown excludedMealId throws before the main query
        // runs.
        int excludeTypChodu = getTypChodu(excludedMealId);
		// Returns the smallest cid for each remaining meal type. A cid counts only if it is shown
		// and approved on the date, is not in the user's orders for that day and servery with kusu
		// = 0, and has a price for the user's category valid on the date. It must also come from
		// the top-priority template and still have capacity: jidel_max must exceed the valid
		// pieces already ordered, where IFNULL makes no orders count as 0. WEEKDAY returns 0 for
		// Monday, so +1 maps Monday to 1 and Sunday to 7 for dayOfWeek.
		String sql = "SELECT MIN(cid) FROM jidlo " +
                "JOIN tchody ON jidlo.cid = tchody.chod_id " +
                "JOIN tcenik ON jidlo.cid  = tcenik.chod_id " +
                "JOIN rtr_sablony ON jidlo.cid  = rtr_sablony.variant AND rtr_sablony.id_misto = jidlo.id_misto " +
                "WHERE typChodu <> ? AND " +
                "tchody.zobrazitchod = 1 " +
                "AND jidlo.datum = ? AND jidlo.schvaleno = 1 " +
				"AND cid NOT IN (SELECT chod_id FROM tobjednavky AS tobj WHERE jidlo.cid = tobj.chod_id AND jidlo.datum = tobj.datum AND jidlo.id_misto = tobj.vydejna_id AND tobj.stravnik_id = ? AND kusu = 0) " +
								"AND tcenik.kategorie_id = ? AND " +
				"(tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) " +
				"AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND " +
				"((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = ?)) " +
				"AND rtr_sablony.priority = (SELECT priority FROM rtr_sablony AS sabl WHERE sabl.variant = jidlo.cid AND sabl.id_misto = jidlo.id_misto AND sabl.platiOd <= ? AND sabl.platiDo >= ? AND " +
				"((sabl.id_kategorie = 0) or (sabl.id_kategorie is null) or (sabl.id_kategorie = ?)) " +
				"AND (sabl.dayOfWeek IS NULL OR sabl.dayOfWeek = (WEEKDAY(?) + 1)) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1) " +
				"AND (rtr_sablony.id_kategorie = 0 OR rtr_sablony.id_kategorie IS NULL OR rtr_sablony.id_kategorie = ?) " +
				"AND jidlo.jidel_max > IFNULL((SELECT SUM(Kusu) FROM tobjednavky WHERE tobjednavky.platne >= 0 " +
				"AND tobjednavky.vydejna_id = jidlo.id_misto AND tobjednavky.datum=jidlo.datum and tobjednavky.chod_id = jidlo.cid),0) " +
                "GROUP BY typchodu";
		// Binds the fourteen placeholders in SQL text order: excluded type, date, user ID,
		// category, then the date and category repeats for the price, template and
		// priority-subquery checks. Any edit to the SQL must keep this sequence in step.
		return getJdbcTemplate().queryForList(sql, new Object[] {excludeTypChodu,date, user.getId(), user.getKategorie(),
				date, date, date, date, user.getKategorie(), date, date, user.getKategorie(), date, user.getKategorie()}, Integer.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Relation> getMealRelations(int mealId, int vydejnaId, Date date, int userId, int categoryId, RelationType relationType) {
		// Only an enum constant's column name is spliced into the SQL, so the final placeholder
		// matches mealId against hlavni_chod_id or zavisly_chod_id. The other nine parameters pick
		// the top-priority template for this meal at this servery on the date.
		List<Map<String, Object>> rows = getJdbcTemplate().queryForList("SELECT rtr_relace.relace_id, hlavni_chod_id, " +
						"zavisly_chod_id, automat, chody_cnt  " +
						"FROM rtr_relace  " +
						"JOIN rtr_sablony on rtr_relace.relace_id = rtr_sablony.relace_id " +
						"WHERE rtr_sablony.variant = ? AND id_misto = ? " +
						"AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND " +
						"(rtr_sablony.id_kategorie = 0 OR rtr_sablony.id_kategorie IS NULL OR rtr_sablony.id_kategorie = ?) " +
						"AND rtr_sablony.priority = (SELECT priority FROM rtr_sablony AS " +
						"sabl WHERE sabl.variant = rtr_sablony.variant AND sabl.id_misto = rtr_sablony.id_misto  " +
						"AND sabl.platiOd <= ? AND sabl.platiDo >= ? AND " +
						"((sabl.id_kategorie = 0) or (sabl.id_kategorie is null) or (sabl.id_kategorie = ?)) " +
						" AND (sabl.dayOfWeek IS NULL OR sabl.dayOfWeek = (WEEKDAY(?) + 1)) " +
						"ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1) AND rtr_relace." + relationType.column + " = ? " +
						"GROUP BY rtr_relace.relace_id, hlavni_chod_id, zavisly_chod_id, automat, chody_cnt",
				new Object[]{mealId, vydejnaId, date, date, categoryId, date, date, categoryId, date, mealId});
		final List<Relation> resultList = new ArrayList<>();
		for (Map<String, Object> row : rows) {

			// Going through toString before parseInt accepts any numeric type the driver returns
			// for the ID columns.
			final Integer mainId = Integer.parseInt(row.get(RelationType.MAIN.column).toString());
			final Integer dependentId = Integer.parseInt(row.get(RelationType.DEPENDENT.column).toString());
			Integer relationMealId;
			// The given meal sits on the relationType side, so the counterpart is the other
			// column. For example, with DEPENDENT and a row of main 10 and dependent 25, the count
			// is taken for meal 10.
			switch (relationType) {
				case DEPENDENT:
					relationMealId = mainId;
					break;
				case MAIN:
					relationMealId = dependentId;
					break;
				default:
					// With only two constants this branch cannot be reached. Java's
					// definite-assignment rule still needs it so that relationMealId is assigned
					// on every path.
					throw new IllegalStateException("Unexpected value: " + relationType);
			}
			// Runs one extra query for each relation row. The result is 0 when the user holds no
			// valid pieces of the counterpart meal.
			final Integer relationMealCount = sumValidMealCountForUser(relationMealId, vydejnaId, userId, date);

			// automat becomes true only when the column value equals the String "1".
			resultList.add(new Relation(mainId, dependentId, "1".equals(row.get("automat")),
					Integer.parseInt(row.get("chody_cnt").toString()), relationMealCount));
		}
		return resultList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getTotalOrderedMealsAmount(Integer mealId, Date date, Integer serveryId) {
		// Sums valid pieces from all users for the meal or for any meal in its SkupChodu group at
		// the servery on the date. If the meal's group is NULL, the group comparison is never true
		// and only the meal itself counts. COALESCE turns no matching orders into 0.
		return getJdbcTemplate().queryForObject("SELECT COALESCE(SUM(kusu), 0) FROM tobjednavky "
						+ " JOIN tchody ON tobjednavky.chod_id = tchody.chod_id"
				+ " WHERE tobjednavky.platne >= 0 AND (tobjednavky.Chod_Id=? OR tchody.SkupChodu_id = " +
						"(SELECT SkupChodu_id from tchody where chod_id = ?)) " +
				"AND Datum=? AND tobjednavky.vydejna_Id = ?", Integer.class, mealId, mealId, date, serveryId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasUserAnyValidOrder(Integer userId, Date date, Integer serveryId) {
		// The COUNT(*) result is read directly as a Boolean, so zero matching valid orders yields
		// false.
		return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tobjednavky "
				+ "WHERE tobjednavky.platne >= 0 AND Stravnik_Id=? AND Datum=? AND tobjednavky.vydejna_Id = ?", 
				Boolean.class, userId, date, serveryId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer sumValidMealCountForUser(Integer mealId, Integer vydejnaId, Integer userId, Date date) {
		// COALESCE makes the result 0 instead of NULL when the user has no valid order rows for
		// the meal, servery and date.
		return getJdbcTemplate().queryForObject("SELECT COALESCE(SUM(kusu), 0) FROM tobjednavky "
				+ "where vydejna_id = ? AND chod_id = ? AND stravnik_id = ? AND platne >= 0 AND datum = ?", Integer.class, vydejnaId, mealId, userId, date);
	}

	@Override
	public double getCenaChodu(CanteenUser user, Date datum, int cisloChodu, int typ) {
		// When limitToday is true, the piece being priced is not added to the counts of pieces
		// already ordered. Bulk users and whole-day users never get this mode.
		final boolean limitToday = (user.isOnlyOneMessPerMeal() || user.isSpecNemoznostOdhlasek()) && !user.isHromadny() && !user.isSpecCelyDen();
		// Twenty parameters in SQL order: seven each for the ks and ks1 subqueries, then six for
		// the main WHERE. The BETWEEN bounds are both datum, so both subqueries count only that
		// single day.
		final Object[] params = new Object[]{
				// subquery As ks
				user.getId(), datum, datum, datum, datum, datum, datum,
				// subquery As ks1
				user.getId(), datum, datum, datum, datum, datum, datum,
				// Hlavni Where
				cisloChodu, user.getId(), datum, datum, datum, datum
		};

		// Picks Cena2 when DotChod is not 1, or when ks1.kus (plus one unless limitToday) exceeds
		// PocetKusuDo. Otherwise it picks Cena2 when ks.kus (plus one unless limitToday) exceeds
		// pocetdot, and Cena1 if not. Example: with pocetdot 1 and one piece already ordered, 1+1
		// > 1 gives Cena2. Under limitToday, 1 > 1 is false, so the result is Cena1 unless the ks1
		// test already chose Cena2. If there are no prior orders, ks.kus is NULL, IF treats the
		// comparison as false, and Cena1 is chosen.
		String query = "SELECT " +
				"IF (DotChod = 1,IF (ks1.kus" + (limitToday ? "" : "+1") + " > PocetKusuDo," +
				"Cena2VcetneDPH, if (ks.kus" + (limitToday ? "" : "+1") + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),Cena2VcetneDPH) as CenaVcetneDPH " +
				"FROM tcenik " +
				//Subquery As Ks
				"LEFT JOIN ( " +
				"SELECT SUM(Kusu) as kus, tcenik.kategorie_id " +
				"FROM tobjednavky " +
				"LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " +
				"LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
				"WHERE tobjednavky.platne >= 0 " +
				"AND tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) " +
				"AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) " +
				"AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) " +
					"OR (tstravnici.platnostdo = '0000-00-00')) AND tcenik.PlatnostCenyOd <= ? " +
				"AND tcenik.kategorie_id = tstravnici.kategorie_id " +
				"AND tcenik.dotchod = 1 " +
				"GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks on (tcenik.kategorie_id = ks.kategorie_id) " +
				//Subquery As ks1
				"LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) " +
				"LEFT JOIN ( " +
					"SELECT SUM(Kusu) as kus, tchody.typChodu " +
					"FROM tobjednavky " +
					"LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " +
					"LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
					"LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
					"WHERE tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) " +
						"AND tcenik.PlatnostCenyOd <= ?	AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) " +
						"AND tobjednavky.platne >= 0 AND tstravnici.platnostOd <= ? " +
						"AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " +
						"AND tcenik.kategorie_id = tstravnici.kategorie_id " +
						"AND tcenik.dotchod = 1 " +
						"AND tstravnici.Stravnik_id = tobjednavky.stravnik_id " +
					"GROUP BY tchody.typChodu) As ks1 on (ks1.typChodu = tc.typChodu) " +
				//Hlavni Where
				"LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id " +
				"LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id " +
				"LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) " +
				"WHERE tcenik.chod_id = ";

		// Whatever typ is, exactly one placeholder is added here. It stays the fifteenth parameter
		// and binds cisloChodu.
		switch (typ) {
		case 1:
			query += " ? ";
			break;
		case 2:
			// With typ 2, cisloChodu is read as an order ID and the meal is taken from that order.
			query += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
			break;
		default:
			// lze dat default typ
			query += " ? ";
			break;
		}

		query +=  "AND tstravnici.stravnik_id = ? AND (tcenik.platnostcenyod <= ?) " +
				"AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) " +
				"AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >=  ?) " +
				"OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) ORDER BY ks1.kus DESC, ks.kus DESC LIMIT 1";

		// ORDER BY with LIMIT 1 keeps the row with the largest counts when several price or diner
		// rows match. queryForObject throws if none match.
		return getJdbcTemplate().queryForObject(query, params, Double.class);
	}

	@Override
	public double getCenaObjednavky(CanteenUser user, Date datum, int cisloChodu, int typ) {
		// The ks and ks1 subqueries take six parameters each, and the correlated subquery takes
		// five. The outer query then takes the user ID, the date compared through DATE(?), and
		// cisloChodu last for the typ filter.
		final Object[] params = new Object[] {
				// subquery As ks
				user.getId(), datum, datum, datum, datum, datum,
				// subquery As ks1
				user.getId(), datum, datum, datum, datum, datum,
				// where
				user.getId(), datum, datum, datum, datum, user.getId(), datum, cisloChodu
		};
		// For each order row with Kusu > 0, the correlated subquery prices it as Cena1 × kusuC1 +
		// Cena2 × kusuC2 from that user's price row. For example, 2 pieces at 30 and 1 at 55 give
		// 115. The filters sit in the JOIN's ON clause, which for an inner join acts the same as
		// WHERE.
		String query = "SELECT (SELECT Cena1VcetneDPH*tobjednavky.kusuC1+Cena2VcetneDPH*tobjednavky.kusuC2 "
				+ "FROM tcenik LEFT JOIN ( "
				//subquery As ks
				+ "SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky LEFT JOIN tstravnici "
				+ "ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				+ "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) "
				+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
				+ "AND tcenik.dotchod = 1 "
				+ "GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks on (tcenik.kategorie_id = ks.kategorie_id) "
				//subquery As ks1
				+ "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) "
				+ "LEFT JOIN ( "
				+ "SELECT SUM(Kusu) as kus, tchody.typChodu FROM tobjednavky LEFT JOIN tstravnici "
				+ "ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				+ "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
				+ "WHERE tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) "
				+ "AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tobjednavky.platne >= 0 AND tstravnici.platnostOd <= ? "
				+ "AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR(tstravnici.platnostdo = '0000-00-00')) "
				+ "AND tcenik.kategorie_id = tstravnici.kategorie_id "
				+ "AND tcenik.dotchod = 1 "
				+ "AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
				+ "GROUP BY tchody.typChodu) As ks1 on (ks1.typChodu = tc.typChodu) "
				//hlavni Where
				+ "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
				+ "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
				+ "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) "
				+ "WHERE tcenik.chod_id = tobjednavky.chod_id "
				+ "AND tstravnici.stravnik_id = ? AND (tcenik.platnostcenyod <= ?) "
				+ "AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
				+ "AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) "
				+ "ORDER BY ks1.kus DESC, ks.kus DESC LIMIT 1) as CenaVcetneDPH FROM tobjednavky "
				+ "JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
				+ "AND tobjednavky.platne >= 0 AND Stravnik_Id= ? AND Datum = DATE(?) AND Kusu > 0 ";

		
		// typ 2 filters by objednavka_id, typ 4 by typChodu and any other typ by chod_id; each binds
		// cisloChodu as the final parameter.
		switch (typ) {
		case 2:
			query += " AND tobjednavky.objednavka_id = ? ";
			break;
		case 4:	
			query += " AND typChodu=? ";
			break;
		default:
			// lze dat default typ
			query += " AND tobjednavky.chod_id = ? ";
			break;
		}
		
		// queryForObject needs exactly one matching order row, so a typ 4 filter that matches
		// several orders of the same type throws.
		return getJdbcTemplate().queryForObject(query, params, Double.class);
	}

	@Override
	public double getZustatekKreditu(CanteenUser user, boolean isZalogu) {
		String query;
		// Both branches compute the last closing balance on or before today, plus payments whose
		// type has DruhPlatbyKonto > 0, minus the cost of valid orders whose ZdrojObj_Id is not 8.
		// The only bound placeholder is the user ID in the closing subquery. Every other user ID
		// is written into the SQL text.
		if (isZalogu) {
			// Prices orders by both price levels (KusuC1 at Cena1, KusuC2 at Cena2) and rounds the
			// balance to one decimal. Example: closing balance 500, payments 200 and orders 123.45
			// give ROUND(576.55, 1) = 576.6.
			query = "SELECT ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) "
					+ "AS ZustatekKonta FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= "
					+ user.getId() + ") as TStrav "
					+ "LEFT JOIN "
					+ "(SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "
					+ "+ SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
					+ "FROM tcenik AS TCen "
					+ "LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id = " + user.getId() + ") AND (TCen.Chod_Id = TObj.Chod_Id) "
					+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
					+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
					+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
					+ "WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "
					+ " AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + user.getId()
					+ ") GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) "
					+ "AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
					+ "LEFT JOIN "
					+ "(SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = ? "
					+ "ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
					+ "LEFT JOIN "
					+ "(SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL "
					+ "LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id =  "
					+ user.getId()	+ " "
					+ "WHERE (TDP.DruhPlatbyKonto >0) "
					+ "GROUP BY TPL.Stravnik_Id) AS TPlat "
					+ "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
		} else {
			// Prices every piece at Cena1 alone and does not round. The closing balance is cut off
			// at now() rather than current_date.
			query = "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) "
					+ "AS ZustatekKonta FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id="	+ user.getId() + ") as TStrav "
					+ "LEFT JOIN "
					+ "(SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "
					+ "FROM tcenik AS TCen "
					+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
					+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "
					+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
					+ "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "
					+ "AND (TS.Stravnik_Id = " + user.getId()
					+ ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
					+ "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled "
					+ "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
					+ "LEFT JOIN "
					+ "(SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "
					+ "WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "
					+ "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
					+ "LEFT JOIN "
					+ "(SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka "
					+ "FROM tplatby AS TPL "
					+ "LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + user.getId()
					+ " WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) "
					+ "AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
		}

		// Each part is wrapped in IFNULL, so a user with no orders, payments or closing still gets
		// a number. A user with no tstravnici row gives no result row, and queryForObject throws.
		return getJdbcTemplate().queryForObject(query, BigDecimal.class, user.getId()).doubleValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Float getRatingForMeal(Date date, Integer mealId, Integer serveryId) {
		// Averages the ratings left on orders of this meal at this servery on this date. count
		// skips NULL ratings, and COALESCE turns an all-NULL 0/0 into 0. When no rating row
		// exists, the grouped subquery returns no row and the outer IFNULL yields 0.
		return getJdbcTemplate().queryForObject("select IFNULL(\n" +
				"(select COALESCE((SUM(trating.rating)/count(trating.rating)),0) AS rating from trating\n" +
				"join tobjednavky on trating.objednavka_id = tobjednavky.objednavka_id\n" +
				"join jidlo on tobjednavky.chod_id = jidlo.cid and tobjednavky.datum = jidlo.datum and tobjednavky.vydejna_id = jidlo.id_misto where jidlo.cid = ? and jidlo.datum = ? and jidlo.id_misto = ? group by jidlo.cid, jidlo.datum, jidlo.id_misto), 0)",
				Float.class, mealId, date, serveryId);
	}

	/**
	 * Each constant's column name is used both to build the WHERE in getMealRelations and to read
	 * that column back from each result row.
	 */
	public enum RelationType {
		DEPENDENT("zavisly_chod_id"),
		MAIN("hlavni_chod_id");

        private String column;

        RelationType(String column) {
            this.column = column;
        }
    }
}
