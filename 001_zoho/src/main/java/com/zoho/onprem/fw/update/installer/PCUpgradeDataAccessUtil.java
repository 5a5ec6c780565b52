/*
 * Reads and updates node records for the upgrade flow. Every read uses one join of pcnode,
 * pcappservernodedetails, pcbundledgrpc and pcservertable. Each row becomes a six-slot String
 * array laid out by the PCUpgradeConstants indexes, with the access token decrypted on the way.
 * updateBuildVersion writes the version columns of pcnode and pcappservernodedetails together, and
 * updateNode offers a generic criteria-based update. A single shared instance is exposed through
 * getINSTANCE.
 */
package com.zoho.onprem.fw.update.installer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PCUpgradeDataAccessUtil implements PCUpgradeConstants {

    /**
     * Created eagerly when the class loads; PCUpgradeManager reaches every instance method through
     * it.
     */
    private static final PCUpgradeDataAccessUtil INSTANCE = new PCUpgradeDataAccessUtil();

    public String[] getNodeDetails(Long nodeId) throws SQLException, QueryConstructionException {
        String sql = "select pcnode.id,pcnode.node_name,pcnode.version," +
                "pcservertable.server_hostname,pcbundledgrpc.grpc_port," +
                "pcbundledgrpc.access_token from pcnode inner join pcappservernodedetails on pcnode.id=pcappservernodedetails.id " +
                "inner join pcbundledgrpc on pcnode.id = pcbundledgrpc.node_id " +
                "inner join pcservertable on pcappservernodedetails.server_id=pcservertable.id " +
                "where pcnode.id = " + nodeId;

        // Only the first matching row is returned. If the node lacks a row in any of the four
        // joined tables, the list is empty and get(0) throws IndexOutOfBoundsException.
        return getNodes(nodeId, null, sql).get(0);
    }

    public String[] getParentNode() throws SQLException, QueryConstructionException {
        // Needs at least one parent row, since an empty result throws from get(0); with several
        // rows, only the first in result order is used.
        return getNodes(PCAppNodeDetails.AppRole.PARENT).get(0);
    }

    public List<String[]> getAllChildNodes() throws SQLException, QueryConstructionException {
        return getNodes(PCAppNodeDetails.AppRole.CHILD);
    }

    /**
     * Writes the same version to both tables, pcnode first, each through its own statement and
     * connection.
     */
    public void updateBuildVersion(String version, Long nodeId) throws SQLException {
        String updateQuery = "update pcnode set version = ? where id = ?";
        executeVersionUpdate(updateQuery, version, nodeId);

        updateQuery = "update pcappservernodedetails set build_version = ? where id = ?";
        executeVersionUpdate(updateQuery, version, nodeId);
    }

    private static void executeVersionUpdate(String updateQuery, String version, Long nodeId) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(updateQuery)) {
            statement.setString(1, version);
            // Binding with an explicit BIGINT type keeps the id numeric, and a null id is bound as
            // SQL NULL.
            statement.setObject(2, nodeId, Types.BIGINT);
            statement.executeUpdate();
        }
    }
    public static void updateNode(String tableName, List<Criteria> criteriaList, Map<String, Object> updateColumns) {
        try {
            // When criteriaList is empty, reduce yields nothing and the query is built with no
            // criteria at all.
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            // The criteria are joined with AND, as setCriteria keeps only the last one it is given.
            // Any failure comes back as a RuntimeException.
            criteriaList.stream().reduce(Criteria::and).ifPresent(updateQuery::setCriteria);
            for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
                updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
            }

            DataAccess.update(updateQuery);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public List<String[]> getNodes(PCAppNodeDetails.AppRole appRole) throws SQLException, QueryConstructionException {
        // The role's type string is spliced into the WHERE clause, so appRole must not be null.
        return getNodes(null, appRole, "select pcnode.id,pcnode.node_name,pcnode.version," +
                "pcservertable.server_hostname,pcbundledgrpc.grpc_port," +
                "pcbundledgrpc.access_token from pcnode inner join pcappservernodedetails on pcnode.id=pcappservernodedetails.id " +
                "inner join pcbundledgrpc on pcnode.id = pcbundledgrpc.node_id " +
                "inner join pcservertable on pcappservernodedetails.server_id=pcservertable.id " +
                "where app_role = '" + appRole.getType() + "'");
    }

    public List<String[]> getNodes(Long nodeId, PCAppNodeDetails.AppRole appRole) throws SQLException, QueryConstructionException {
        List<String[]> nodeList = getNodes(appRole);
        // Matches by comparing the id as text: nodeId 42 keeps only rows whose ID column is "42".
        // A null nodeId becomes "null", which normally leaves the list empty.
        nodeList.removeIf(node -> !String.valueOf(nodeId).equals(node[PC_ID_IDX]));
        return nodeList;
    }

    public List<String[]> getNodes(Long nodeId, PCAppNodeDetails.AppRole appRole, String sql) throws SQLException, QueryConstructionException {
        List<String[]> nodeList = new ArrayList<>();

        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet dataSet = RelationalAPI.getInstance().executeQuery(sql, connection)) {
            while (dataSet.next()) {
                String[] childNodeDetail = new String[6];
                childNodeDetail[PC_ID_IDX] = dataSet.getAsString("ID");
                childNodeDetail[PC_NODE_NAME_IDX] = dataSet.getAsString("NODE_NAME");
                // A missing version is reported as "6000", so callers comparing versions never see
                // null in this slot.
                childNodeDetail[PC_VERSION_IDX] = dataSet.getValue("VERSION") != null ?  dataSet.getAsString("VERSION") : "6000";
                childNodeDetail[PC_HOSTNAME_IDX] = dataSet.getAsString("SERVER_HOSTNAME");
                childNodeDetail[PC_GRPC_PORT_IDX] = dataSet.getAsString("GRPC_PORT");
                // The stored token is decrypted here, so the token slot holds the plain value that
                // PCUpgradeManager hands to the gRPC interceptor.
                childNodeDetail[PC_GRPC_TOKEN_IDX] = PCEnDecryptUtil.getDefaultInstance().decrypt(dataSet.getAsString("ACCESS_TOKEN"));

                nodeList.add(childNodeDetail);

            }
        }

        return nodeList;
    }

    public static PCUpgradeDataAccessUtil getINSTANCE() {
        return INSTANCE;
    }
}
