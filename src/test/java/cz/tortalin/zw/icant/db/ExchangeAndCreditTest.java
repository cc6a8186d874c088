/*
 * Checks the exchange (offering, withdrawing and buying pieces), the credit balance, monthly
 * spending, range sums, period figures and the only-order-of-type lookups through the service.
 * Most tests set up offers by writing Burza and BurzaDatumCas directly, then read the outcome as
 * strings from orders().
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExchangeAndCreditTest extends CanteenTestBase {

	@Test
	void plusAndMinusBurzaOfferAndWithdrawOnlyTheUsersOrder() {
		int id = order(1, 10, 1);
		// Offering another user's order changes nothing, yet it still returns true and writes an
		// audit row.
		assertTrue(service.plusBurza(user(2), DAY, id));
		assertEquals(0, count("tobjednavky WHERE Burza = 1"), "another user's order");
		assertTrue(service.plusBurza(user(1), DAY, id));
		assertEquals(1, count("tobjednavky WHERE Burza = 1 AND BurzaDatumCas IS NOT NULL"));
		assertTrue(service.minusBurza(user(1), DAY, id));
		assertEquals(0, count("tobjednavky WHERE Burza = 1"));
		// All three calls are audited as kind 5, the no-op included.
		assertEquals(3, count("taudit WHERE Typ_Id = 5"));
	}

	@Test
	void getBurzaTakesTheOldestOfferFirst() {
		db.update("UPDATE tobjednavky SET Burza = 1, BurzaDatumCas = NOW() - INTERVAL 1 HOUR WHERE Objednavka_Id = ?", order(2, 10, 1));
		// User 1's offer is two hours old, older than user 2's, so it is taken first.
		db.update("UPDATE tobjednavky SET Burza = 1, BurzaDatumCas = NOW() - INTERVAL 2 HOUR WHERE Objednavka_Id = ?", order(1, 10, 1));
		CanteenUser buyer = user(3);
		buyer.setZustatekKreditu(500);
		assertTrue(service.getBurza(buyer, DAY, 10, 1));
		// The seller's order keeps its row with 0 pieces and platne -1, and the buyer gets a live
		// subsidised piece.
		assertEquals(List.of("10:0:0:0:-1"), orders(1));
		assertEquals(List.of("10:1:1:0:1"), orders(3));
		// The balance is reloaded rather than reduced from 500: 100 - 30 = 70.
		assertEquals(70.0, buyer.getZustatekKreditu(), "reloaded from the database");
		setting.setUsePlatne(false);
		assertTrue(service.getBurza(buyer, DAY, 10, 1));
		// Without platne the seller's row is deleted outright, and the buyer's existing order
		// gains a second piece at full price.
		assertEquals(List.of(), orders(2));
		assertEquals(List.of("10:2:1:1:1"), orders(3));
		db.update("UPDATE tobjednavky SET Burza = 1, BurzaDatumCas = NOW() WHERE Objednavka_Id = ?", order(2, 11, 1));
		buyer.setZustatekKreditu(500);
		// An offer is taken at the servery the buyer names, and the buyer's new order is placed at
		// servery 2.
		assertTrue(service.getBurza(buyer, DAY, 11, 2), "an offer at another servery");
		assertEquals(List.of(), orders(2));
		assertEquals(1, count("tobjednavky WHERE Stravnik_Id = 3 AND Chod_Id = 11 AND Vydejna_Id = 2"));
	}

	@Test
	void getBurzaIsRefusedWithoutOfferOrCreditAndToAHolderOfTheMeal() {
		CanteenUser buyer = user(3);
		assertFalse(service.getBurza(buyer, DAY, 10, 1), "nothing on offer");
		db.update("UPDATE tobjednavky SET Burza = 1, BurzaDatumCas = NOW() WHERE Objednavka_Id = ?", order(1, 10, 1));
		// User 2 has no credit, so the purchase is refused before anything changes.
		assertFalse(service.getBurza(user(2), DAY, 10, 1), "no credit");
		order(3, 10, 1);
		buyer.setOnlyOneMessPerMeal(true);
		// The buyer already holds meal 10 under the one-piece rule; the seller's order is left
		// intact.
		assertFalse(service.getBurza(buyer, DAY, 10, 1));
		assertEquals(List.of("10:1:0:0:1"), orders(1));
	}

	@Test
	void balanceFollowsTheDonationSetting() {
		CanteenUser user = user(1);
		order(1, 10, 2);
		db.update("UPDATE tobjednavky SET KusuC1 = 1, KusuC2 = 1");
		// With donation pricing, one piece at 30 and one at 50; without it, both pieces are
		// charged at 30, and the user's field is updated as well.
		assertEquals(20.0, service.actualizeZustatekKreditu(user), "100 - 30 - 50");
		setting.setUseDonation(false);
		assertEquals(40.0, service.actualizeZustatekKreditu(user), "100 - 2 x 30");
		assertEquals(40.0, user.getZustatekKreditu());
	}

	@Test
	void monthlySpendingCountsTheCurrentMonthsLiveOrders() {
		db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2, platne, ZdrojObj_Id) "
				+ "VALUES (1, 1, CURDATE(), 10, 2, 1, 1, 1, 3), (1, 1, CURDATE(), 20, 1, 1, 0, -1, 3), "
				+ "(1, 1, CURDATE() - INTERVAL 1 MONTH, 10, 1, 1, 0, 1, 3)");
		// Only the live order of the current month counts: 30 + 50 = 80. The cancelled order and
		// the previous month's order are left out.
		assertEquals(80.0, service.actualizeMesicniSpotreba(user(1)));
	}

	@Test
	void ordersSumChargesTheRangeInBothModes() {
		CanteenUser user = user(1);
		order(1, 10, 2);
		db.update("UPDATE tobjednavky SET KusuC1 = 1, KusuC2 = 1");
		db.update("UPDATE tobjednavky SET platne = -1 WHERE Objednavka_Id = ?", order(1, 20, 1));
		// The cancelled meal 20 is left out, so the range holds only the 2-piece order: 30 + 50.
		assertEquals(80.0, service.getOrdersSum(user, DAY, DAY));
		assertEquals(0.0, service.getOrdersSum(user, day(2), day(3)));
		setting.setUseDonation(false);
		// With donation pricing off, the two pieces cost 2 x 30; the range starts today and still
		// includes DAY.
		assertEquals(60.0, service.getOrdersSum(user, day(0), DAY));
	}

	@Test
	void periodFiguresComeFromPavzustOrForTheCurrentPeriodFromTheBalance() {
		db.update("INSERT INTO pavzust VALUES (1, '2020-01', 12.5, 40)");
		CanteenUser user = user(1);
		// A past period reads its stored figures from pavzust.
		assertEquals(12.5, service.getOthersSum(user, "2020-01"));
		assertEquals(40.0, service.getZustatekObdobi(user, "2020-01"));
		String current = YearMonth.now().toString();
		// The current period ignores pavzust and returns the credit balance for both figures.
		assertEquals(100.0, service.getOthersSum(user, current));
		assertEquals(100.0, service.getZustatekObdobi(user, current));
	}

	@Test
	void typeOrderedIsTheOnlyOrderOfTheType() {
		CanteenUser user = user(1);
		assertFalse(service.hasUserTypeOrdered(user, DAY, 1, false));
		int id = order(1, 10, 1);
		// Exactly one order of meal type 1 returns its ID, as a Long.
		assertEquals(Long.valueOf(id), service.getUserTypeOrdered(user, DAY, 1, false));
		assertTrue(service.hasUserTypeOrdered(user, DAY, 1, false));
		db.update("UPDATE tobjednavky SET VydanoKusu = 1");
		// With nothing-issued-only set, an order with a piece issued is not counted.
		assertNull(service.getUserTypeOrdered(user, DAY, 1, true), "issued");
		order(1, 11, 1);
		// A second order of the same type makes the answer null, not the first ID.
		assertNull(service.getUserTypeOrdered(user, DAY, 1, false), "two orders");
	}
}
