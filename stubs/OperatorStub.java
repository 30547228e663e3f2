/*
 * OperatorStub: a stand-in for the operator's back-end servers, which can't be had here. It answers the
 * requests of the app's web/ tasks on https://127.0.0.1:443 (the address of stubs/hosts) for the six hosts of stubs/hosts, so every
 * network job of the app runs locally. It keeps its own state in memory (activation codes, accounts,
 * credit, shares, push tokens) and works the answers out from it; nothing is canned.
 *
 * Sending SMS and placing calls command other machines, so they are not rebuilt: each SMS is appended to
 * the outbox file as one line "<number><TAB><text>" (the code is always the last word of the text), and
 * each call request to the call log as "<callback|local><TAB><from><TAB><to>". Both files are emptied at
 * start, since the state they tell of lives only as long as this process.
 *
 * Data files in <stubsDir>: pins.txt (top-up codes and cents), rates.txt (rate table), news.txt (news feed).
 * The keystore is made by stubs/make-keystore.sh; the app's JVM takes it as javax.net.ssl.trustStore and
 * stubs/hosts as jdk.net.hosts.file.
 *
 * Run (JDK 17, no build step; binding 443 needs root):
 *   java stubs/OperatorStub.java <stubsDir> <keystore.p12> <storepass> <outboxFile> <callLogFile>
 * It prints "OperatorStub listening on https://127.0.0.1:443" once bound, and exits by itself when the
 * process that started it ends (its parent is checked every second), so no stop step is needed; start it
 * from a process that lives as long as the run (e.g. Maven itself), not from a shell that exits at once.
 * It then prints one line per request; send its output to a file, or keep reading it, since a full pipe
 * would stall the server.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OperatorStub {

    /** What the operator knows of one number. */
    static class Account {
        String code;        // current activation code (4 digits), new at every registration request
        String serial;      // account number, made once by wbc_cv4
        String token;       // push token
        boolean enabled;    // set by wbc_cv5 with 000000000000
        long cents;         // credit
        final List<String> shares = new ArrayList<>();             // numbers this one shares credit with
        final Map<String, String> pending = new HashMap<>();       // shared number -> confirmation code
    }

    // The server's default executor is one thread, so the state needs no locking.
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Long> pins = new HashMap<>();         // unused top-up codes -> cents
    static final List<String[]> rates = new ArrayList<>();          // prefix, name, cents type 1, cents type 0
    static final SecureRandom random = new SecureRandom();
    static long nextSerial = 100000001L;
    static String rss;
    static Path outbox, callLog;

    // Separators that InfoTariffaTask.parsingResult turns into line breaks, for call type 1 and 0.
    static final String SEP_CB3 = " ".repeat(131) + "*".repeat(34) + " ".repeat(40);
    static final String SEP_CB4 = " " + "*".repeat(26) + " ".repeat(7);

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java OperatorStub.java <stubsDir> <keystore.p12> <storepass> <outboxFile> <callLogFile>");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        for (String line : dataLines(dir.resolve("pins.txt"))) {
            String[] f = line.trim().split("\\s+");
            pins.put(f[0], Long.parseLong(f[1]));
        }
        for (String line : dataLines(dir.resolve("rates.txt")))
            rates.add(line.split(";"));
        rss = buildRss(dataLines(dir.resolve("news.txt")));
        outbox = Path.of(args[3]);
        callLog = Path.of(args[4]);
        Files.writeString(outbox, "");
        Files.writeString(callLog, "");

        char[] pass = args[2].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // It listens on the address that the hosts file gives the six hosts (127.0.0.1).
        String address = Files.readString(dir.resolve("hosts")).trim().split("\\s+")[0];
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", OperatorStub::handle);
        server.start();
        System.out.println("OperatorStub listening on https://" + address + ":443");

        // Exit when the starting process is gone (then this one gets another parent, or none).
        long parent = ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L);
        while (true) {
            Thread.sleep(1000);
            if (ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L) != parent
                    || ProcessHandle.of(parent).map(p -> !p.isAlive()).orElse(true)) {
                System.out.println("OperatorStub: parent process ended, exiting");
                System.exit(0);
            }
        }
    }

    /** The lines of a data file, without blank lines and # comments. */
    static List<String> dataLines(Path file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank() && !line.startsWith("#"))
                lines.add(line);
        return lines;
    }

    /** RSS 2.0 feed from news.txt lines "id|pubDate|title|description|html", indented as feeds usually are. */
    static String buildRss(List<String> news) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>\n"
                + "<title>Notifiche</title><link>https://www.mvno.example/</link><description>Notifiche</description>\n");
        for (String line : news) {
            String[] f = line.split("\\|", 5);
            sb.append("<item>\n  <title>").append(esc(f[2])).append("</title>\n  <link>").append(esc(f[0]))
                    .append("</link>\n  <description>").append(esc(f[3])).append("</description>\n  <pubDate>")
                    .append(esc(f[1])).append("</pubDate>\n  <content:encoded><![CDATA[").append(f[4])
                    .append("]]></content:encoded>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void handle(HttpExchange ex) {
        String answer = null;
        String type = "text/plain; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();   // raw: "+39" must stay a plus
            if (ex.getRequestMethod().equals("POST"))
                query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params(query);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("api.php") && "getNotifiche".equals(p.get("function"))) {
                answer = rss;
                type = "application/rss+xml; charset=UTF-8";
            } else {
                answer = answer(name, p);
                if (answer != null && answer.startsWith("<?xml"))
                    type = "text/xml; charset=UTF-8";
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                    + (query == null ? "" : "?" + query) + " -> "
                    + (answer == null ? "404" : answer.length() > 200 ? answer.length() + " chars" : answer.strip()));
        } catch (Exception e) {
            e.printStackTrace();
            answer = "KO";
        }
        try {
            byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Query or form fields; %XX is decoded, but a '+' stays a '+'. */
    static Map<String, String> params(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        return p;
    }

    /** The account of number when code is its current activation code, else null. */
    static Account auth(String number, String code) {
        Account a = accounts.get(number);
        return a != null && a.code != null && a.code.equals(code) ? a : null;
    }

    /** The answer for the endpoint (last path segment), or null for an unknown one (404). */
    static String answer(String endpoint, Map<String, String> p) throws Exception {
        String app = p.getOrDefault("appstring", "");
        String[] f;
        Account a;
        switch (endpoint) {
            case "wbc_src": { // registration: cli=+39<number>
                String cli = p.getOrDefault("cli", "");
                if (!cli.matches("\\+393\\d{8,}"))
                    return "KO";
                String number = cli.substring(3);
                a = accounts.computeIfAbsent(number, k -> new Account());
                a.code = String.format("%04d", random.nextInt(10000));
                sms(cli, "Codice di attivazione: " + a.code);
                return "OK";
            }
            case "wbc_svc": // validation: cli=+39<number>&code=<code>
                return auth(p.getOrDefault("cli", "").replaceFirst("^\\+39", ""), p.get("code")) != null ? "OK" : "KO";
            case "wbc_cv4": { // account: (<number>)-(<code>)-(<email>)
                Matcher m = Pattern.compile("\\((.*?)\\)-\\((.*?)\\)-\\((.*)\\)").matcher(app);
                a = m.matches() ? auth(m.group(1), m.group(2)) : null;
                if (a == null)
                    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Code>01</Code>"
                            + "<Error>Codice di attivazione non valido</Error></Response>";
                if (a.serial == null)
                    a.serial = String.valueOf(nextSerial++);
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Code>00</Code><Serial>"
                        + a.serial + "</Serial></Response>";
            }
            case "wbc_cv5": { // association / top-up: <number>-<code>-<pin>
                f = app.split("-", 3);
                a = f.length == 3 ? auth(f[0], f[1]) : null;
                if (a == null || a.serial == null)
                    return "KO";
                if (f[2].equals("000000000000")) {
                    a.enabled = true;
                    return "OK";
                }
                Long cents = pins.remove(f[2]);
                if (cents == null)
                    return "KO";
                a.cents += cents;
                return "OK";
            }
            case "wbc_cv3": { // credit: <number>-<serial>-<code>-SF
                f = app.split("-", -1);
                a = accounts.get(f[0]);
                if (a == null || a.serial == null)
                    return "NOACCOUNT";
                if (f.length != 4 || !f[1].equals(a.serial) || !f[2].equals(a.code))
                    return "KO";
                if (!a.enabled)
                    return "NOABIL";
                return String.format("EUR %d,%02d", a.cents / 100, a.cents % 100);
            }
            case "wbc_cv1": { // call back: <number>-OC-1-<serial>-<dest>-0-<code>
                f = app.split("-", -1);
                a = f.length == 7 ? auth(f[0], f[6]) : null;
                if (a == null || !a.enabled || !f[3].equals(a.serial) || f[4].isEmpty())
                    return "KO";
                call("callback", f[0], f[4]);
                return "OK";
            }
            case "ws_mvno_call": { // local call: cli=<number>&dest=<dest>&service=SF
                a = accounts.get(p.getOrDefault("cli", ""));
                String dest = p.getOrDefault("dest", "");
                if (a == null || !a.enabled || dest.isEmpty())
                    return "KO";
                call("local", p.get("cli"), dest);
                return "OK";
            }
            case "wbc_cb3":   // rate, call type 1: <serial>-SF-<number>-<code>-<dest>
            case "wbc_cb4": { // rate, call type 0: same appstring
                f = app.split("-", 5);
                a = f.length == 5 ? auth(f[2], f[3]) : null;
                String[] rate = null;
                if (a != null && f[0].equals(a.serial))
                    for (String[] r : rates)
                        if (f[4].startsWith(r[0]) && f[4].startsWith("00") == r[0].startsWith("00") && (rate == null || r[0].length() > rate[0].length()))
                            rate = r;
                if (rate == null)
                    return "KO";
                boolean cb3 = endpoint.equals("wbc_cb3");
                return "[" + rate[1] + "]" + (cb3 ? SEP_CB3 : SEP_CB4) + "[" + rate[cb3 ? 2 : 3] + "] EURO CENTS/MIN";
            }
            case "wbc_cv6": { // share request: <number>-<code>-<shared>
                f = app.split("-", 3);
                a = f.length == 3 ? auth(f[0], f[1]) : null;
                if (a == null || !f[2].matches("\\d{10}") || f[2].equals(f[0]) || a.shares.contains(f[2]))
                    return "KO";
                String code = "";
                for (int i = 0; i < 5; i++)
                    code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
                a.pending.put(f[2], code);
                sms("+39" + f[2], "Codice per ricevere credito condiviso da " + f[0] + ": " + code);
                return "OK";
            }
            case "wbc_cv7": { // share confirmation: <number>-<code>-<shared>-<sharecode>
                f = app.split("-", 4);
                a = f.length == 4 ? auth(f[0], f[1]) : null;
                if (a == null || !f[3].equals(a.pending.get(f[2])) || a.shares.contains(f[2]))
                    return "KO";
                a.pending.remove(f[2]);
                a.shares.add(f[2]);
                return "OK";
            }
            case "wbc_cv8": { // share list: <number>-<code>
                f = app.split("-", 2);
                a = f.length == 2 ? auth(f[0], f[1]) : null;
                if (a == null)
                    return "KO";
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Shared>" + String.join("", a.shares) + "</Shared>";
            }
            case "wbc_cv9": { // share removal: <number>-<code>-<shared>
                f = app.split("-", 3);
                a = f.length == 3 ? auth(f[0], f[1]) : null;
                return a != null && a.shares.remove(f[2]) ? "OK" : "KO";
            }
            case "register.php": { // push token, POST form: name=<number>&email=<email>&regId=<token>
                a = accounts.computeIfAbsent(p.getOrDefault("name", ""), k -> new Account());
                a.token = p.getOrDefault("regId", "");
                return "ok";
            }
            default:
                return null;
        }
    }

    static void sms(String number, String text) throws Exception {
        Files.writeString(outbox, number + "\t" + text + "\n", StandardOpenOption.APPEND);
    }

    static void call(String type, String from, String to) throws Exception {
        Files.writeString(callLog, type + "\t" + from + "\t" + to + "\n", StandardOpenOption.APPEND);
    }
}
