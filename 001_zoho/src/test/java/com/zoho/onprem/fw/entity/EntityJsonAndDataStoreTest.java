/*
 * Covers two paths of the entity layer. The first test sends a nested node entity (node,
 * connection details, credential) through the converter factory to nested JSON objects and back,
 * with no database. The second starts persistence through EntityTestSupport and then finds,
 * updates and deletes a data-source entity through the static DataStore. The data source's name
 * comes from a fresh token, so repeated runs on the shared tables don't match each other's rows.
 */
package com.zoho.onprem.fw.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeJsonKeys;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DBAdapterEntity;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An entity to JSON and back, and the static DataStore as the admin data-source service uses it. */
class EntityJsonAndDataStoreTest {

  @Test
  void entityToJsonAndBack() throws Exception {
    PCNode node = PCNode.builder().id(7L).nodeName("db-1").serverTypeId(3L).isEnabled(true).version("1.2")
        .nodeConnDetails(NodeConnectionDetails.builder().id(7L).port(5432).secureConnection(true)
            .nodeCredential(NodeCredential.builder().id(7L).username("admin").password("secret").build()).build())
        .build();
    JSONObject json = new JSONObject();
    // convert fills the JSONObject it is given rather than returning one; the child entities end
    // up as nested objects under the connection-details and credential keys, as the reads below
    // show.
    ConverterFactory.INSTANCE().getEntityToJsonConverter().convert(node, json);
    assertEquals("db-1", json.getString(NodeJsonKeys.NODE_NAME));
    JSONObject details = json.getJSONObject(NodeJsonKeys.CONNECTION_DETAILS);
    assertEquals(5432, details.getInt(NodeJsonKeys.PORT));
    assertEquals("admin", details.getJSONObject(NodeJsonKeys.CREDENTIAL).getString(NodeJsonKeys.USERNAME));

    PCNode back = PCNode.builder().build();
    // The JSON is reparsed from its text, so the reverse converter sees only plain JSON values; it
    // fills the empty builder-made node in place.
    ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(back, new JSONObject(json.toString()));
    assertEquals(7L, back.getId());
    assertEquals("db-1", back.getNodeName());
    assertEquals("1.2", back.getVersion());
    assertEquals(5432, back.getNodeConnDetails().getPort());
    assertEquals("secret", back.getNodeConnDetails().getNodeCredential().getPassword());

    // The object holds only the node-name key, set to JSONObject.NULL, which the assertion below
    // shows becomes a null field.
    ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(back, new JSONObject().put(NodeJsonKeys.NODE_NAME, JSONObject.NULL));
    assertNull(back.getNodeName(), "a JSON null clears the field");
  }

  @Test
  void dataStoreFindsAndTheEntityUpdatesItself() throws Exception {
    EntityTestSupport.start();
    String name = EntityTestSupport.token();
    DataStore.save(DatasourceEntity.builder().dsName(name).adapterClass("org.example.Adapter")
        .adapterEntity(DBAdapterEntity.builder().url("jdbc:postgresql://db-old:5432/admin").username("app").build()).build());

    // as the admin data-source service checks its data source's url at start-up
    Criteria adminDs = new Criteria(Column.getColumn("DataSource", "DSNAME"), name, QueryConstants.EQUAL);
    // orElseThrow fails the test if save stored nothing under this name.
    DatasourceEntity entity = DataStore.findByCriteria(DatasourceEntity.class, adminDs).orElseThrow();
    entity.getAdapterEntity().setUrl("jdbc:postgresql://db-new:5432/admin");
    // update is called on the entity itself; the fresh read below shows the changed url of the
    // child adapter row was written too.
    entity.update();
    assertEquals("jdbc:postgresql://db-new:5432/admin",
        DataStore.findOrThrowByCriteria(DatasourceEntity.class, adminDs).getAdapterEntity().getUrl());

    entity.delete();
    // The generated id from the loaded entity is used to show that delete left no row.
    assertFalse(DataStore.findById(DatasourceEntity.class, entity.getId()).isPresent());
  }
}
