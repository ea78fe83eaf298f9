/*
 * Stand-in for the game's online high-score server: a small HTTP server on this machine.
 * It keeps the scores it is sent, per round, best first, and answers a fetch with them.
 *   GET  /scores  -> one line "round<TAB>name<TAB>score" per score, each round's best first
 *   POST /scores  with body "round<TAB>name<TAB>score" -> stores it, answers "OK"
 * Run: java stubs/ScoreServer.java <port>   (binds 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    static final int ROUNDS = 12;

    static class Entry {
        final String name;
        final int score;

        Entry(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    final List<List<Entry>> tables = new ArrayList<>();
    final HttpServer server;

    public ScoreServer(int port) throws IOException {
        for (int r = 0; r < ROUNDS; r++) tables.add(new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scores", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized void add(int round, String name, int score) {
        List<Entry> table = tables.get(round);
        int i = 0;
        while (i < table.size() && table.get(i).score >= score) i++;
        table.add(i, new Entry(name, score));
    }

    synchronized String list() {
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < ROUNDS; r++) {
            for (Entry e : tables.get(r)) out.append(r).append('\t').append(e.name).append('\t').append(e.score).append('\n');
        }
        return out.toString();
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        if ("POST".equals(ex.getRequestMethod())) {
            String[] f = read(ex.getRequestBody()).trim().split("\t");
            try {
                int round = Integer.parseInt(f[0]);
                int score = Integer.parseInt(f[2]);
                if (f.length != 3 || round < 0 || round >= ROUNDS || f[1].isEmpty()) throw new IllegalArgumentException();
                add(round, f[1], score);
                answer = "OK\n";
            } catch (RuntimeException e) {
                code = 400;
                answer = "bad score\n";
            }
        } else {
            answer = list();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = new ScoreServer(Integer.parseInt(args[0])).start();
        System.out.println("score server on 127.0.0.1:" + port);
    }
}
