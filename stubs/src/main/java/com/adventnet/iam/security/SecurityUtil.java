// Stand-in for the outside sign-in service's inter-service signature (com.adventnet.iam.security.SecurityUtil).
// The sign-in service is not rebuilt: this signs "<service name>:<epoch ms>" with HMAC-SHA256 under the
// secret of the setting "isc.secret", which the receiving stand-in server shares. No secret, no signature.
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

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
