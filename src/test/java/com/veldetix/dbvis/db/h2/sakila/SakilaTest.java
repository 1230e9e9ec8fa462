/*
 * Tests the triggers and functions that the classpath script sakila.sql defines, each against its
 * own in-memory H2 database. Before every test, open connects to an unnamed in-memory URL whose
 * INIT runs the script, and close discards that database afterwards. Each test changes data
 * through run and then checks the outcome with rows, which flattens a query result into one string
 * for a single assertEquals.
 */
package com.veldetix.dbvis.db.h2.sakila;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SakilaTest
{
  private Connection conn;

  @BeforeEach
  void open() throws SQLException
  {
    // An unnamed in-memory URL gives every connection a private database, so the script builds a
    // fresh schema for each test.
    conn = DriverManager.getConnection("jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'classpath:com/veldetix/dbvis/db/h2/sakila/sakila.sql'");
  }

  @AfterEach
  void close() throws SQLException
  {
    // Closing the only connection drops the database, so no rows leak into the next test.
    conn.close();
  }

  private void run(String... sql) throws SQLException
  {
    // The statements run in the given order on one Statement, and the first failure throws out of
    // the test.
    try (Statement st = conn.createStatement())
    {
      for (String s : sql)
        st.execute(s);
    }
  }

  // all rows, columns joined by '|', rows by ';'
  private String rows(String sql) throws SQLException
  {
    // An empty result returns the empty string.
    StringJoiner rows = new StringJoiner(";");
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      while (rs.next())
      {
        StringJoiner row = new StringJoiner("|");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          row.add(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows.toString();
  }

  @Test
  void insFilmCopiesNewFilmsToFilmText() throws SQLException
  {
    run("INSERT INTO film (title, description) VALUES ('A', 'about A'), ('B', NULL)");
    // The expected ids assume that film_id counts from 1 in insert order, with NULL descriptions
    // copied as well.
    assertEquals("1|A|about A;2|B|null", rows("SELECT * FROM film_text ORDER BY film_id"));
  }

  @Test
  void updFilmFollowsTitleDescriptionAndId() throws SQLException
  {
    // Changing film_id in the same update checks that the film_text row follows the new key and
    // does not keep the old one.
    run("INSERT INTO film (title, description) VALUES ('A', 'about A')",
        "UPDATE film SET title = 'B', description = 'about B', film_id = 5 WHERE film_id = 1");
    assertEquals("5|B|about B", rows("SELECT * FROM film_text"));
  }

  @Test
  void delFilmRemovesOnlyItsFilmText() throws SQLException
  {
    run("INSERT INTO film (title) VALUES ('A'), ('B')", "DELETE FROM film WHERE film_id = 1");
    assertEquals("2|B|null", rows("SELECT * FROM film_text"));
  }

  @Test
  void inventoryInStockUntilRentedAndAfterAllReturned() throws SQLException
  {
    run("INSERT INTO inventory (film_id) VALUES (1)");
    assertEquals("TRUE", rows("SELECT inventory_in_stock(1)"));
    // The first rental is already returned, but the second stays open with no return_date.
    run("INSERT INTO rental (rental_date, inventory_id, customer_id, return_date) VALUES (TIMESTAMP '2005-06-01 10:00:00', 1, 7, TIMESTAMP '2005-06-03 10:00:00')",
        "INSERT INTO rental (rental_date, inventory_id, customer_id) VALUES (TIMESTAMP '2005-06-05 10:00:00', 1, 8)");
    assertEquals("FALSE", rows("SELECT inventory_in_stock(1)"));
    // Here rental_id 2 is the still-open rental from the second insert.
    run("UPDATE rental SET return_date = TIMESTAMP '2005-06-07 10:00:00' WHERE rental_id = 2");
    assertEquals("TRUE", rows("SELECT inventory_in_stock(1)"));
  }

  @Test
  void inventoryHeldByCustomerWhileOut() throws SQLException
  {
    run("INSERT INTO inventory (film_id) VALUES (1)");
    assertEquals("null", rows("SELECT inventory_held_by_customer(1)"));
    run("INSERT INTO rental (rental_date, inventory_id, customer_id) VALUES (TIMESTAMP '2005-06-01 10:00:00', 1, 7)");
    assertEquals("7", rows("SELECT inventory_held_by_customer(1)"));
    run("UPDATE rental SET return_date = TIMESTAMP '2005-06-03 10:00:00'");
    assertEquals("null", rows("SELECT inventory_held_by_customer(1)"));
  }

  @Test
  void customerBalanceAddsFeesAndEveryLateDayLessPayments() throws SQLException
  {
    // Rental 1 lasts 9 days and rental 2 lasts 7, against a rental_duration of 3. The January
    // rental and the 5.00 payment fall after the cutoff date.
    run("INSERT INTO film (title, rental_duration, rental_rate) VALUES ('A', 3, 0.99)",
        "INSERT INTO inventory (film_id) VALUES (1), (1), (1)",
        "INSERT INTO rental (rental_date, inventory_id, customer_id, return_date) VALUES"
          + " (TIMESTAMP '2005-12-01 10:00:00', 1, 7, TIMESTAMP '2005-12-10 10:00:00'),"
          + " (TIMESTAMP '2005-12-05 10:00:00', 2, 7, TIMESTAMP '2005-12-12 10:00:00'),"
          + " (TIMESTAMP '2006-01-02 10:00:00', 3, 7, TIMESTAMP '2006-01-20 10:00:00')",
        "INSERT INTO payment (customer_id, amount, payment_date) VALUES"
          + " (7, 1.00, TIMESTAMP '2005-12-20 10:00:00'), (7, 5.00, TIMESTAMP '2006-01-05 10:00:00')");
    // 0.99 + 0.99 fees, 6 + 4 late days, less the 1.00 paid before the date
    assertEquals("10.98", rows("SELECT get_customer_balance(7, TIMESTAMP '2005-12-31 00:00:00')"));
    // Customer 8 has no rentals or payments, so the expected balance is 0 rather than null.
    assertEquals("0", rows("SELECT get_customer_balance(8, TIMESTAMP '2005-12-31 00:00:00')"));
  }
}
