package cmgserver;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CMG server, which can't be had here; it listens on 127.0.0.1 only.
 * It serves its RSA public key (DER) at /cmg_cert.der, decrypts each POSTed request (form fields
 * "key": the AES key, RSA-encrypted, and "data": the AES-encrypted "name=value;..." text with four
 * random characters appended), knows a device by its msisdn, else its imsi, and signs every JSON
 * answer with SHA1withRSA into the "json-signature" header. Messages to fetch are published to
 * it by its caller. rotateKeys() starts a new key pair; the older ones still decrypt.
 */
public class CmgServer {
    public static final String CERTIFICATE_PATH = "cmg_cert.der";

    /** device -> the fields of its registration */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    /** device -> parameter key -> value */
    public final Map<String, Map<String, String>> parameters = new ConcurrentHashMap<>();
    /** reported error descriptions */
    public final List<String> errors = new CopyOnWriteArrayList<>();

    private final Map<String, String> mMessages = new ConcurrentHashMap<>();
    private final List<KeyPair> mKeys = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public CmgServer(int port) throws Exception {
        rotateKeys();
        mServer = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port).registerHandler("*", this::handle).create();
        mServer.start();
    }

    /** The serverUrl for CMG.getInst; the certificate is at url() + CERTIFICATE_PATH. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getLocalPort() + "/";
    }

    public void publish(String messageId, String json) {
        mMessages.put(messageId, json);
    }

    public void rotateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys.add(0, generator.generateKeyPair());
    }

    public void stop() {
        mServer.shutdown(0, TimeUnit.SECONDS);
    }

    private void handle(HttpRequest request, HttpResponse response, HttpContext context) {
        String path = URI.create(request.getRequestLine().getUri()).getPath().substring(1);
        try {
            if (path.equals(CERTIFICATE_PATH)) {
                response.setEntity(new ByteArrayEntity(mKeys.get(0).getPublic().getEncoded()));
                return;
            }
            Map<String, String> fields = request instanceof HttpEntityEnclosingRequest
                    ? decrypt(URLEncodedUtils.parse(((HttpEntityEnclosingRequest) request).getEntity())) : null;
            String device = fields == null ? null : fields.containsKey("msisdn") ? fields.get("msisdn") : fields.get("imsi");
            if (device == null) {
                response.setStatusCode(400);
                return;
            }
            int code = 200;
            String json = null;
            switch (path) {
                case "register-android":
                    registrations.put(device, fields);
                    break;
                case "unregister":
                    code = registrations.remove(device) != null ? 200 : 404;
                    break;
                case "set-param":
                case "set-params":
                    if (!registrations.containsKey(device)) {
                        code = 404;
                        break;
                    }
                    Map<String, String> stored = parameters.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
                    if (path.equals("set-param")) {
                        stored.put(fields.get("key"), fields.get("value"));
                    } else {
                        for (String pair : fields.get("parameters").split(","))
                            stored.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    break;
                case "get-param":
                    String value = parameters.getOrDefault(device, Map.of()).get(fields.get("key"));
                    if (value != null)
                        json = new JSONObject().put("key", fields.get("key")).put("value", value).toString();
                    else
                        code = 404;
                    break;
                case "fetch":
                    json = mMessages.get(fields.get("message_id"));
                    if (json == null)
                        code = 404;
                    break;
                case "report-error":
                    errors.add(fields.get("error"));
                    break;
                default:
                    code = 404;
            }
            response.setStatusCode(code);
            if (json != null) {
                response.setHeader("json-signature", sign(json));
                response.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatusCode(500);
        }
    }

    /** The request's fields, or null when no key of this server opens it. */
    private Map<String, String> decrypt(List<NameValuePair> form) {
        Map<String, String> post = new HashMap<>();
        for (NameValuePair pair : form)
            post.put(pair.getName(), pair.getValue());
        for (KeyPair keys : mKeys) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] aesKey = rsa.doFinal(Base64.getMimeDecoder().decode(post.get("key")));
                Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
                String text = new String(aes.doFinal(Base64.getMimeDecoder().decode(post.get("data"))), StandardCharsets.UTF_8);

                Map<String, String> fields = new HashMap<>();
                for (String field : text.substring(0, text.length() - 4).split(";")) {
                    int equals = field.indexOf('=');
                    if (equals > 0)
                        fields.put(field.substring(0, equals), field.substring(equals + 1));
                }
                return fields;
            } catch (Exception e) {
                // not this key
            }
        }
        return null;
    }

    private String sign(String json) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.get(0).getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
