/*
 * Gives every test class one shared Spring context, built on the first @BeforeAll and kept in
 * static fields, and rebuilds the icant_test database before each test. The helpers insert orders
 * straight into tobjednavky and read rows back as compact strings, so tests can set state and
 * check it without going through the service.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The main Spring context against a database icant_test on this machine's MariaDB, made anew from
 * schema.sql and fixture.sql before each test.
 */
abstract class CanteenTestBase {

	/**
	 * Points at the server root with no database selected, so the database can be dropped and
	 * created from outside it.
	 */
	static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	/**
	 * Midnight local time tomorrow, computed once when the class loads.
	 */
	static final Date DAY = day(1);
	static ClassPathXmlApplicationContext context;
	static JdbcTemplate db;
	static CanteenDao dao;
	static CanteenService service;
	static CanteenSetting setting;

	@BeforeAll
	static void startContext() {
		// The null check lets later test classes in the same JVM reuse the context built by the
		// first one.
		if (context == null) {
			// This must be set before the context is built so that the context points at
			// icant_test.
			System.setProperty("db.url", SERVER + "icant_test");
			context = new ClassPathXmlApplicationContext("canteen-context.xml");
			db = new JdbcTemplate(context.getBean(DataSource.class));
			dao = context.getBean(CanteenDao.class);
			service = context.getBean(CanteenService.class);
			setting = context.getBean(CanteenSetting.class);
		}
	}

	@BeforeEach
	void loadDatabase() {
		// This uses a separate root connection without a database, because the context's
		// DataSource targets icant_test, which does not exist between the drop and the create.
		JdbcTemplate server = new JdbcTemplate(new DriverManagerDataSource(SERVER, "root", ""));
		server.execute("DROP DATABASE IF EXISTS icant_test");
		server.execute("CREATE DATABASE icant_test");
		// The schema must run before the fixture, which fills its tables.
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql"), new ClassPathResource("fixture.sql"))
				.execute(db.getDataSource());
		// The shared setting bean keeps any flag a previous test flipped, so all four are reset
		// here.
		setting.setUsePlatne(true);
		setting.setWeekends(false);
		setting.setSpotrebaAvailable(true);
		setting.setUseDonation(true);
	}

	static Date day(int plus) {
		// Today plus the given days at local midnight; for example, day(0) is today and day(2) is
		// the day after tomorrow.
		return Date.from(LocalDate.now().plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** A user of category 1 at servery 1, with the balance loaded. */
	static CanteenUser user(int id) {
		CanteenUser user = new CanteenUser();
		user.setId(id);
		user.setKategorie(1);
		user.setVydejna(1);
		// Loads the balance into the user so that credit checks have a figure to work from.
		service.actualizeZustatekKreditu(user);
		return user;
	}

	/** Inserts a live order from source 3 for DAY at servery 1, with KusuC1 and KusuC2 at 0. */
	static int order(int stravnikId, int chodId, int kusu) {
		db.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, ZdrojObj_Id) VALUES (?, 1, ?, ?, ?, 3)",
				stravnikId, DAY, chodId, kusu);
		// MAX returns the row just inserted because IDs grow and the tests insert one row at a
		// time. Rows made here read back with platne 1, which counts as live.
		return db.queryForObject("SELECT MAX(Objednavka_Id) FROM tobjednavky", Integer.class);
	}

	/** The user's orders as Chod_Id:Kusu:KusuC1:KusuC2:platne. */
	static List<String> orders(int stravnikId) {
		return db.queryForList("SELECT CONCAT_WS(':', Chod_Id, Kusu, KusuC1, KusuC2, platne) FROM tobjednavky "
				+ "WHERE Stravnik_Id = ? ORDER BY Objednavka_Id", String.class, stravnikId);
	}

	/**
	 * The argument is pasted into the SQL as it stands, for example "taudit WHERE Typ_Id = 5".
	 */
	static int count(String tableAndCondition) {
		return db.queryForObject("SELECT COUNT(*) FROM " + tableAndCondition, Integer.class);
	}
}
