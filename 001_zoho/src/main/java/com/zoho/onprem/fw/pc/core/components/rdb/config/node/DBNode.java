/*
 * Models a database server node on top of PCDefaultNode. It adds a single DBNodeDetails and a list
 * of DbUrlParam, each joined on this node's ID equal to their NODE_ID and serialised under the
 * dbDetails and dbUrlParams JSON keys. Its health check sends SELECT 1 through DBUtil, and metric
 * collection goes to the service picked by DBMetricsServiceFactory. Instances come from a
 * self-typed builder: builder() returns DBNodeBuilderImpl, whose build() calls the protected
 * constructor, and that constructor copies the builder's accumulated URL params into a list the
 * node can't modify. getDBType needs dbNodeDetails to be set first.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetricsServiceFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class DBNode extends PCDefaultNode {

    private static final Logger LOGGER = Logger.getLogger(DBNode.class.getName());

    @JsonKey(key = "dbDetails")
    @Join(
            joinType = JoinType.ONE_TO_ONE,
            cascades = Cascade.ALL,
            joinTables = @JoinTable(
                    joinColumns = @JoinColumn(
                            localColumn = "ID",
                            refColumn = "NODE_ID"
                    ),
                    entityClass = DBNodeDetails.class
            )
    )
    private DBNodeDetails dbNodeDetails;

    /**
     * nullable = true lets a node have no URL param rows, which appears here as an empty list.
     */
    @JsonKey(key = "dbUrlParams")
    @Join(
            joinType = JoinType.ONE_TO_MANY,
            cascades = Cascade.ALL,
            nullable = true,
            joinTables = @JoinTable(
                    joinColumns = @JoinColumn(
                            localColumn = "ID",
                            refColumn = "NODE_ID"
                    ),
                    entityClass = DbUrlParam.class
            )
    )
    private List<DbUrlParam> urlParams;

    /**
     * Returns true only when the query yields a row whose first column equals 1. Any exception,
     * whether from the connection or the query, is logged at INFO and turned into false, so
     * callers never see it.
     */
    @Override
    public boolean ping()
    {   try {
        return DBUtil.executeQueryAndGet(this, "SELECT 1", result -> {
            ResultSet rs = (ResultSet) result;
            return (rs.next() && (rs.getInt(1) == 1));
        });
    } catch (Exception e) {
        LOGGER.log(Level.INFO, "Exception occurred during ping", e);
        return false;
    }
    }

    @Nonnull
    @Override
    public Optional<JSONObject> fetchMetrics() {
        // Hands this node to the metrics service chosen by the factory, and that service decides
        // whether the result is empty.
        return DBMetricsServiceFactory.INSTANCE().getDbMetricsService().fetchMetrics((DBNode) this);
    }

    /**
     * Turns the stored integer code into an enum, for example 1 gives POSTGRES and 2 or any other
     * code gives MYSQL. Throws NullPointerException if dbNodeDetails is null or if its type code
     * is null, because the code is unboxed to int.
     */
    public final DatabaseType getDBType() {
        return DatabaseType.getDBType(dbNodeDetails.getDbType());
    }

    @Nonnull
    @Override
    protected ServerType getType() {return ServerType.DATABASE;}

    protected DBNode(DBNodeBuilder<?, ?> b) {
        super(b);
        this.dbNodeDetails = b.dbNodeDetails;
        // A null or empty builder list becomes an empty list, one element becomes a singleton
        // list, and more become an unmodifiable copy, so later changes to the builder do not reach
        // the node.
        switch (b.urlParams == null ? 0 : b.urlParams.size()) {
            case 0:
                this.urlParams = Collections.emptyList();
                break;
            case 1:
                this.urlParams = Collections.singletonList(b.urlParams.get(0));
                break;
            default:
                this.urlParams = Collections.unmodifiableList(new ArrayList<>(b.urlParams));
        }
    }

    public static DBNodeBuilder<?, ?> builder() {
        return new DBNodeBuilderImpl();
    }

    public DBNodeDetails getDbNodeDetails() {
        return this.dbNodeDetails;
    }

    public List<DbUrlParam> getUrlParams() {
        return this.urlParams;
    }

    public void setDbNodeDetails(DBNodeDetails dbNodeDetails) {
        this.dbNodeDetails = dbNodeDetails;
    }

    /**
     * Stores the caller's list as given, without the copy the constructor makes.
     */
    public void setUrlParams(List<DbUrlParam> urlParams) {
        this.urlParams = urlParams;
    }

    /**
     * The self-typed generics let chained calls on a subclass builder keep returning that subclass
     * type.
     */
    public abstract static class DBNodeBuilder<C extends DBNode, B extends DBNodeBuilder<C, B>> extends PCDefaultNodeBuilder<C, B> {
        private DBNodeDetails dbNodeDetails;
        /**
         * Stays null until a param is added, and the constructor treats null the same as empty.
         */
        private ArrayList<DbUrlParam> urlParams;

        protected abstract B self();

        public abstract C build();

        public B dbNodeDetails(DBNodeDetails dbNodeDetails) {
            this.dbNodeDetails = dbNodeDetails;
            return self();
        }

        /**
         * Creates the list on first use, then appends, so duplicates and nulls are kept.
         */
        public B addUrlParam(DbUrlParam addUrlParam) {
            if (this.urlParams == null) {
                this.urlParams = new ArrayList<>();
            }
            this.urlParams.add(addUrlParam);
            return self();
        }

        /**
         * Appends to any params already added instead of replacing them, and rejects a null
         * collection with NullPointerException.
         */
        public B urlParams(Collection<? extends DbUrlParam> urlParams) {
            Objects.requireNonNull(urlParams, "urlParams cannot be null");
            if (this.urlParams == null) {
                this.urlParams = new ArrayList<>();
            }

            this.urlParams.addAll(urlParams);
            return self();
        }

        /**
         * Leaves an existing list empty but non-null, and does nothing when no list exists yet.
         */
        public B clearUrlParams() {
            if (this.urlParams != null) {
                this.urlParams.clear();
            }
            return self();
        }

        public String toString() {
            return "DBNode.DBNodeBuilder(super=" + super.toString() + ", dbNodeDetails=" + this.dbNodeDetails + ", urlParams=" + this.urlParams + ")";
        }
    }

    private static final class DBNodeBuilderImpl extends DBNodeBuilder<DBNode, DBNodeBuilderImpl> {
        protected DBNodeBuilderImpl self() {
            return this;
        }

        public DBNode build() {
            return new DBNode(this);
        }
    }
}
