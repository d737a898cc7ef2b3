/*
 * Stand-in for the installed product's director, the server that the installer reaches on
 * loopback at https://127.0.0.1:PORT/c/openApi (PORT is webui.port in the installed
 * userdata/config.properties). It is not the product: it keeps a little state of its own and
 * answers the installer's four requests from it, the way the installer sends them (an HTTPS POST
 * with a form-encoded body):
 *
 *   requestType=ARE_RUNNING_JOBS            "true" while jobs run, else "false"
 *   requestType=NOTIFY_UPDATE               "true", and the update is recorded
 *   requestType=NOTIFY_UNINSTALL            "true", and the uninstall is recorded
 *   requestType=REMOVE_UNINSTALL_AGENTS     with removePhysicalAgents and removeHypervAgents:
 *                                           removes the agents of the kinds asked for and answers
 *                                           with their names, comma-separated
 *
 * Every request is printed on a line of its own, and so is the state after it.
 *
 * Start (Java 17, no build needed):
 *   java stubs/director/DirectorStub.java [--port 4443] [--running-jobs true|false]
 *        [--agents physical:pm1,hyperv:hv1]
 * It makes a self-signed certificate with the JDK's keytool at start.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DirectorStub {

    private static final char[] STORE_PASSWORD = "director-stub".toCharArray();

    private final boolean runningJobs;
    /** agent name to kind, "physical" or "hyperv" */
    private final Map<String, String> agents = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();

    DirectorStub(boolean runningJobs, String agentList) {
        this.runningJobs = runningJobs;
        for (String agent : agentList.split(",")) {
            String[] kindAndName = agent.trim().split(":", 2);
            if (kindAndName.length == 2) {
                agents.put(kindAndName[1], kindAndName[0]);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("--port", "4443"));
        DirectorStub director = new DirectorStub(Boolean.parseBoolean(options.getOrDefault("--running-jobs", "false")),
                options.getOrDefault("--agents", "physical:pm1,hyperv:hv1"));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/c/openApi", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = director.answer(form(body));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("director stub listening on https://127.0.0.1:" + port + "/c/openApi, " + director.state());
    }

    synchronized String answer(Map<String, String> request) {
        String type = request.getOrDefault("requestType", "");
        String answer;
        switch (type) {
            case "ARE_RUNNING_JOBS":
                answer = String.valueOf(runningJobs);
                break;
            case "NOTIFY_UPDATE":
            case "NOTIFY_UNINSTALL":
                notifications.add(type);
                answer = "true";
                break;
            case "REMOVE_UNINSTALL_AGENTS":
                answer = removeAgents(Boolean.parseBoolean(request.get("removePhysicalAgents")),
                        Boolean.parseBoolean(request.get("removeHypervAgents")));
                break;
            default:
                answer = "";
        }
        System.out.println("request " + request + " answered " + answer);
        System.out.println(state());
        return answer;
    }

    private String removeAgents(boolean physical, boolean hyperv) {
        List<String> removed = new ArrayList<>();
        for (Iterator<Map.Entry<String, String>> it = agents.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> agent = it.next();
            if ((physical && "physical".equals(agent.getValue())) || (hyperv && "hyperv".equals(agent.getValue()))) {
                removed.add(agent.getKey());
                it.remove();
            }
        }
        return String.join(",", removed);
    }

    private String state() {
        return "state: agents " + agents.keySet() + ", notifications " + notifications + ", running jobs " + runningJobs;
    }

    private static Map<String, String> form(String body) {
        return java.util.Arrays.stream(body.split("&"))
                .filter(pair -> pair.contains("="))
                .map(pair -> pair.split("=", 2))
                .collect(Collectors.toMap(pair -> URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair -> URLDecoder.decode(pair[1], StandardCharsets.UTF_8), (a, b) -> b, LinkedHashMap::new));
    }

    private static SSLContext sslContext() throws Exception {
        Path dir = Files.createTempDirectory("director-stub");
        Path store = dir.resolve("director.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "director", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        Files.delete(store);
        Files.delete(dir);
        return context;
    }
}
