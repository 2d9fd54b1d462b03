/*
 * Stand-in for the video-list server that Presenter.URL_VIDEO_LIST names, which can't be had here.
 * It serves, on 127.0.0.1, the videos of one folder: /tv_config.json lists them as Presenter reads
 * the list ({"videos": [{"title", "splash", "url"}]}), and every other path serves that file of
 * the folder. A video NAME.mp4 is listed with the title NAME and, when NAME.png lies beside it,
 * that image as its cover. The setting "seltatro.video.list" points Presenter at getListUrl().
 */
package videolist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class VideoListServer {
    private final File folder;
    private final HttpServer server;

    public VideoListServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getListUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tv_config.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        if (path.equals("tv_config.json")) {
            body = list().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            File file = new File(folder, path);
            if (path.isEmpty() || path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String list() throws IOException {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String[] names = folder.list();
        if (names == null) names = new String[0];
        Arrays.sort(names);
        JSONArray videos = new JSONArray();
        try {
            for (String name : names) {
                if (!name.endsWith(".mp4")) continue;
                String title = name.substring(0, name.length() - 4);
                JSONObject video = new JSONObject().put("title", title).put("url", base + name);
                if (new File(folder, title + ".png").isFile()) video.put("splash", base + title + ".png");
                videos.put(video);
            }
            return new JSONObject().put("videos", videos).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
