/*
 * Checks the DAO's pricing, balance, counting, relation, rating and lookup queries against the
 * fixture loaded by CanteenTestBase. Each test first inserts rows through order() or plain SQL,
 * then compares query results with the figures in its assertion messages. The fixture prices and
 * limits show only through these expected values: for example, meal 10 costs 30 subsidised and 50
 * at full price, meal 20 costs 10 or 20, and meal 30 costs 8 and is never subsidised.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.BaseCanteenDao.RelationType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;

class CanteenDaoTest extends CanteenTestBase {

	@Test
	void piecePriceFollowsTypeAndDayLimits() {
		CanteenUser user = user(1);
		// Nothing is held yet, so the first piece of meal 10 is within both limits and gets the
		// subsidised price.
		assertEquals(30.0, dao.getCenaChodu(user, DAY, 10, 1));
		assertEquals(8.0, dao.getCenaChodu(user, DAY, 30, 1), "not subsidised");
		int id = order(1, 10, 1);
		// Meal 11 shares meal 10's type, and the piece already held uses up that type's
		// PocetKusuDo, so the next piece costs 50.
		assertEquals(50.0, dao.getCenaChodu(user, DAY, 11, 1), "past PocetKusuDo of the type");
		// Type 2 prices by order ID; the held order is priced as a further piece, so it gets the
		// same 50.
		assertEquals(50.0, dao.getCenaChodu(user, DAY, id, 2), "by order");
		assertEquals(10.0, dao.getCenaChodu(user, DAY, 20, 1), "within pocetdot");
		db.update("UPDATE tkategorie SET pocetdot = 1");
		// With pocetdot lowered to 1, the piece of meal 10 uses up the day's subsidy, so meal 20
		// moves from 10 to its full 20.
		assertEquals(20.0, dao.getCenaChodu(user, DAY, 20, 1), "past pocetdot");
		user.setOnlyOneMessPerMeal(true);
		// Under the one-piece-per-meal rule the held piece of meal 10 is the piece being priced,
		// so it does not use up a count and the price returns to 30.
		assertEquals(30.0, dao.getCenaChodu(user, DAY, 10, 1), "the piece held counts itself");
	}

	@Test
	void orderPriceByOrderAndByMealType() {
		CanteenUser user = user(1);
		int id = order(1, 10, 2);
		order(1, 20, 1);
		// Every order gets exactly one subsidised piece: 30 + 50 = 80 for the 2-piece order, and
		// 10 for the single piece of meal 20.
		db.update("UPDATE tobjednavky SET KusuC1 = 1, KusuC2 = Kusu - 1");
		assertEquals(80.0, dao.getCenaObjednavky(user, DAY, id, 2));
		// Type 4 looks up by meal type; type 2 here means meal 20's type, whose only order costs
		// 10.
		assertEquals(10.0, dao.getCenaObjednavky(user, DAY, 2, 4));
		assertEquals(10.0, dao.getCenaObjednavky(user, DAY, 20, 1), "by meal");
	}

	@Test
	void balanceIsPaymentsPlusLastClosingLessCharges() {
		CanteenUser user = user(1);
		order(1, 10, 2);
		db.update("UPDATE tobjednavky SET KusuC1 = 1, KusuC2 = 1");
		// A source-8 order and a cancelled order (platne -1) are both left out of the charges, as
		// the expected figures show.
		db.update("UPDATE tobjednavky SET ZdrojObj_Id = 8 WHERE Objednavka_Id = ?", order(1, 20, 1));
		db.update("UPDATE tobjednavky SET platne = -1 WHERE Objednavka_Id = ?", order(1, 11, 1));
		db.update("INSERT INTO tplatby VALUES (NULL, 1, 40, 2, 1, CURDATE(), CURTIME())");
		// Only each user's latest closing counts: 15.5 for user 1, not the older 99, and 7 for
		// user 2.
		db.update("INSERT INTO tuzaverka VALUES (1, CURDATE() - INTERVAL 2 MONTH, 99), (1, CURDATE() - INTERVAL 1 MONTH, 15.5), "
				+ "(2, CURDATE() - INTERVAL 1 MONTH, 7), (3, CURDATE() - INTERVAL 1 DAY, 3)");
		assertEquals(35.5, dao.getZustatekKreditu(user, true), "100 + 15.5 - (30 + 50)");
		// With donation pricing off, each of the two pieces is charged at the subsidised 30.
		assertEquals(55.5, dao.getZustatekKreditu(user, false), "100 + 15.5 - 2 x 30");
		assertEquals(7.0, dao.getZustatekKreditu(user(2), false), "its own closing");
	}

	@Test
	void mealIsAllowedUnlessBarredForTheUser() {
		db.update("INSERT INTO tzasji VALUES (10, 1)");
		assertFalse(dao.isMealAllowed(10, 1));
		assertTrue(dao.isMealAllowed(10, 2));
	}

	@Test
	void firstAllowedMealOfEachOtherTypeLeavesOutSoldOutMeals() {
		CanteenUser user = user(1);
		assertEquals(List.of(20, 30), dao.getFirstAllowedMealTypes(user, DAY, 10));
		// User 2 takes 10 pieces of meal 30, which sells it out, so it drops from the list.
		order(2, 30, 10);
		assertEquals(List.of(20), dao.getFirstAllowedMealTypes(user, DAY, 10));
	}

	@Test
	void orderCountsTakeOnlyValidOrders() {
		db.update("UPDATE tchody SET SkupChodu_Id = 5 WHERE Chod_Id IN (10, 11)");
		order(1, 10, 2);
		order(2, 10, 1);
		order(2, 11, 1);
		// The 3 cancelled pieces are left out: meal 10's group, 5, holds 2 + 1 + 1 = 4 live pieces
		// across both users.
		db.update("UPDATE tobjednavky SET platne = -1 WHERE Objednavka_Id = ?", order(1, 11, 3));
		assertEquals(4, dao.getTotalOrderedMealsAmount(10, DAY, 1), "the meal's group");
		assertEquals(2, dao.sumValidMealCountForUser(10, 1, 1, DAY));
		// User 1's only order of meal 11 is cancelled, so it counts 0.
		assertEquals(0, dao.sumValidMealCountForUser(11, 1, 1, DAY));
		assertTrue(dao.hasUserAnyValidOrder(1, DAY, 1));
		assertFalse(dao.hasUserAnyValidOrder(1, DAY, 2));
	}

	@Test
	void mealRelationsFromBothSides() {
		// The columns are relation 1, main meal 10, dependent meal 20, automat '1' (read back as
		// true), and chodyCnt 2; both templates are then linked to relation 1.
		db.update("INSERT INTO rtr_relace VALUES (1, 10, 20, '1', 2)");
		db.update("UPDATE rtr_sablony SET relace_id = 1 WHERE variant IN (10, 20)");
		order(1, 20, 1);
		List<Relation> relations = dao.getMealRelations(10, 1, DAY, 1, 1, RelationType.MAIN);
		assertEquals(1, relations.size());
		Relation relation = relations.get(0);
		assertEquals(List.of(10, 20, true, 2, 1), List.of(relation.getHlavniChodId(), relation.getZavislyChodId(),
				relation.isAutomat(), relation.getChodyCnt(), relation.getRelationMealCount()));
		// From the dependent side the partner is meal 10, which user 1 does not hold, so the count
		// is 0.
		assertEquals(0, dao.getMealRelations(20, 1, DAY, 1, 1, RelationType.DEPENDENT).get(0).getRelationMealCount());
		// Meal 10 is only ever the main meal, so asking for it as dependent finds nothing.
		assertTrue(dao.getMealRelations(10, 1, DAY, 1, 1, RelationType.DEPENDENT).isEmpty());
	}

	@Test
	void ratingIsTheAverageOfTheMealsRatings() {
		// Two orders of meal 10 rated 4 and 5 average to 4.5; a meal with no ratings gives 0.
		db.update("INSERT INTO trating VALUES (?, 4), (?, 5)", order(1, 10, 1), order(2, 10, 1));
		assertEquals(4.5f, dao.getRatingForMeal(DAY, 10, 1));
		assertEquals(0f, dao.getRatingForMeal(DAY, 11, 1));
	}

	@Test
	void looksUpOrderSourceAndMealType() {
		int id = order(1, 10, 1);
		assertEquals(3, dao.getOrderSource(id));
		assertEquals(2, dao.getTypChodu(20));
		// No order has this ID, so the single-row query throws instead of returning null.
		assertThrows(EmptyResultDataAccessException.class, () -> dao.getOrderSource(id + 1));
	}
}
