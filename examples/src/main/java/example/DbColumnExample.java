package example;

import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.adapter.DTTransformer;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeMetaInfo;
import com.zoho.ear.agent.util.EARHandler;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.dbencryptagent.DBEncryptAgent;
import com.zoho.ear.dbencryptagent.KeyTokenGenerator;
import com.zoho.ear.dbencryptagent.me.udt.CTextDTTransformer;
import com.zoho.ear.dbencryptagent.me.udt.CTextDataType;
import com.zoho.ear.dbencryptagent.me.udt.CTextMssqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.me.udt.CTextMysqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.me.udt.CTextPostgresUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.udt.CipherTextDTTransformer;
import com.zoho.ear.dbencryptagent.udt.CipherTextDataType;
import com.zoho.ear.dbencryptagent.udt.CipherTextMysqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.udt.CipherTextPostgresUDTSQLGenerator;

/**
 * DB-column encryption with the persistence framework's part done by hand, as the host would: it names its service
 * and its org-id handler (this class), hands a column value to the data type's transformer on write and on read,
 * has the data type validate a value and asks each database's generator for the column's SQL type. With no
 * arguments the on-premise transformer runs on the standalone KMS agent against the local PostgreSQL (configured
 * as in StandaloneExample); with "cloud <refresh token>" the cloud transformer runs against the key server that
 * the configuration names.
 */
public class DbColumnExample implements EARHandler {

    /** The org of the current request, as the host knows it. */
    @Override
    public Object getValue(AgentConstants.EARHandleraction action, Object value) {
        return action == AgentConstants.EARHandleraction.ORGIDFORDBENCRYPTION ? Long.valueOf(1001) : null;
    }

    public static void main(String[] args) throws Exception {
        boolean cloud = args.length > 1 && "cloud".equals(args[0]);
        DBEncryptAgent.setCommonServiceName("exampleservice");
        EARAgentConfiguration.setEarHandlerImpl(DbColumnExample.class.getName());
        DTTransformer transformer;
        if (cloud) {
            DBEncryptAgent.setEARRefreshToken(args[1]);
            transformer = new CipherTextDTTransformer();
        } else {
            ExampleHosts.standalone();
            transformer = new CTextDTTransformer();
        }
        System.out.println(transformer.getClass().getSimpleName() + ", key tokens: service " + KeyTokenGenerator.getServiceFLEKeyToken()
                + ", column Orders.Card " + KeyTokenGenerator.getColumnFLEKeyToken("Orders", "Card"));

        // On write the framework stores what transform gives; on read it hands back what unTransform gives.
        String card = (String) transformer.transform("Orders", "Card", "4111 1111 1111 1111", "CTEXT_CEK");
        System.out.println("CTEXT_CEK stored " + card + " -> read " + transformer.unTransform("Orders", "Card", card, "CTEXT_CEK"));
        String email = (String) transformer.transform("Users", "Email", "alice@example.com", "SEARCHABLE_CTEXT");
        System.out.println("SEARCHABLE_CTEXT stored " + email + " (the same again: "
                + email.equals(transformer.transform("Users", "Email", "alice@example.com", "SEARCHABLE_CTEXT"))
                + ") -> read " + transformer.unTransform("Users", "Email", email, "SEARCHABLE_CTEXT"));

        // Before a write the framework has the column's data type validate the value.
        ColumnDefinition column = new ColumnDefinition();
        ColumnDefinition.addUserDataType("CTEXT_CEK");
        column.setDataType("CTEXT_CEK");
        column.setMaxLength(19);
        DataTypeMetaInfo type = cloud ? new CipherTextDataType() : new CTextDataType();
        type.validate("4111 1111 1111 1111", column);
        try {
            type.validate("4111 1111 1111 1111 000", column);
        } catch (IllegalArgumentException e) {
            System.out.println("a value longer than 19 is refused: " + e.getMessage());
        }

        // When it creates the table the framework asks the database's generator for the column's SQL type.
        DTSQLGenerator[] generators = cloud ? new DTSQLGenerator[] {new CipherTextMysqlUDTSQLGenerator(), new CipherTextPostgresUDTSQLGenerator()}
                : new DTSQLGenerator[] {new CTextMysqlUDTSQLGenerator(), new CTextPostgresUDTSQLGenerator(), new CTextMssqlUDTSQLGenerator()};
        for (DTSQLGenerator generator : generators) {
            System.out.println(generator.getClass().getSimpleName() + ": " + generator.getDBDataType(column));
        }

        // A plain value where a ciphertext belongs is refused on read.
        try {
            transformer.unTransform("Orders", "Card", "4111 1111 1111 1111", "CTEXT_CEK");
        } catch (IllegalArgumentException e) {
            System.out.println("a plain value is no ciphertext: " + e.getMessage());
        }
    }
}
