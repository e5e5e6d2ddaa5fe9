// Stand-in for Dropbox's API and content servers (api/content.dropboxapi.com), for local runs and tests: serves the file calls the app makes from a folder on disk.
package dropboxstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves the Dropbox API v2 routes that dropbox-core-sdk uses for files().uploadBuilder(..)
 * .uploadAndFinish, files().download, files().getMetadata and files().listFolder.
 * Any bearer token is accepted. Files are kept flat in one folder: "/name" is folder/name,
 * looked up without regard to case as Dropbox does. Uploads always overwrite (the app's mode).
 */
public class DropboxStandInServer {

    private static final String JSON = "application/json";
    private final HttpServer server;
    private final File folder;

    private DropboxStandInServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port), keeping the files in folder. */
    public static DropboxStandInServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DropboxStandInServer standIn = new DropboxStandInServer(server, folder);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** java stubs/dropboxstandin/DropboxStandInServer.java PORT FOLDER */
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0]), new File(args[1])).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any header beginning with "Bearer " passes; real Dropbox checks the token and
            // answers 401 only when it is invalid.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(ex, 401, JSON, error("invalid_access_token/", "{\".tag\":\"invalid_access_token\"}"));
                return;
            }
            switch (route) {
                case "/2/files/upload":
                    upload(ex);
                    break;
                case "/2/files/download":
                    download(ex);
                    break;
                case "/2/files/get_metadata":
                    getMetadata(ex);
                    break;
                case "/2/files/list_folder":
                    listFolder(ex);
                    break;
                default:
                    send(ex, 404, "text/plain", bytes("Unknown API function: " + route));
            }
        } finally {
            ex.close();
        }
    }

    // POST /2/files/upload: args in Dropbox-API-Arg, body = the file's bytes; returns FileMetadata.
    private void upload(HttpExchange ex) throws IOException {
        String path = stringField(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path");
        File file = fileFor(path);
        // Only a "/name" path at the root is accepted, and a nested path gets a 400 here, whereas
        // Dropbox stores files in folders at any depth.
        if (file == null) {
            send(ex, 400, "text/plain", bytes("Error in call to API function \"files/upload\": path: not a file at the root: " + path));
            return;
        }
        byte[] data = ex.getRequestBody().readAllBytes();
        // The mode and autorename arguments are never read, so an existing file is overwritten
        // every time, unlike Dropbox, whose default mode is add.
        Files.write(file.toPath(), data);
        send(ex, 200, JSON, bytes(metadata(file, data, false)));
    }

    // POST /2/files/download: args (path, optional rev) in Dropbox-API-Arg; body = the bytes,
    // FileMetadata in the Dropbox-API-Result header.
    private void download(HttpExchange ex) throws IOException {
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        File file = existing(stringField(arg, "path"));
        byte[] data = file == null ? null : Files.readAllBytes(file.toPath());
        String rev = stringField(arg, "rev");
        // A rev matches only the rev of the current content, so asking for an older revision gives
        // not_found, whereas Dropbox keeps past revisions and can return them.
        if (data == null || (rev != null && !rev.equals(rev(data)))) {
            send(ex, 409, JSON, pathError("not_found"));
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file, data, false));
        send(ex, 200, "application/octet-stream", data);
    }

    // POST /2/files/get_metadata: JSON body with path; returns the tagged Metadata.
    private void getMetadata(HttpExchange ex) throws IOException {
        File file = existing(stringField(body(ex), "path"));
        if (file == null) {
            send(ex, 409, JSON, pathError("not_found"));
            return;
        }
        send(ex, 200, JSON, bytes(metadata(file, Files.readAllBytes(file.toPath()), true)));
    }

    // POST /2/files/list_folder: JSON body with path ("" = root, the only folder here).
    private void listFolder(HttpExchange ex) throws IOException {
        String path = stringField(body(ex), "path");
        // Only the root can be listed, and the recursive and limit arguments are ignored; Dropbox
        // lists any folder path.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            send(ex, 409, JSON, pathError(existing(path) != null ? "not_folder" : "not_found"));
            return;
        }
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        StringBuilder entries = new StringBuilder();
        for (File file : files) {
            if (entries.length() > 0)
                entries.append(',');
            entries.append(metadata(file, Files.readAllBytes(file.toPath()), true));
        }
        // The cursor is not stored and has_more is always false, so there is no paging:
        // list_folder/continue falls through to the 404 branch, while Dropbox serves it.
        String cursor = "standin-" + Long.toHexString(System.currentTimeMillis());
        send(ex, 200, JSON, bytes("{\"entries\":[" + entries + "],\"cursor\":" + quote(cursor)
                + ",\"has_more\":false}"));
    }

    /** The file a "/name" path names (an existing one in any case, else a new one); null if not "/name". */
    private File fileFor(String path) {
        if (path == null || !path.startsWith("/"))
            return null;
        String name = path.substring(1);
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals(".."))
            return null;
        File[] files = folder.listFiles(File::isFile);
        for (File file : files) {
            if (file.getName().equalsIgnoreCase(name))
                return file;
        }
        return new File(folder, name);
    }

    private File existing(String path) {
        File file = fileFor(path);
        return file != null && file.isFile() ? file : null;
    }

    /** FileMetadata JSON of a stored file; tagged adds ".tag":"file" for Metadata unions. */
    private static String metadata(File file, byte[] data, boolean tagged) {
        String name = file.getName();
        // Both timestamps come from the file's modification time, so a client_modified value sent
        // with an upload is dropped, while Dropbox keeps the value the client sends.
        String modified = timestamp(file.lastModified());
        return "{" + (tagged ? "\".tag\":\"file\"," : "")
                + "\"name\":" + quote(name)
                + ",\"path_lower\":" + quote("/" + name.toLowerCase(Locale.ROOT))
                + ",\"path_display\":" + quote("/" + name)
                + ",\"id\":" + quote("id:" + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(sha256(bytes(name.toLowerCase(Locale.ROOT)))).substring(0, 22))
                + ",\"client_modified\":" + quote(modified)
                + ",\"server_modified\":" + quote(modified)
                + ",\"rev\":" + quote(rev(data))
                + ",\"size\":" + data.length
                + ",\"is_downloadable\":true}";
    }

    /** A revision from the content: the first 16 hex digits of its SHA-256. */
    private static String rev(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : Arrays.copyOf(sha256(data), 8))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static byte[] error(String summary, String error) {
        return bytes("{\"error_summary\":" + quote(summary) + ",\"error\":" + error + "}");
    }

    /** The route error {".tag":"path","path":{".tag":reason}} of download, get_metadata, list_folder. */
    private static byte[] pathError(String reason) {
        return error("path/" + reason + "/..", "{\".tag\":\"path\",\"path\":{\".tag\":\"" + reason + "\"}}");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A JSON string; everything past '~' escaped, so it also fits an HTTP header. */
    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    /** The string value of a top-level key of a JSON object, or null (absent or not a string). */
    private static String stringField(String json, String key) {
        if (json == null)
            return null;
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == '"') {
                int end = endOfString(json, i);
                int next = skipSpace(json, end + 1);
                if (depth == 1 && next < json.length() && json.charAt(next) == ':'
                        && unescape(json.substring(i + 1, end)).equals(key)) {
                    int value = skipSpace(json, next + 1);
                    if (value < json.length() && json.charAt(value) == '"')
                        return unescape(json.substring(value + 1, endOfString(json, value)));
                    return null;
                }
                i = end;
            }
        }
        return null;
    }

    private static int endOfString(String json, int open) {
        int i = open + 1;
        while (i < json.length() && json.charAt(i) != '"')
            i += json.charAt(i) == '\\' ? 2 : 1;
        return i;
    }

    private static int skipSpace(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i)))
            i++;
        return i;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
