/*
 * Stand-in for the vendor's e-mail web service, which no run here can reach. It takes what
 * CloudClient posts: POST /ping/ answers PONG!; POST /send/ (report_data is one alarm's map) and
 * /send_multiple/ (report_data.alarms is a list of maps) take {"message": {from_email, from_name,
 * subject, to: [{email}], ..., report_data}} and write one e-mail file per recipient into the
 * outbox folder: From, To and Subject lines, then the report's fields as "name: value" lines.
 * The answer is a JSON array with {"email", "status"} per recipient: "sent", or "invalid" for an
 * address without '@' (no file). A body of the wrong shape for its path answers
 * [{"status": "rejected"}] and writes nothing.
 *
 * Start: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.lorvetec.chirp.MailService -Dexec.args="8080 target/outbox"
 */
package com.lorvetec.chirp;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MailService {
    private static final Gson GSON = new Gson();

    public static HttpServer start(int port, File outbox) throws IOException {
        outbox.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ping/", exchange -> answer(exchange, "PONG!"));
        server.createContext("/send/", exchange -> answer(exchange, send(exchange, outbox, false)));
        server.createContext("/send_multiple/", exchange -> answer(exchange, send(exchange, outbox, true)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Mail service stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + ", outbox " + new File(args[1]).getAbsolutePath());
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized String send(HttpExchange exchange, File outbox, boolean multiple) throws IOException {
        Map<String, Object> message;
        List<Map<String, Object>> alarms;
        List<Map<String, Object>> to;
        try {
            Map<String, Object> body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            message = (Map<String, Object>) body.get("message");
            to = (List<Map<String, Object>>) message.get("to");
            Map<String, Object> reportData = (Map<String, Object>) message.get("report_data");
            Object list = reportData.get("alarms");
            if (multiple != list instanceof List || to == null) throw new ClassCastException();
            alarms = multiple ? (List<Map<String, Object>>) list : Collections.singletonList(reportData);
            for (Map<String, Object> alarm : alarms) alarm.size();
        } catch (RuntimeException e) {
            return "[{\"status\": \"rejected\"}]";
        }
        List<Map<String, String>> results = new ArrayList<>();
        for (Map<String, Object> recipient : to) {
            String email = String.valueOf(recipient.get("email"));
            boolean valid = email.contains("@");
            if (valid) {
                StringBuilder mail = new StringBuilder();
                mail.append("From: ").append(message.get("from_name")).append(" <").append(message.get("from_email")).append(">\n");
                mail.append("To: ").append(email).append('\n');
                mail.append("Subject: ").append(message.get("subject")).append("\n\n");
                for (int i = 0; i < alarms.size(); i++) {
                    if (multiple) mail.append("Alarm ").append(i + 1).append('\n');
                    for (Map.Entry<String, Object> field : new TreeMap<>(alarms.get(i)).entrySet()) {
                        mail.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
                    }
                }
                String name = (outbox.list().length + 1) + "-" + email.replaceAll("[^-\\w.@]", "_") + ".eml";
                Files.write(new File(outbox, name).toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
            }
            Map<String, String> result = new TreeMap<>();
            result.put("email", email);
            result.put("status", valid ? "sent" : "invalid");
            results.add(result);
        }
        return GSON.toJson(results);
    }
}
