/*
 * Carries out a diner's canteen order actions against a JDBC database: ordering a course, adding
 * or removing a piece, cancelling, moving an order to another serving point, and offering an order
 * on an exchange (burza) from which another diner can take it. Most order methods broadly follow
 * one path: look up the time-limit template row through getLimit, check the price against the
 * credit held on the CanteenUser, write tobjednavky, have DonationFunction rewrite the day's
 * prices, reload balance and optionally monthly consumption into the user, then log and audit. The
 * CanteenUser is shared state: its balance is debited in memory before writing, refunded in memory
 * on early exits, and later overwritten from the database by actualizeZustatekKreditu.
 * CanteenSetting switches choose marking rows cancelled through the Platne column instead of
 * deleting them, weekend handling in limits, donation-aware balances and whether consumption is
 * refreshed.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.functions.DonationFunction;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import universalrouter.comm.OrderLimit;

/**
 * Extends Spring's JdbcDaoSupport, so getJdbcTemplate() supplies the template built on the
 * configured DataSource; all SQL here uses MySQL functions such as IFNULL, CURDATE and ORDER BY
 * with LIMIT inside UPDATE and DELETE.
 */
public class CanteenServiceImpl extends JdbcDaoSupport implements CanteenService {

	private static final Log LOGGER = LogFactory.getLog(CanteenServiceImpl.class);
	public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
	@Autowired
	private AuditFunction auditFunction;
	@Autowired
	private DonationFunction donationFunction;
	@Autowired
	private CanteenSetting globalSetting;
	@Autowired
	private CanteenDao canteenDao;
	@Autowired
	private UserDao userDao;

	/**
	 * The numeric state is the value kept in the Platne column; queries treat platne >= 0 as a
	 * live order and negative values as cancelled, so ODHLASKA's -1 is what a soft cancel writes,
	 * while toString gives the Czech label.
	 */
	public enum OrderState {
		PEVNA_PRIHLASKA("Pevná přihláška", 5),
		PLATNY("Platný", 1),
		NEPOTVRZENA_PRIHLASKA("Nepotvrzená přihláška", 0),
		ODHLASKA("Odhláška", -1),
		POTVRZENA_ODHLASKA("Potvrzená odhláška", -2),
		PEVNA_ODHLASKA("Pevná odhláška", -5);

		private String stateText;
		private Integer state;

		private OrderState(String stateText, Integer state) {
			this.stateText = stateText;
			this.state = state;
		}

		public Integer getState() {
			return state;
		}

		public String getStateText() {
			return stateText;
		}

		@Override
		public String toString() {
			return stateText;
		}
	}

	@Override
	@Transactional
	public synchronized boolean getBurza(CanteenUser user, Date date, int chodId, int vydejnaId) {
		// Price lookup by course id with kind 1, matching the rest of this class, where order ids
		// are passed with 2.
		double cenaChodu = canteenDao.getCenaChodu(user, date, chodId, 1);
		// Accepts when the balance covers the price, or, with kontrolovatKredit off, when balance
		// >= price + maxKredit; for balance 50, price 60 and maxKredit -20 the first test fails
		// but 50 >= 40 passes.
		if (user.getZustatekKreditu() >= cenaChodu
				|| (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))) {
			// This changes only the in-memory user. A refusal below gives the price back; a take
			// reloads the balance from the database and overwrites it.
			user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
		} else {
			LOGGER.info("Nedostatek kreditu pro prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu
					+ user.getInfoForDebug());
			return false;
		}

		//pak nova dostupnost s ohledem na omezeni velikosti porci
		Object[] args = new Object[]{date, chodId, user.getId(), user.getVelikostPorce()};
		// Counts pieces still on offer: not all handed out (Kusu > VydanoKusu), Burza = 1, live
		// order, diner and price currently valid, serving point not listed for this user in
		// tzakvyd, and category portion size unset, 0 or equal to the user's; IFNULL turns an
		// empty sum into 0.
		String sql = "SELECT IFNULL(SUM(kusu),0) as pocetKs "
				+ "FROM tobjednavky "
				+ "JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id "
				+ "JOIN tcenik ON tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.chod_id = tobjednavky.Chod_Id AND (platnostCenyDo >= CURDATE() OR platnostCenyDo IS NULL) AND platnostCenyOd <= CURDATE() "
				+ "WHERE tobjednavky.datum = ? AND tobjednavky.chod_id = ? AND Kusu > VydanoKusu AND Kusu > 0 AND Burza = 1 AND platne >= 0 "
				+ "AND platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL)) "
				+ "AND tobjednavky.vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) "
				+ "AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ";

		// The extra clause and the fifth argument are added under the same condition as in the
		// offer query below, which reuses this args array, so both queries keep matching
		// placeholder counts.
		if (user.isFixVydejna()) {
			sql += "AND tobjednavky.vydejna_id = ? ";
			args = new Object[]{date, chodId, user.getId(), user.getVelikostPorce(), vydejnaId};
		}

		int pocetKs = getJdbcTemplate().queryForObject(sql, Integer.class, args);

		// No piece left on offer, so the take is refused.
		if (pocetKs == 0) {
			LOGGER.warn("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu
					+ user.getInfoForDebug() + " jidlo jiz neexistuje");
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		} else {
			LOGGER.info("++BURZA++ pocet dostupnych kusu: " + pocetKs + " den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
		}
		// The user's own count for this course, serving point and date decides the one-per-meal
		// rule below.
		int pocetObjKs = canteenDao.sumValidMealCountForUser(chodId, vydejnaId, user.getId(), date);
		LOGGER.info("++BURZA++ pocet objednanych kusu: " + pocetObjKs + " den: " + date + " chodId:" + chodId + " "
				+ user.getInfoForDebug());

		// With the one-order-per-meal rule, a user who is not bulk (hromadny) and already holds a
		// piece may not take another.
		if (user.isOnlyOneMessPerMeal() && !user.isHromadny() && pocetObjKs > 0) {
			LOGGER.error("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu
					+ user.getInfoForDebug() + " stravnik jiz ma objednavku");
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		}

		//pak vybere stravnika, ktery ma prebytek jidel
		Map<String, Object> nabidka = getJdbcTemplate().queryForMap(
				"SELECT tobjednavky.stravnik_id, tobjednavky.vydejna_id "
				+ "FROM tobjednavky "
				+ "JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				+ "JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id "
				+ "JOIN tcenik ON tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.chod_id = tobjednavky.Chod_Id AND (platnostCenyDo >= CURDATE() OR platnostCenyDo IS NULL) AND platnostCenyOd <= CURDATE() "
				+ "WHERE tobjednavky.datum=? AND tobjednavky.chod_id=? AND Kusu > VydanoKusu AND Burza = 1 AND platne >= 0 "
				+ "AND platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL)) "
				+ "AND tobjednavky.vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) "
				+ "AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) "
				+ (user.isFixVydejna() ? "AND tobjednavky.vydejna_id = ? " : "")
				+ "ORDER BY BurzaDatumCas LIMIT 1 FOR UPDATE",
				args);
		// The oldest offer (ORDER BY BurzaDatumCas) is chosen; queryForMap throws
		// EmptyResultDataAccessException when nothing matches, which is not caught and so rolls
		// the transaction back. Values are read through Number because the driver may return
		// Integer or Long.
		int stravnikId = ((Number) nabidka.get("stravnik_id")).intValue();
		int burzaVydejnaId = ((Number) nabidka.get("vydejna_id")).intValue();

		// The seller's matching row loses one piece; LIMIT 1 keeps a single row affected even if
		// several match.
		LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek "
				+ " den: " + date + " chodId:" + chodId
				+ " stravnikId: " + stravnikId
				+ user.getInfoForDebug());
		// pak odeber kusy prislusnemu stravnikovi o jeden kus
		int prevzetoKs = getJdbcTemplate()
				.update("UPDATE tobjednavky SET Kusu=Kusu-1 WHERE vydejna_id=? AND datum=? AND chod_id=?  "
						+ "AND Kusu > VydanoKusu AND Burza = 1 AND stravnik_id = ? AND platne >= 0 "
						+ "ORDER BY BurzaDatumCas LIMIT 1", burzaVydejnaId, date, chodId, stravnikId);

		// Zero rows means the seller's row no longer met the conditions, so nothing was taken.
		if (prevzetoKs == 0) {
			LOGGER.warn("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu
					+ user.getInfoForDebug() + " není možné snížit počet kusů");
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		}

		// A seller row left with less than one piece and nothing handed out leaves the exchange:
		// kept as a cancellation when usePlatne is on, deleted otherwise; rows with pieces
		// remaining stay offered.
		if (globalSetting.isUsePlatne()) {
			//ponechej jidlo [kusu < 1] jako odhlasku
			getJdbcTemplate().update("UPDATE tobjednavky SET platne = " + OrderState.ODHLASKA.getState() + ", burza = 0, BurzaDatumCas = null "
					+ "WHERE Vydejna_Id=? AND datum=? AND chod_id=? "
					+ "AND Kusu < 1 AND VydanoKusu = 0 AND Burza = 1 AND stravnik_id = ? "
					+ "ORDER BY BurzaDatumCas LIMIT 1", burzaVydejnaId, date, chodId, stravnikId);
		} else {
			//odstran jidlo [kusu < 1]
			getJdbcTemplate().update("DELETE FROM tobjednavky WHERE Vydejna_Id=? AND datum=? AND chod_id=? "
					+ "AND Kusu < 1 AND VydanoKusu = 0 AND Burza = 1 AND stravnik_id = ? "
					+ "ORDER BY BurzaDatumCas LIMIT 1", burzaVydejnaId, date, chodId, stravnikId);
		}

		// On a duplicate key the buyer's existing row is reused: with one-per-meal it is set to
		// exactly 1 piece; otherwise a live row with Kusu 2 becomes 3 and a cancelled row (platne
		// < 0) restarts at 1.
		if (user.isOnlyOneMessPerMeal() && !user.isHromadny()) {
			sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu=1, Platne = 1, Burza = 0, BurzaDatumCas = null";
		} else {
			sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) "
					+ "values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu = IF(platne >= 0, Kusu + 1, 1), platne = 1, Burza = 0, BurzaDatumCas = null";
		}
		// The buyer's row goes to the vydejnaId passed in, not the seller's burzaVydejnaId.
		getJdbcTemplate().update(sql, user.getId(), vydejnaId, date, chodId);

		// Both buyer and seller changed orders on this date, so prices are rewritten for each;
		// returning false throws nothing, so the writes above stay in the committed transaction.
		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu
					+ user.getInfoForDebug());
			return false;
		}

		if (!donationFunction.rewritePrices(stravnikId, date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu
					+ " strID: " + stravnikId);
			return false;
		}

		// Replaces the in-memory debit with the balance stored after the take.
		actualizeZustatekKreditu(user);
		if (globalSetting.isSpotrebaAvailable()) {
			actualizeMesicniSpotreba(user);
		}

		String log = "***OBJEDNANO+BURZA*** Prevzeto jidlo chodId:" + chodId + "od uzivatele strId: " + stravnikId + " na den:" + date
				+ ". Cena: " + cenaChodu + " uzivatelem:" + user.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);
		return true;
	}

	@Override
	@Transactional
	public boolean minusBurza(CanteenUser user, Date date, int objednavkaId) {
		// Only the user's own order is touched, and true is returned even when no row matched;
		// date only feeds the log text.
		getJdbcTemplate().update("update tobjednavky SET Burza=0, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?",
				objednavkaId, user.getId());
		String message = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " odebrana z burzy uzivatelem:" + user
				.getInfoForDebug();
		LOGGER.info(message);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), message);
		return true;
	}

	@Override
	@Transactional
	public boolean plusBurza(CanteenUser user, Date date, int objednavkaId) {

		// NOW() stamps the offer time, which getBurza uses to serve the oldest offer first, so
		// offering again moves an order to the back.
		getJdbcTemplate().update("update tobjednavky SET Burza=1, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?",
				objednavkaId, user.getId());

		String log = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " dana do burzy uzivatelem:" + user
				.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);
		return true;
	}

	@Override
	@Transactional
	public boolean deleteOrder(CanteenUser user, Date date, int objednavkaId) {
		// Kind 2 looks the limit template up through the order id.
		OrderLimit limit = getLimit(user, date, objednavkaId, 2);
		if (limit == null) {
			LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId
					+ " . " + user.getInfoForDebug());
			return false;
		}
		// Past the cancel deadline nothing is changed.
		if (limit.isLimitTimeCancelExceeded(date, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . "
					+ user.getInfoForDebug());
			return false;
		}

		// vraceni penez za objednavku vytvorenou zdrojem 8
		boolean vratitPenize = canteenDao.getOrderSource(objednavkaId) == 8;
		// A refund is prepared only for orders whose source is 8: the single order's price without
		// a whole-day rule, otherwise the day's whole total, because the whole day is then
		// cancelled below.
		double cenaChodu = 0.0;
		if (vratitPenize) {
			if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
				cenaChodu = canteenDao.getCenaChodu(user, date, objednavkaId, 2);
			} else {
				cenaChodu = getOrdersSum(user, date, date);
			}
		}

		String sql;
		// Both variants affect only rows with pieces and nothing handed out; the soft variant also
		// skips rows already cancelled.
		if (globalSetting.isUsePlatne()) {
			sql = "UPDATE tobjednavky SET Platne = " + OrderState.ODHLASKA.getState()
					+ " WHERE Kusu > 0 AND VydanoKusu=0 AND Platne >= 0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
		} else {
			sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND kusu > 0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
		}
		// bez celodenniho pravidla se rusi jen dana objednavka, jinak vsechny objednavky dne
		if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
			// The argument list is built under the same condition, so the statement has three or
			// four placeholders matching three or four values.
			sql += "  AND Objednavka_Id=?";
		}

		List args = new ArrayList();
		args.add(0, user.getId());
		// Rows are matched on the user's default serving point, so an order sitting at another
		// serving point is not affected.
		args.add(1, user.getVydejna());
		args.add(2, date);
		if (!user.isSpecCelyDen() && !user.isSpecPevneObjednavky()) {
			args.add(3, objednavkaId);
		}
		int zruseno = getJdbcTemplate().update(sql, args.toArray());

		// Money goes back to the stored account only if at least one row was actually cancelled.
		if (vratitPenize && zruseno > 0) {
			userDao.addMoneyToUser(user.getId(), BigDecimal.valueOf(cenaChodu), 9, 1);
		}

		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: " + date + user.getInfoForDebug());
			return false;
		}

		// The refund and cancellation are written in the database; reloading brings the in-memory
		// balance in line.
		actualizeZustatekKreditu(user);
		if (globalSetting.isSpotrebaAvailable()) {
			actualizeMesicniSpotreba(user);
		}

		String log = "***ZRUSENO*** (delete) Objednavka ObjId:" + objednavkaId + " na den:" + date + " uzivatelem:"
				+ user.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.DELETE.getTypeId(), log);
		return true;
	}

	/**
	 * Objedna chod a k nemu prvni povolene chody dalsich typu na dany den.
	 * @param user - uzivatel
	 * @param date - datum objednavky
	 * @param chodId - id chodu
	 * @return vzdy true
	 */
	@Override
	@Transactional
	public boolean makeAllDayOrder(CanteenUser user, Date date, int chodId) {
		// Results of the individual makeOrder calls are ignored, so one refused course does not
		// stop the others.
		makeOrder(user, date, chodId, user.getVydejna(), false);
		// The DAO supplies further course ids to order for this date next to the chosen one.
		List<Integer> cids = canteenDao.getFirstAllowedMealTypes(user, date, chodId);
		cids.forEach(cid -> makeOrder(user, date, cid, user.getVydejna(), false));
		return true;
	}

	/**
	 * Vytvori objednavku chodu.
	 * @param user - uzivatel
	 * @param date - datum objednavky
	 * @param chodId - id chodu
	 * @param vydejnaId - id vydejny
	 * @param reorder - bez kontroly kreditu, nejdrive smaze objednavky stejneho typu chodu na dany den
	 * @return uspech/neuspech
	 */
	@Override
	@Transactional
	public boolean makeOrder(CanteenUser user, Date date, int chodId, int vydejnaId, boolean reorder) {
		// Kind 1 looks the limit template up by course id.
		OrderLimit limit = getLimit(user, date, chodId, 1);
		if (limit == null) {
			LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ChodId: " + chodId
					+ " . " + user.getInfoForDebug());
			return false;
		}
		if (limit.isLimitTimeOrderExceeded(date, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + chodId
					+ " . " + user.getInfoForDebug());
			return false;
		}

		// A reorder skips the credit test; special rules 9 and 8 also pass it regardless of
		// balance.
		double cenaChodu = canteenDao.getCenaChodu(user, date, chodId, 1);
		if (!reorder) {
			if (user.getZustatekKreditu() >= cenaChodu
					|| (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))
					|| 9 == user.getSpecialniPravidlo()
					|| 8 == user.getSpecialniPravidlo()) {
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
			} else {
				LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: " + date + " ChodId: " + chodId + " . " + user.getInfoForDebug());
				return false;
			}
		}

		int typChodu = canteenDao.getTypChodu(chodId);
		// Reorder first removes every order of the same course type for the user on that date,
		// whatever its Platne state, refunding to the account those whose source is 8.
		if (reorder) {
			String sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
					+ "WHERE datum = ? and stravnik_id = ? and tchody.typchodu = ?";
			List<Integer> objednavky = getJdbcTemplate().queryForList(sql, new Object[]{date, user.getId(), typChodu}, Integer.class);
			for (Integer objednavka : objednavky) {
				if (canteenDao.getOrderSource(objednavka) == 8) {
					double cenaRusenehoChodu = canteenDao.getCenaChodu(user, date, objednavka, 2);
					userDao.addMoneyToUser(user.getId(), BigDecimal.valueOf(cenaRusenehoChodu),
							9,
							1);
				}
				sql = "DELETE FROM tobjednavky WHERE objednavka_id = ?";
				getJdbcTemplate().update(sql, objednavka);
			}
		}

		// Inserting is allowed when the user has neither the one-per-day nor the one-per-meal
		// rule, is bulk, or holds no live order of this course type; see hasUserTypeOrdered for
		// how several orders count.
		if ((!user.isSpecJenJednoJidloDenne() && !user.isOnlyOneMessPerMeal()) ||
				// uzivatel si muze dat vic jidel, nebo jeste nema objednavku daneho typu, ktera by odporovala jeho pravidlu
				(user.isHromadny() || !hasUserTypeOrdered(user, date, typChodu, false))) {
			// vlozi novou objednavku, pri duplicite obnovi existujici
			String sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,"
					+ "Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id, "
					+ "BurzaDatumCas) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?, null) "
					+ "ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 1, ZdrojObj_Id = 3, kusu = 1";

			// Platne receives !isUsePlatne as a boolean, so a new row starts at 0 with usePlatne
			// on and at 1 otherwise; a duplicate row instead becomes live with one piece.
			Object[] args = new Object[]{user.getId(), vydejnaId, date, chodId, !globalSetting.isUsePlatne(), user.getVlastnostChodu()};
			getJdbcTemplate().update(sql, args);

			if (!donationFunction.rewritePrices(user.getId(), date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: " + date + user
						.getInfoForDebug());
				return false;
			}
			// Reload replaces the in-memory debit with the stored balance.
			actualizeZustatekKreditu(user);
			if (globalSetting.isSpotrebaAvailable()) {
				actualizeMesicniSpotreba(user);
			}

			String log = "***OBJEDNANO*** (" + (reorder ? "reorder" : "create") + ") Objednavka ChodId:" + chodId + " na den:" + date
					+ " uzivatelem:" + user.getInfoForDebug();
			LOGGER.info(log);
			auditFunction.audit(user.getId(), AuditFunction.AuditType.MAKE.getTypeId(), log);
			return true;
		} else {
			LOGGER.info("Uživatel již má objednávku není možné objednat (create). Datum: " + date + " ChodId: " + chodId + " . " + user
					.getInfoForDebug());
			// Reloading undoes the in-memory debit made above, since nothing was written.
			actualizeZustatekKreditu(user);
			return false;
		}
	}

	@Override
	@Transactional
	public boolean plusOrder(CanteenUser user, Date date, int objednavkaId) {
		// Here the credit test comes before the limit checks, so each of their refusals must
		// refund the in-memory balance.
		double cenaChodu = canteenDao.getCenaChodu(user, date, objednavkaId, 2);

		if (user.getZustatekKreditu() >= cenaChodu
				|| (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))) {
			user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
		} else {
			LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: " + date + " ChodId: " + objednavkaId + " . " + user
					.getInfoForDebug());
			return false;
		}

		CanteenLimit limit = getLimit(user, date, objednavkaId, 2);
		if (limit == null) {
			LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId
					+ " . " + user.getInfoForDebug());
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		}

		if (limit.isLimitTimeOrderExceeded(date, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . "
					+ user.getInfoForDebug());
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		}

		// The hromadne column of the template must allow bulk ordering for more than one piece.
		if (!limit.isHromadny()) {
			LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Jídlo není možné objednávat jako hromadné. Datum: " + date + " ObjId: "
					+ objednavkaId + " . " + user.getInfoForDebug());
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			return false;
		}

		// A live row with Kusu 2 becomes 3; a cancelled row restarts at 1 and becomes live.
		String sql = "update tobjednavky SET Kusu=IF(platne >=0, Kusu + 1, 1), platne = 1 WHERE Objednavka_Id=?  AND stravnik_id = ?";
		getJdbcTemplate().update(sql, objednavkaId, user.getId());

		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: " + date + user.getInfoForDebug());
			return false;
		}

		// The balance is not reloaded here, so the in-memory debit above stays until the next
		// reload.
		if (globalSetting.isSpotrebaAvailable()) {
			actualizeMesicniSpotreba(user);
		}

		String log = "***OBJEDNANO*** (+1) ObjId:" + objednavkaId + " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.PLUS.getTypeId(), log);
		return true;
	}

	@Override
	@Transactional
	public boolean minusOrder(CanteenUser user, Date date, int objednavkaId) {
		OrderLimit limit = getLimit(user, date, objednavkaId, 2);
		if (limit == null) {
			LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId
					+ " . " + user.getInfoForDebug());
			return false;
		}
		if (limit.isLimitTimeCancelExceeded(date, globalSetting.isWeekends())) {
			LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . "
					+ user.getInfoForDebug());
			return false;
		}

		// Removes one piece only while more were ordered than handed out: Kusu 2 with VydanoKusu 1
		// becomes 1, while Kusu 1 with VydanoKusu 1 matches nothing and odebrano stays 0. A row
		// can reach Kusu 0 and remain.
		String sql = "update tobjednavky SET Kusu=IF(platne >=0, Kusu - 1, 1), platne = 1 WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND platne >= 0 AND stravnik_id = ?";
		int odebrano = getJdbcTemplate().update(sql, objednavkaId, user.getId());

		if (!donationFunction.rewritePrices(user.getId(), date)) {
			LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: " + date + user.getInfoForDebug());
			return false;
		}

		// nastaveni kreditu po zruseni
		double cenaChodu = canteenDao.getCenaChodu(user, date, objednavkaId, 2);
		// Returns the price to the in-memory balance only, when a piece was removed.
		if (odebrano > 0) {
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
		}

		if (globalSetting.isSpotrebaAvailable()) {
			actualizeMesicniSpotreba(user);
		}

		String log = "***ZRUSENO*** (-1). ObjId:" + objednavkaId + " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.MINUS.getTypeId(), log);
		return true;
	}

	@Override
	public double actualizeMesicniSpotreba(CanteenUser user) {
		// Sums pieces at each price level times its price with VAT for live orders dated from the
		// first to the last day of the current month, using the price and diner validity on the
		// order date; 3 pieces at 50 and 1 at 70 give 220, and no rows give 0 through the outer
		// IFNULL.
		String sql = "SELECT IFNULL((SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel "
				+ "FROM tcenik AS TCen "
				+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
				+ "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) AND (TS.Stravnik_Id = ?) "
				+ "WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(LAST_DAY(DATE_SUB(NOW(), INTERVAL 1 MONTH)), INTERVAL 1 DAY) AND LAST_DAY(NOW())) and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd)) "
				+ "group by TS.stravnik_id), 0)";

		double spotreba = getJdbcTemplate().queryForObject(sql, new Object[]{user.getId()}, BigDecimal.class).doubleValue();
		user.setMesicniSpotreba(spotreba);
		return spotreba;
	}

	@Override
	public double actualizeZustatekKreditu(CanteenUser user) {
		// The DAO computes the stored balance, taking donations into account when the setting is
		// on.
		double zustatek = canteenDao.getZustatekKreditu(user, globalSetting.isUseDonation());
		user.setZustatekKreditu(zustatek);
		return zustatek;
	}

	@Override
	public CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type) {
		String sql = null;
		try {
			List args = new ArrayList();
			args.add(0, id);
			args.add(1, user.getVydejna());
			args.add(2, datum);
			args.add(3, user.getKategorie());

			switch (type) {
				case 1:
					// Six placeholders in order: course id, serving point, weekday date, category,
					// then the date twice for the validity window. WEEKDAY gives 0 for Monday, so
					// +1 matches dayOfWeek 1 to 7; ordering picks highest Priority, then a
					// weekday-specific row before a generic one.
					sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, "
							+ "daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) "
							+ "AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, "
							+ "TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, hromadne "
							+ "FROM rtr_sablony WHERE rtr_sablony.variant = ? "
							+ "AND id_misto = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) "
							+ "AND (id_kategorie = 0 or id_kategorie is null or id_kategorie = ?) "
							+ "AND platiOd <= DATE(?) AND (platiDo >= DATE(?) OR platiDo is NULL) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1";
					args.add(4, datum);
					args.add(5, datum);
					break;

				case 2:
					// Four placeholders: order id, serving point, weekday date and category; the
					// template is joined on the order's own course, serving point and date.
					sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, "
							+ "daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) "
							+ "AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, "
							+ "TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, rtr_sablony.hromadne "
							+ "FROM tobjednavky "
							+ "LEFT JOIN rtr_sablony ON tobjednavky.chod_id = rtr_sablony.variant AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto AND platiOd <= tobjednavky.datum AND (platiDo >= tobjednavky.datum OR platiDo is NULL) "
							+ "WHERE objednavka_id = ? AND Vydejna_Id = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie is null or rtr_sablony.id_kategorie = ?) "
							+ "ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1";
					break;

			}

			Map<String, Object> results = getJdbcTemplate().queryForMap(sql, args.toArray());

			CanteenLimit limit = null;
			if (results.isEmpty()) {
				LOGGER.fatal("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. chodId: "
						+ id + ", datum: " + datum + user.getInfoForDebug() + "\n" + sql);
			} else {
				// H:i:s
				limit = new CanteenLimit(
						(Integer) results.get("daysObjednat"),
						(Integer) results.get("daysZrusit"),
						(Date) results.get("limitObjednat"),
						(Date) results.get("limitZrusit"),
						((Integer) results.get("absoluteLimitObjednat")) == 1,
						((Integer) results.get("absoluteLimitZrusit")) == 1,
						(Date) results.get("objednatdodisplay"),
						(Date) results.get("zrusitdodisplay"),
						(Date) results.get("vydejoddisplay"),
						(Date) results.get("vydejdodisplay"),
						(Date) results.get("burzaod"),
						(Date) results.get("burzado"),
						(Time) results.get("vydejDo"),
						(Integer) results.get("maxKusu"));
				// The default of 1 applies only when the column is absent from the result.
				limit.setHromadny(((Integer)results.getOrDefault("hromadne", 1)) > 0);
			}
			return limit;
		} catch (EmptyResultDataAccessException ex) {
			return null;
		} catch (Exception ex) {
			LOGGER.error("Chyba při získávání limitu. " + ex, ex);
			return null;
		}
	}

	@Override
	public boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {
		// getUserTypeOrdered gives null both for no matching order and for several, so this is
		// true only when exactly one live order with a positive id exists.
		Number number = getUserTypeOrdered(user, date, typChodu, jenNevydane);
		return number != null && number.longValue() > 0;
	}

	@Override
	public Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {
		// DATE(?) with a java.sql.Date compares whole days; jenNevydane additionally requires that
		// nothing was handed out.
		String sql = "SELECT objednavka_id FROM tobjednavky join tchody on tobjednavky.chod_id = tchody.chod_id WHERE tobjednavky.platne >= 0 AND kusu > 0 AND typchodu = ? AND Stravnik_Id=? AND Datum = DATE(?)";
		if (jenNevydane) {
			sql += " AND VydanoKusu = 0 ";
		}

		Object[] args = new Object[]{typChodu, user.getId(), new java.sql.Date(date.getTime())};
		try {
			return getJdbcTemplate().queryForObject(sql, args, Long.class);
		} catch (EmptyResultDataAccessException ex) {
			LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
			return null;
		} catch (IncorrectResultSizeDataAccessException ex) {
			LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
			return null;
		}
	}

	@Override
	public double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo) {
		// The database function getpredpis computes the total from the user id, the donation flag
		// and the date range.
		String sql = "SELECT getpredpis(?, ?, ?, ?)";
		return getJdbcTemplate().queryForObject(sql, Double.class, new Object[]{user.getId(), globalSetting.isUseDonation(),
			dateFrom, dateTo});
	}

	@Override
	public double getOthersSum(CanteenUser user, String obdobi) {
		Calendar current = Calendar.getInstance();
		// For the current period the live balance is returned instead of the stored column; past
		// periods read pavzust, where a missing row makes queryForObject throw.
		if (!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
			return actualizeZustatekKreditu(user);
		}
		return getJdbcTemplate().queryForObject("select jine from pavzust where oscis = ? and obdobi = ?", Double.class,
				new Object[]{user.getId(), obdobi});
	}

	@Override
	public double getZustatekObdobi(CanteenUser user, String obdobi) {
		Calendar current = Calendar.getInstance();
		// Same split as getOthersSum: the current period uses the live balance, others the stored
		// zustatek.
		if (!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
			return actualizeZustatekKreditu(user);
		}
		return getJdbcTemplate().queryForObject("select zustatek from pavzust where oscis = ? and obdobi = ?", Double.class,
				new Object[]{user.getId(), obdobi});
	}

	@Override
	@Transactional
	public boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId) {
		// The target must be public and not listed for the user in tzakvyd; with a fixed serving
		// point it must also equal the user's own, appended as a number.
		String sql = "SELECT count(*) from tvydejny WHERE verejna = 1 AND vydejna_id = ? AND vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) ";
		if (user.isFixVydejna()) {
			sql += "AND vydejna_id = " + user.getVydejna();
		}
		int count = getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, user.getId());

		if (count == 0) {
			return false;
		}

		// Only the user's own order is moved; true is returned even when no row matched.
		getJdbcTemplate().update("update tobjednavky SET vydejna_id=? WHERE Objednavka_Id=? AND stravnik_id = ?",
				vydejnaId, objednavkaId, user.getId());

		String log = "***VYDEJNA*** Objednavce ObjId:" + objednavkaId + " změněna výdejna z VydId: " + user.getVydejna() + " na VydId:" + vydejnaId
				+ " uzivatelem:" + user.getInfoForDebug();
		LOGGER.info(log);
		auditFunction.audit(user.getId(), AuditFunction.AuditType.VYDEJNA.getTypeId(), log);
		return true;
	}

}
