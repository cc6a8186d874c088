/*
 * Checks ordering through the service: placing, refusing, reordering, whole-day orders, adding and
 * removing pieces, cancelling, moving servery and reading limits. Results are read back from
 * tobjednavky as Chod_Id:Kusu:KusuC1:KusuC2:platne strings, plus counts of audit and refund rows.
 * Deadlines are set by updating rtr_sablony; DAY is tomorrow.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderingTest extends CanteenTestBase {

	@Test
	void makeOrderInsertsPricedOrderAndAudits() {
		CanteenUser user = user(1);
		assertTrue(service.makeOrder(user, DAY, 10, 1, false));
		assertTrue(service.makeOrder(user, DAY, 11, 1, false));
		// Orders placed with platne on start at platne 0. Meal 11, the second piece of the same
		// type, is charged at full price.
		assertEquals(List.of("10:1:1:0:0", "11:1:0:1:0"), orders(1));
		assertEquals(20.0, user.getZustatekKreditu(), "100 - 30 - 50");
		// Each order writes one audit row of kind 1, MAKE.
		assertEquals(2, count("taudit WHERE Stravnik_Id = 1 AND Typ_Id = 1"));
	}

	@Test
	void makeOrderIsRefusedWithoutCreditOrPastTheDeadline() {
		// User 2 has no credit. For user 1, a 2-day absolute limit is already past for tomorrow.
		// Neither attempt leaves a row.
		assertFalse(service.makeOrder(user(2), DAY, 10, 1, false));
		db.update("UPDATE rtr_sablony SET daysObjednat = 2, absoluteLimitObjednat = 1");
		assertFalse(service.makeOrder(user(1), DAY, 10, 1, false));
		assertEquals(0, count("tobjednavky"));
	}

	@Test
	void makeOrderWithoutUsePlatneIsValidAtOnce() {
		setting.setUsePlatne(false);
		assertTrue(service.makeOrder(user(1), DAY, 10, 1, false));
		// Without platne a new order is live at once, with platne 1.
		assertEquals(List.of("10:1:1:0:1"), orders(1));
	}

	@Test
	void oneMealADayUserIsRefusedASecondMealOfTheType() {
		CanteenUser user = user(1);
		user.setSpecJenJednoJidloDenne(true);
		assertTrue(service.makeOrder(user, DAY, 10, 1, false));
		// Meal 11 shares meal 10's type, so it is refused under the one-meal-a-day rule.
		assertFalse(service.makeOrder(user, DAY, 11, 1, false));
	}

	@Test
	void orderDeadlineCountsWorkingDaysUnlessAbsoluteOrWeekends() {
		// Days from today to the next Monday; on a Wednesday (3) this is 5. Counting only working
		// days, that weekend falls out, so a deadline of 5 days is missed.
		int daysToMonday = 8 - LocalDate.now().getDayOfWeek().getValue();
		Date monday = day(daysToMonday);
		db.update("UPDATE rtr_sablony SET daysObjednat = ?", daysToMonday);
		CanteenUser user = user(1);
		assertFalse(service.makeOrder(user, monday, 10, 1, false), "the weekend does not count");
		setting.setWeekends(true);
		// With weekends counted the same deadline is met, and so it is when the limit is absolute.
		assertTrue(service.makeOrder(user, monday, 10, 1, false));
		setting.setWeekends(false);
		db.update("UPDATE rtr_sablony SET absoluteLimitObjednat = 1");
		assertTrue(service.makeOrder(user, monday, 20, 1, false));
	}

	@Test
	void reorderReplacesTheTypeAndRefundsSourceEight() {
		db.update("UPDATE tobjednavky SET ZdrojObj_Id = 8 WHERE Objednavka_Id = ?", order(2, 10, 1));
		// A reorder skips the credit check, so user 2 with no credit succeeds.
		assertTrue(service.makeOrder(user(2), DAY, 11, 1, true), "no credit check");
		// The old meal 10 order of the same type is deleted rather than cancelled, even with
		// platne on.
		assertEquals(List.of("11:1:1:0:0"), orders(2));
		// Because the replaced order came from source 8, a refund payment of kind 9 is written.
		assertEquals(1, count("tplatby WHERE Stravnik_Id = 2 AND DruhPlatby_Id = 9"));
	}

	@Test
	void allDayOrderAddsTheFirstAllowedMealOfEachOtherType() {
		assertTrue(service.makeAllDayOrder(user(1), DAY, 11));
		// Meal 11 is followed by the first allowed meal of each other type; meal 30 is never
		// subsidised, so its piece is charged at full price.
		assertEquals(List.of("11:1:1:0:0", "20:1:1:0:0", "30:1:0:1:0"), orders(1));
	}

	@Test
	void plusAndMinusOrderChangeThePieces() {
		CanteenUser user = user(1);
		int id = order(1, 10, 1);
		assertTrue(service.plusOrder(user, DAY, id));
		// The added piece is split by the day's rule into one subsidised and one full-price piece.
		assertEquals(List.of("10:2:1:1:1"), orders(1));
		// The balance drops by the added piece's 50 and then rises back by the same amount when
		// the piece is removed.
		assertEquals(50.0, user.getZustatekKreditu());
		assertTrue(service.minusOrder(user, DAY, id));
		assertEquals(List.of("10:1:1:0:1"), orders(1));
		assertEquals(100.0, user.getZustatekKreditu());
		db.update("UPDATE rtr_sablony SET hromadne = 0");
		// With hromadne 0 the meal is not a bulk meal, so a second piece is refused.
		assertFalse(service.plusOrder(user, DAY, id), "not a bulk meal");
	}

	@Test
	void deleteOrderCancelsOrDeletesAndRefundsSourceEight() {
		CanteenUser user = user(1);
		int id = order(1, 10, 1);
		db.update("UPDATE tobjednavky SET ZdrojObj_Id = 8 WHERE Objednavka_Id = ?", id);
		assertTrue(service.deleteOrder(user, DAY, id));
		// With platne on, the row stays with 0 pieces and platne -1. A source-8 order also gets a
		// refund of kind 9.
		assertEquals(List.of("10:1:0:0:-1"), orders(1));
		assertEquals(1, count("tplatby WHERE Stravnik_Id = 1 AND DruhPlatby_Id = 9"));
		setting.setUsePlatne(false);
		assertTrue(service.deleteOrder(user, DAY, order(1, 11, 1)));
		// With platne off, the cancelled order is deleted, so only the earlier row remains.
		assertEquals(List.of("10:1:0:0:-1"), orders(1));
	}

	@Test
	void deleteOrderIsRefusedPastTheCancelDeadline() {
		db.update("UPDATE rtr_sablony SET daysZrusit = 2, absoluteLimitZrusit = 1");
		assertFalse(service.deleteOrder(user(1), DAY, order(1, 10, 1)));
		// A refused cancel leaves the order live and unchanged.
		assertEquals(List.of("10:1:0:0:1"), orders(1));
	}

	@Test
	void wholeDayRuleCancelsAllTheDaysOrdersAtTheServery() {
		CanteenUser user = user(1);
		user.setSpecCelyDen(true);
		int id = order(1, 10, 1);
		order(1, 20, 1);
		assertTrue(service.deleteOrder(user, DAY, id));
		// Under the whole-day rule, cancelling one order cancels both of the day's orders.
		assertEquals(List.of("10:1:0:0:-1", "20:1:0:0:-1"), orders(1));
	}

	@Test
	void changeServeryMovesTheOrderUnlessTheServeryIsBarred() {
		CanteenUser user = user(1);
		int id = order(1, 10, 1);
		db.update("INSERT INTO tzakvyd VALUES (1, 3)");
		// The tzakvyd row (1, 3) bars servery 3 for this user; servery 2 is allowed.
		assertFalse(service.changeServery(user, 3, id));
		assertTrue(service.changeServery(user, 2, id));
		assertEquals(2, db.queryForObject("SELECT Vydejna_Id FROM tobjednavky", Integer.class));
	}

	@Test
	void limitsOfAMealAndOfAnOrderComeFromTheirTemplate() {
		CanteenUser user = user(1);
		db.update("UPDATE rtr_sablony SET hromadne = 0, daysZrusit = 2, absoluteLimitZrusit = 1 WHERE variant = 10");
		CanteenLimit meal = service.getLimit(user, DAY, 10, 1);
		assertFalse(meal.isHromadny());
		// Meal 10's template has bulk off and a 2-day absolute cancel limit, so tomorrow may still
		// be ordered but no longer cancelled.
		assertFalse(meal.isLimitTimeOrderExceeded(DAY, false));
		assertTrue(meal.isLimitTimeCancelExceeded(DAY, false));
		CanteenLimit order = service.getLimit(user, DAY, order(1, 11, 1), 2);
		// Type 2 reads the template of the order's meal, meal 11, which keeps the fixture's bulk
		// flag and has no such cancel limit.
		assertTrue(order.isHromadny());
		assertFalse(order.isLimitTimeCancelExceeded(DAY, false));
		// A meal with no template gives null, not a default limit.
		assertNull(service.getLimit(user, DAY, 99, 1), "no template");
	}
}
