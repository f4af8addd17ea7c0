/*
 * A stand-in for the chat server that MyHttpConnection talks to, which can't be had here; not that server.
 * It listens on 127.0.0.1:8080 and answers each GET or POST under /YAChatManage/clientAPI/ with 200 and a
 * body made from the request: the endpoint's name, then each field received as name=value (query string,
 * url-encoded form or multipart/form-data; a file part as name=<N bytes>), then each X- header as
 * "Name: value", one a line. Any other path: 404.
 * Run it alone with `java stubs/ChatServer.java`; the tests start it in-process with ChatServer.start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
    static final String API = "/YAChatManage/clientAPI/";
    static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("chat server stand-in on http://127.0.0.1:8080" + API);
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", ChatServer::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!path.startsWith(API) || !(method.equals("GET") || method.equals("POST"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder reply = new StringBuilder(path.substring(API.length()));
        addForm(reply, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            addMultipart(reply, new String(body, ISO_8859_1), type.substring(type.indexOf("boundary=") + 9));
        } else {
            addForm(reply, new String(body, UTF_8));
        }
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.startsWith("X-")) reply.append('\n').append(name).append(": ").append(String.join(",", values));
        });
        byte[] bytes = reply.toString().getBytes(UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void addForm(StringBuilder reply, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            reply.append('\n').append(URLDecoder.decode(nameValue[0], UTF_8)).append('=')
                 .append(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
    }

    // body read as ISO-8859-1, so that one char is one byte
    static void addMultipart(StringBuilder reply, String body, String boundary) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) continue;
            reply.append('\n').append(name.group(1)).append('=');
            if (headers.contains("filename=")) {
                reply.append('<').append(content.length()).append(" bytes>");
            } else {
                reply.append(new String(content.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }
}
