/*
 * Wraps JDBC result set metadata to add geometry-column lookups. It finds the first column whose
 * type name is "geometry" and caches that 1-based index. It resolves a column's geometry type by
 * passing the column's catalog, schema, table and column names to SFSUtilities over the
 * statement's connection. unwrap returns this object itself when the requested interface matches,
 * before deferring to the wrapper.
 */
package org.dralavex.utilities.wrapper;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSetMetaData;
import org.h2gis.utilities.TableLocation;
import org.h2gis.utilities.wrapper.ResultSetMetaDataWrapper;
import org.h2gis.utilities.wrapper.StatementWrapper;

/**
 * Implements {@link SpatialResultSetMetaData}.
 */
public class SpatialResultSetMetaDataImpl extends ResultSetMetaDataWrapper
        implements SpatialResultSetMetaData {
    /**
     * The value -1 means "not found yet". Only a found index is stored, so a result set with no
     * geometry column is rescanned on every call.
     */
    private int firstGeometryFieldIndex = -1;

    public SpatialResultSetMetaDataImpl(ResultSetMetaData rsmd,
            StatementWrapper statement) {
        super(rsmd, statement);
    }

    /**
     * Cached search of the first geometry column
     *
     * @return The first geometry field index otherwise -1
     */
    @Override
    public int getFirstGeometryFieldIndex() throws SQLException {
        if (firstGeometryFieldIndex == -1) {
            for (int i = 1; i <= getColumnCount(); i++) {
                // The match is case-insensitive, so a type name of "GEOMETRY" also counts; columns
                // are scanned from 1 up to getColumnCount().
                if (getColumnTypeName(i).equalsIgnoreCase("geometry")) {
                    firstGeometryFieldIndex = i;
                    break;
                }
            }
        }
        return firstGeometryFieldIndex;
    }

    @Override
    public int getGeometryType() throws SQLException {
        // When no geometry column exists, -1 is passed on unchanged as the field index.
        return getGeometryType(getFirstGeometryFieldIndex());
    }

    /**
     * @inheritDoc
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returning this object lets callers unwrap to SpatialResultSetMetaData without reaching
        // the wrapped metadata.
        if (iface.isInstance(this)) {
            try {
                return iface.cast(this);
            } catch (ClassCastException cce) {
                throw new SQLException(cce);
            }
        }
        return super.unwrap(iface);
    }

    @Override
    public int getGeometryType(int field) throws SQLException {
        return SFSUtilities.getGeometryType(statement.getConnection(),
                new TableLocation(getCatalogName(field), getSchemaName(field),
                        getTableName(field)), getColumnName(field));
    }
}
