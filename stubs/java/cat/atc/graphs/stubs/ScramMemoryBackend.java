/*
 * Stand-in, not part of the library: mongo-java-server's memory backend, which has no
 * authentication, with a server-side SCRAM-SHA-1 exchange (saslStart / saslContinue) for the one
 * user of grafos_config.properties. A wrong password is refused; every other command goes to the
 * memory backend.
 */
package cat.atc.graphs.stubs;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class ScramMemoryBackend extends MemoryBackend {

    private static final int ITERATIONS = 4096;

    private final String user;
    private final byte[] salt = new byte[16];
    private final byte[] saltedPassword;
    /** Per connection: the client-first-message-bare and the server-first-message. */
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

    ScramMemoryBackend(String user, String pwd) throws Exception {
        this.user = user;
        new SecureRandom().nextBytes(salt);
        // MongoDB's SCRAM-SHA-1 salts the hex MD5 of "user:mongo:pwd", not the password itself
        String mongoHash = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((user + ":mongo:" + pwd).getBytes(StandardCharsets.UTF_8)));
        saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(mongoHash.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        // Any other command runs whether or not a login has completed, unlike a MongoDB server
        // with authentication enabled, which refuses most commands from an unauthenticated
        // connection.
        if (!"saslStart".equals(command) && !"saslContinue".equals(command)) {
            return super.handleCommand(channel, databaseName, command, query);
        }
        String payload = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        try {
            // The mechanism field and databaseName are never read, so every exchange runs as
            // SCRAM-SHA-1 for the one configured user, whereas MongoDB uses the mechanism the
            // client names and looks the user up in the named database.
            if ("saslStart".equals(command)) {
                // "n,,n=user,r=clientNonce"
                String clientFirstBare = payload.substring(payload.indexOf("n="));
                String[] fields = clientFirstBare.split(",");
                if (!fields[0].equals("n=" + user)) {
                    throw authenticationFailed();
                }
                String serverFirst = fields[1] + Base64.getEncoder().encodeToString(SecureRandom.getSeed(18))
                        + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
                conversations.put(channel, new String[]{clientFirstBare, serverFirst});
                return reply(false, serverFirst);
            }
            String[] conversation = conversations.get(channel);
            if (payload.isEmpty() || conversation == null) {
                conversations.remove(channel);
                return reply(true, "");
            }
            // "c=biws,r=nonce,p=proof"
            String withoutProof = payload.substring(0, payload.lastIndexOf(",p="));
            byte[] proof = Base64.getDecoder().decode(payload.substring(payload.lastIndexOf(",p=") + 3));
            byte[] authMessage = (conversation[0] + "," + conversation[1] + "," + withoutProof).getBytes(StandardCharsets.UTF_8);
            byte[] clientKey = hmac(saltedPassword, "Client Key".getBytes(StandardCharsets.UTF_8));
            byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
            for (int i = 0; i < clientKey.length; i++) {
                clientKey[i] ^= clientSignature[i];
            }
            if (!withoutProof.startsWith("c=biws,r=" + conversation[1].substring(2, conversation[1].indexOf(",s=")))
                    || !MessageDigest.isEqual(clientKey, proof)) {
                conversations.remove(channel);
                throw authenticationFailed();
            }
            byte[] serverKey = hmac(saltedPassword, "Server Key".getBytes(StandardCharsets.UTF_8));
            return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage)));
        } catch (MongoServerError e) {
            throw e;
        } catch (Exception e) {
            throw authenticationFailed();
        }
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }
}
