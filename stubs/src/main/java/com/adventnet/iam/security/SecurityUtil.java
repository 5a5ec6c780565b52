// Stand-in for the outside sign-in service's inter-service signature and hardened XML reader
// (com.adventnet.iam.security.SecurityUtil).
// The sign-in service is not rebuilt: this signs "<service name>:<epoch ms>" with HMAC-SHA256 under the
// secret of the setting "isc.secret", which the receiving stand-in server shares. No secret, no signature.
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    /** A DOM builder that reads no DOCTYPE and no external entity. */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign() throws Exception {
        String secret = Configuration.getString("isc.secret");
        if (secret == null) {
            throw new IllegalStateException("No isc.secret setting to sign with");
        }
        String claim = SecurityFilterProperties.getServiceName() + ":" + System.currentTimeMillis();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(claim.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(mac.doFinal(claim.getBytes(StandardCharsets.UTF_8)));
    }
}
