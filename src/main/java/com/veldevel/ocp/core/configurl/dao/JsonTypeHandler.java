/*
 * Converts a column's JSON text to and from the mapped property: writes serialize the value, and
 * reads parse the text back into the class MyBatis handed to the constructor.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/** Keeps a list (of servers, of names) as JSON text in one column; MyBatis passes the property's type. */
public class JsonTypeHandler extends BaseTypeHandler<Object> {

    /**
     * One mapper with default settings, shared by every handler instance; Jackson's ObjectMapper
     * can be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Target class for reads; for a raw List property, Jackson fills it with maps for JSON objects
     * and strings for JSON strings.
     */
    private final Class<?> type;

    public JsonTypeHandler(Class<?> type) {
        this.type = type;
    }

    /**
     * BaseTypeHandler calls this only for non-null values and sets SQL NULL itself; a Jackson
     * error escapes unchecked through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) {
        ps.setString(i, MAPPER.writeValueAsString(parameter));
    }

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return parse(rs.getString(columnName));
    }

    @Override
    public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return parse(rs.getString(columnIndex));
    }

    @Override
    public Object getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return parse(cs.getString(columnIndex));
    }

    @SneakyThrows
    private Object parse(String json) {
        // SQL NULL stays null rather than becoming an empty list; malformed JSON throws.
        return json == null ? null : MAPPER.readValue(json, type);
    }
}
