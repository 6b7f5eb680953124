// Stand-in for the app's web hosts (chathost.example, chat.example, service.example, time.is):
// stores uploads and serves them back, answers the time and the password reset. Started by stubs/servers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpStub {

    // upload script -> folder its files are served from, under /upload/
    private static final Map<String, String> UPLOADS = new HashMap<>();
    static {
        UPLOADS.put("uploadimage.php", "upload");
        UPLOADS.put("uploadaudio.php", "uploadaudio");
        UPLOADS.put("avaterUploadRoom.php", "avaterRoom");
    }

    private static File files;

    // args: data dir, keystore, keystore password, http port, https port
    public static void main(String[] args) throws Exception {
        files = new File(args[0], "files");
        InetAddress lo = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(args[3])), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(args[4])), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", HttpStub::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("HttpStub listening on " + args[3] + " and " + args[4]);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path);
            if (path.equals("/Unix_time_now")) {
                long now = System.currentTimeMillis() / 1000;
                send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>Unix time now</title></head>"
                        + "<body><div id=\"time_section\"><div id=\"clock0_bg\">" + now + "</div></div></body></html>");
            } else if (path.equals("/rest.php") && method.equals("POST")) {
                String email = formValue(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "email");
                if (email == null || email.trim().isEmpty()) {
                    send(ex, 400, "text/plain; charset=UTF-8", "Error: no email address given\n");
                } else {
                    send(ex, 200, "text/plain; charset=UTF-8", "A link to reset your password has been sent to " + email.trim() + "\n");
                }
            } else if (path.startsWith("/upload/") && method.equals("POST")
                    && UPLOADS.containsKey(path.substring(8))) {
                upload(ex, UPLOADS.get(path.substring(8)));
            } else if (path.startsWith("/upload/") && (method.equals("GET") || method.equals("HEAD"))) {
                download(ex, path.substring(8));
            } else {
                send(ex, 404, "text/plain", "error: not found\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex, String folder) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        String boundary = type == null ? null : param(type, "boundary");
        if (boundary == null) {
            send(ex, 400, "text/plain", "error: not multipart\n");
            return;
        }
        // one char per byte, so indexes in text are byte offsets in body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int at = text.indexOf(delim);
        while (at >= 0) {
            int headStart = at + delim.length();
            if (text.startsWith("--", headStart)) {
                break;
            }
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delim, headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String fileName = null;
            for (String line : text.substring(headStart, headEnd).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    fileName = param(line, "filename");
                }
            }
            if (fileName != null && !fileName.isEmpty()) {
                // names of chat files go into URLs as they are, so they keep to URL-safe characters
                String name = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (!folder.equals("avaterRoom")) {
                    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
                }
                if (name.replace(".", "").isEmpty()) {
                    name = System.currentTimeMillis() + name;
                }
                File dir = new File(files, folder);
                dir.mkdirs();
                File tmp = File.createTempFile("part", ".tmp", dir);
                Files.write(tmp.toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
                Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("stored " + folder + "/" + name + " (" + (next - headEnd - 4) + " bytes)");
                send(ex, 200, "text/plain; charset=UTF-8", name);
                return;
            }
            at = next + 2;
        }
        send(ex, 400, "text/plain", "error: no file\n");
    }

    private static void download(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String folder = slash < 0 ? "" : rest.substring(0, slash);
        String raw = slash < 0 ? "" : rest.substring(slash + 1);
        File file = null;
        if (UPLOADS.containsValue(folder) && !raw.isEmpty()) {
            for (String name : new String[]{raw, URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")}) {
                File f = new File(new File(files, folder), name);
                if (!name.contains("/") && !name.equals("..") && f.isFile()) {
                    file = f;
                    break;
                }
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", "error: not found\n");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String formValue(String form, String key) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    // value of name=value or name="value" in a header
    private static String param(String header, String name) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith(name + "=")) {
                String v = part.substring(name.length() + 1).trim();
                return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
