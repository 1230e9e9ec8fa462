package com.veldetix.dbvis.db.h2.sakila;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Logger;

public class SakilaFunction
{
  private static final Logger LOG = Logger.getLogger(SakilaFunction.class.getName());

  /**
   * Balance as of current_date is rental fees plus one unit per overdue day, minus payments. For
   * example, fees 5.97, 3 overdue days and payments 4.99 give 3.98. Each sum falls back to 0
   * through IFNULL, so a customer with no rows gives zero.
   */
  public static BigDecimal get_customer_balance(Connection conn, int p_customer_id, Timestamp current_date) throws SQLException
  {
    //OK, WE NEED TO CALCULATE THE CURRENT BALANCE GIVEN A CUSTOMER_ID AND A DATE
    //THAT WE WANT THE BALANCE TO BE EFFECTIVE FOR. THE BALANCE IS:
    //   1) RENTAL FEES FOR ALL PREVIOUS RENTALS
    //   2) ONE DOLLAR FOR EVERY DAY THE PREVIOUS RENTALS ARE OVERDUE
    //   3) SUBTRACT ALL PAYMENTS MADE BEFORE THE DATE SPECIFIED
    BigDecimal result = BigDecimal.ZERO;
    PreparedStatement stmt = conn.prepareStatement("SELECT IFNULL(SUM(film.rental_rate),0) FROM film, inventory, rental  WHERE film.film_id = inventory.film_id AND inventory.inventory_id = rental.inventory_id AND rental.rental_date <= ? AND rental.customer_id = ?");
    stmt.setTimestamp(1, current_date);
    stmt.setInt(2, p_customer_id);
    result = result.add(getDecimal(stmt.executeQuery()));

    // Overdue days are the days from rental to return beyond the film's rental_duration. An
    // unreturned rental has a null DATEDIFF, so its CASE falls to ELSE 0 and adds nothing.
    stmt = conn.prepareStatement("SELECT IFNULL(     SUM(CASE WHEN DATEDIFF(DAYOFYEAR, RENTAL.RENTAL_DATE, RENTAL.RETURN_DATE) > FILM.RENTAL_DURATION         THEN DATEDIFF(DAYOFYEAR, RENTAL.RENTAL_DATE, RENTAL.RETURN_DATE) - FILM.RENTAL_DURATION         ELSE 0         END)    ,0)FROM  RENTAL, INVENTORY, FILM     WHERE     FILM.FILM_ID = INVENTORY.FILM_ID    AND INVENTORY.INVENTORY_ID = RENTAL.INVENTORY_ID    AND RENTAL.RENTAL_DATE <= ?    AND RENTAL.CUSTOMER_ID = ?;");
    stmt.setTimestamp(1, current_date);
    stmt.setInt(2, p_customer_id);
    result = result.add(getDecimal(stmt.executeQuery()));

    stmt = conn.prepareStatement("SELECT IFNULL(SUM(payment.amount),0) FROM payment WHERE payment.payment_date <= ? AND payment.customer_id = ?");
    stmt.setTimestamp(1, current_date);
    stmt.setInt(2, p_customer_id);
    result = result.subtract(getDecimal(stmt.executeQuery()));

    return result;
  }

  /**
   * Returns the customer of an unreturned rental of this item, or null if there is none. With
   * several open rentals, only the first row read is returned.
   */
  public static Integer inventory_held_by_customer(Connection conn, int p_inventory_id) throws SQLException
  {
    PreparedStatement stmt = conn.prepareStatement("SELECT customer_id FROM rental WHERE return_date IS NULL AND inventory_id = ?");
    stmt.setInt(1, p_inventory_id);
    // TODO : null versus return value
    ResultSet r = stmt.executeQuery();
    return r.next() ? r.getInt(1) : null;
  }

  public static boolean inventory_in_stock(Connection conn, int p_inventory_id) throws SQLException
  {
    //AN ITEM IS IN-STOCK IF THERE ARE EITHER NO ROWS IN THE rental TABLE
    //FOR THE ITEM OR ALL ROWS HAVE return_date POPULATED
    PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM rental WHERE inventory_id = ?");
    stmt.setInt(1, p_inventory_id);
    // An item that was never rented counts as in stock.
    if (isZero(stmt))
      return true;
    // TODO : missing condition?
    stmt = conn.prepareStatement("SELECT COUNT(rental_id) FROM rental WHERE inventory_id = ? AND return_date IS NULL");
    stmt.setInt(1, p_inventory_id);
    return isZero(stmt);
  }

  /**
   * compareTo is used instead of equals so a zero with another scale, such as 0.00, still counts
   * as zero.
   */
  private static boolean isZero(PreparedStatement stmt) throws SQLException
  {
    return getDecimal(stmt.executeQuery()).compareTo(BigDecimal.ZERO) == 0;
  }

  /**
   * Reads column 1 of the first row. A null or empty result set gives zero.
   */
  private static BigDecimal getDecimal(ResultSet r) throws SQLException
  {
    return r != null && r.next() ? r.getBigDecimal(1) : BigDecimal.ZERO;
  }
}
