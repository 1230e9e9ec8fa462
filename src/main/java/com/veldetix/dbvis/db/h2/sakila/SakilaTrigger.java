/*
 * Keeps sakila.film_text in step with film rows through H2 triggers: an insert copies film_id,
 * title and description into it, an update rewrites the text row when any of those three columns
 * differ, and a delete removes it. Each nested class is registered as its own trigger. All three
 * log both rows at FINE level and read columns through the shared helpers, which expect the
 * columns film_id, title and description.
 */
package com.veldetix.dbvis.db.h2.sakila;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.tools.TriggerAdapter;

public abstract class SakilaTrigger extends TriggerAdapter
{
  private static final Logger LOG = Logger.getLogger(SakilaTrigger.class.getName());

  @Override
  public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
  {
    super.init(conn, schemaName, triggerName, tableName, before, type);
  }

  /**
   * The message is built only when FINE is enabled, so row metadata is not read otherwise.
   */
  protected void log(ResultSet oldRow, ResultSet newRow)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      StringJoiner sj = new StringJoiner("\n");
      sj.add(this.getClass().getSimpleName());
      sj.add("\tOLD ROW: " + toString(oldRow));
      sj.add("\tNEW ROW: " + toString(newRow));
      LOG.fine(sj.toString());
    }
  }

  /**
   * Renders a row as pipe-separated fields: the ResultSet's own string, a column count, then
   * label=[value] for each column. A null row yields just "null", which covers the row a trigger
   * event lacks. A metadata failure is appended instead of thrown, so logging cannot abort the
   * trigger.
   */
  private String toString(ResultSet rs)
  {
    StringJoiner sj = new StringJoiner("|");
    sj.add(String.valueOf(rs));
    if (rs != null)
    {
      try
      {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        sj.add(columns + " columns");

        for (int i = 1; i <= columns; i++)
          sj.add(String.format("%s=[%s]", meta.getColumnLabel(i), rs.getObject(i)));
      }
      catch (SQLException e)
      {
        sj.add("No metadata: " + e);
      }
    }
    return sj.toString();
  }

  private static String getTitle(ResultSet rs) throws SQLException
  {
    return rs.getString("title");
  }

  private static int getFilmId(ResultSet rs) throws SQLException
  {
    return rs.getInt("film_id");
  }

  private static Reader getDescription(ResultSet rs) throws SQLException
  {
    return rs.getCharacterStream("description");
  }

  public static class del_film extends SakilaTrigger
  {
    @Override
    public void fire(Connection connection, ResultSet ovalues, ResultSet nvalues) throws SQLException
    {
      log(ovalues, nvalues);

      try (PreparedStatement ps = connection.prepareStatement("DELETE FROM sakila.film_text WHERE film_id = ?"))
      {
        // A delete supplies only the old row, so the key comes from ovalues.
        ps.setInt(1, getFilmId(ovalues));
        ps.executeUpdate();
      }
    }
  }

  public static class upd_film extends SakilaTrigger
  {
    @Override
    public void fire(Connection connection, ResultSet ovalues, ResultSet nvalues) throws SQLException
    {
      log(ovalues, nvalues);

      boolean noChange = getFilmId(ovalues) == getFilmId(nvalues)
                      && getTitle(ovalues).equals(getTitle(nvalues))
                      && Objects.equals(getDescription(ovalues), getDescription(nvalues));
      if (!noChange)
      {
        // The WHERE clause matches the old film_id (parameter 4) while parameter 3 writes the new
        // one, so a changed key moves the text row along with the film.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE sakila.film_text SET title = ?, description = ?, film_id = ? WHERE film_id = ?"))
        {
          ps.setString(1, getTitle(nvalues));
          ps.setClob(2, getDescription(nvalues));
          ps.setInt(3, getFilmId(nvalues));
          ps.setInt(4, getFilmId(ovalues));
          ps.executeUpdate();
        }
      }
    }
  }

  public static class ins_film extends SakilaTrigger
  {
    @Override
    public void fire(Connection connection, ResultSet ovalues, ResultSet nvalues) throws SQLException
    {
      log(ovalues, nvalues);

      try (PreparedStatement ps = connection.prepareStatement("INSERT INTO sakila.film_text (film_id, title, description) VALUES (?, ?, ?)"))
      {
        // An insert supplies only the new row, so every value comes from nvalues.
        ps.setInt(1, getFilmId(nvalues));
        ps.setString(2, getTitle(nvalues));
        ps.setClob(3, getDescription(nvalues));
        ps.executeUpdate();
      }
    }
  }
}
