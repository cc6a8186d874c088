/*
 * Runs one order from the command line. It builds the context, fills a user from the five
 * arguments, prints the balance and the piece price, places the order, and prints the balance
 * again.
 */
package cz.tortalin.zw.icant.example;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.CanteenDao;
import cz.tortalin.zw.icant.db.CanteenService;
import cz.tortalin.zw.icant.db.CanteenServiceImpl;

import java.util.Date;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Orders one meal for a user, as a caller of the library does.
 * Arguments: user ID, category, servery, meal ID, date (yyyy-MM-dd).
 */
public class OrderExample {

	public static void main(String[] args) throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("canteen-context.xml")) {
			CanteenService service = context.getBean(CanteenService.class);
			CanteenDao dao = context.getBean(CanteenDao.class);
			CanteenUser user = new CanteenUser();
			user.setId(Integer.valueOf(args[0]));
			user.setKategorie(Integer.valueOf(args[1]));
			user.setVydejna(Integer.valueOf(args[2]));
			int chodId = Integer.parseInt(args[3]);
			// A malformed date throws out of main, and try-with-resources still closes the
			// context.
			Date date = CanteenServiceImpl.FORMATTER.parse(args[4]);

			// This call also loads the balance into the user, which makeOrder's credit check
			// reads; without it the balance stays 0.0.
			System.out.println("Balance: " + service.actualizeZustatekKreditu(user));
			// Type 1 prices by meal ID, as the next piece ordered would be charged.
			System.out.println("Price: " + dao.getCenaChodu(user, date, chodId, 1));
			System.out.println("Ordered: " + service.makeOrder(user, date, chodId, user.getVydejna(), false));
			System.out.println("Balance: " + service.actualizeZustatekKreditu(user));
		}
	}
}
