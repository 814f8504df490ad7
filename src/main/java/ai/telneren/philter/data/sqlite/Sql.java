package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.data.services.Listings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/** Small helpers so the stores read as straightforward SQL rather than JDBC ceremony. */
final class Sql {

    private Sql() {
    }

    /** Turns the current row of a result set into an object. */
    @FunctionalInterface
    interface Mapper<T> {
        T map(Row row) throws SQLException;
    }

    /** The columns of one result row, with the types the stores actually store. */
    static final class Row {

        /**
         * Wraps the live result set, so each value reflects whichever row the cursor is on now.
         */
        private final ResultSet resultSet;

        Row(final ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        String string(final String column) throws SQLException {
            return resultSet.getString(column);
        }

        long longValue(final String column) throws SQLException {
            return resultSet.getLong(column);
        }

        int intValue(final String column) throws SQLException {
            return resultSet.getInt(column);
        }

        /** A nullable integer - getInt returns zero for both NULL and 0. */
        Integer integer(final String column) throws SQLException {
            final int value = resultSet.getInt(column);
            // Checks wasNull after reading, because getInt alone returns 0 for NULL and a stored
            // zero cannot be told from a missing value.
            return resultSet.wasNull() ? null : value;
        }

        double doubleValue(final String column) throws SQLException {
            return resultSet.getDouble(column);
        }

        boolean bool(final String column) throws SQLException {
            // Booleans are stored as integers, and any non-zero value reads as true.
            return resultSet.getInt(column) != 0;
        }

        /** A nullable date stored as epoch milliseconds. */
        Date date(final String column) throws SQLException {
            final long millis = resultSet.getLong(column);
            // NULL maps to a null Date rather than the epoch, 1970.
            return resultSet.wasNull() ? null : new Date(millis);
        }

        byte[] bytes(final String column) throws SQLException {
            return resultSet.getBytes(column);
        }

    }

    private static PreparedStatement prepare(final Connection connection, final String sql, final Object... params)
            throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < params.length; index++) {
            final Object value = params[index];
            final int position = index + 1;

            // Dates are stored as epoch milliseconds, so ordering and equality need
            // no date parsing in SQL.
            if (value == null) {
                // Binds a typed NULL so that a null parameter becomes SQL NULL for any column.
                statement.setNull(position, java.sql.Types.NULL);
            } else if (value instanceof Boolean flag) {
                // Stored as 1 or 0, which matches how Row.bool reads booleans back.
                statement.setInt(position, flag ? 1 : 0);
            } else if (value instanceof Date date) {
                statement.setLong(position, date.getTime());
            } else if (value instanceof Integer number) {
                statement.setInt(position, number);
            } else if (value instanceof Long number) {
                statement.setLong(position, number);
            } else if (value instanceof Double number) {
                statement.setDouble(position, number);
            } else if (value instanceof byte[] bytes) {
                statement.setBytes(position, bytes);
            } else {
                // Any other type is bound as its toString text.
                statement.setString(position, value.toString());
            }
        }
        return statement;
    }

    /** Runs a write and reports how many rows it changed. */
    static int update(final Connection connection, final String sql, final Object... params) throws SQLException {
        try (final PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    /** Runs a query and maps each row. */
    static <T> List<T> query(final Connection connection, final String sql, final Mapper<T> mapper, final Object... params)
            throws SQLException {
        try (final PreparedStatement statement = prepare(connection, sql, params);
             final ResultSet resultSet = statement.executeQuery()) {
            final List<T> rows = new ArrayList<>();
            // One Row is reused for every result, so a mapper must copy values out and must not
            // keep the Row.
            final Row row = new Row(resultSet);
            while (resultSet.next()) {
                rows.add(mapper.map(row));
            }
            return rows;
        }
    }

    /** The first row of a query, or {@code null}. */
    static <T> T first(final Connection connection, final String sql, final Mapper<T> mapper, final Object... params)
            throws SQLException {
        final List<T> rows = query(connection, sql, mapper, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A single count. */
    static long count(final Connection connection, final String sql, final Object... params) throws SQLException {
        // Relies on the query naming its count column "n"; an empty result counts as 0.
        final Long result = first(connection, sql, row -> row.longValue("n"), params);
        return result == null ? 0 : result;
    }

    /** A column name we will put into SQL text, so it must be one of our own. */
    private static final Pattern COLUMN = Pattern.compile("[a-z_]+");

    /**
     * The ORDER BY clause for a sort, which cannot be a bind parameter.
     *
     * <p>The tiebreak is the insertion sequence, so two items with equal sort
     * values keep a stable order from page to page.
     *
     * @throws IllegalArgumentException when the field is not one we allow, so a
     *                                  value from a URL can never become SQL text
     */
    static String orderBy(final Listings.Sort sort) {
        // Sorting by id means sorting by the insertion sequence.
        final String field = "_id".equals(sort.field()) ? "seq" : sort.field();
        // Only lowercase letters and underscores may reach the SQL text. This also refuses names
        // with digits or capital letters, such as "_ID".
        if (!COLUMN.matcher(field).matches()) {
            throw new IllegalArgumentException("Not a sortable field: " + sort.field());
        }
        final String direction = sort.descending() ? " DESC" : " ASC";
        // The seq tiebreak uses the same direction. For example, sorting by name descending gives
        // " ORDER BY name DESC, seq DESC".
        return " ORDER BY " + field + direction + ", seq" + direction;
    }

    /**
     * A case-insensitive "contains" test.
     *
     * <p>{@code instr} is used rather than {@code LIKE}: a search term is user
     * input and must not be able to add wildcards to a pattern.
     */
    static String contains(final String column, final String q, final List<Object> parameters) {
        // A blank search adds neither a condition nor a parameter, so where() leaves it out and
        // the parameter positions stay aligned.
        if (q == null || q.isBlank()) {
            return null;
        }
        parameters.add(q.trim());
        // The term is a bind parameter and only the column name is put into the SQL text, so the
        // caller must pass one of its own column names.
        return "instr(lower(" + column + "), lower(?)) > 0";
    }

    /** A WHERE clause from the conditions that applied, or none. */
    static String where(final String... conditions) {
        final List<String> present = new ArrayList<>();
        for (final String condition : conditions) {
            if (condition != null) {
                // Wraps each condition in parentheses, so an OR inside one cannot spread across
                // the AND that joins them.
                present.add("(" + condition + ")");
            }
        }
        return present.isEmpty() ? "" : " WHERE " + String.join(" AND ", present);
    }

    /**
     * One page of a filtered, sorted result set, with the total count alongside.
     */
    static <T> Listings.Page<T> page(final Connection connection, final String table, final String where,
                                     final List<Object> parameters, final Listings.Sort sort,
                                     final int offset, final int limit, final Mapper<T> mapper) throws SQLException {
        // Copies the parameters so that LIMIT and OFFSET are not added to the list the count query
        // reuses.
        final List<Object> pageParameters = new ArrayList<>(parameters);
        // The order of these additions matches the order of the placeholders, limit and then
        // offset.
        pageParameters.add(limit);
        pageParameters.add(offset);
        final List<T> items = query(connection, "SELECT * FROM " + table + where + orderBy(sort)
                + " LIMIT ? OFFSET ?", mapper, pageParameters.toArray());
        // The total uses the same filter without paging, so it counts all matching rows, not just
        // those on this page.
        return new Listings.Page<>(items, count(connection, "SELECT COUNT(*) AS n FROM " + table + where, parameters.toArray()));
    }

}
