/*
 * Stand-in for the Collab server, which is not part of this project. It is written only from
 * what the client (MainFrame, SendingThread) sends and reads. It keeps the connected nicks and
 * the shared files' bytes in memory and relays chat, whiteboard and file notices between clients.
 * Start: java stubs/CollabServer.java [port]   (commands on port, default 4444; files on port+1)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollabServer {
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());

    /** One connection; every write to it is whole, under its own lock. */
    static class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        volatile String nick;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        synchronized void write(String text, byte[] data) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                if (data != null) out.write(data);
                out.flush();
            } catch (IOException ex) {
                System.out.println("write failed: " + ex.getMessage());
            }
        }

        /** Reads up to '\n', which is dropped; null at end of stream. Bytes map 1:1 to chars. */
        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0) return line.size() > 0 ? line.toString(StandardCharsets.ISO_8859_1) : null;
                line.write(b);
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        byte[] readBytes(int len) throws IOException {
            byte[] data = in.readNBytes(len);
            if (data.length < len) throw new EOFException();
            return data;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
        ServerSocket commands = new ServerSocket(port);
        ServerSocket fileSockets = new ServerSocket(port + 1);
        new Thread(() -> accept(fileSockets, false)).start();
        System.out.println("Collab server stand-in on ports " + port + " and " + (port + 1));
        accept(commands, true);
    }

    static void accept(ServerSocket server, boolean commands) {
        while (true) {
            try {
                Client client = new Client(server.accept());
                new Thread(() -> {
                    try {
                        if (commands) serveCommands(client); else serveFiles(client);
                    } catch (IOException ex) {
                        System.out.println("connection ended: " + ex.getMessage());
                    }
                    close(client, commands);
                }).start();
            } catch (IOException ex) {
                System.out.println("accept failed: " + ex.getMessage());
            }
        }
    }

    static void close(Client client, boolean commands) {
        try {
            client.socket.close();
        } catch (IOException ex) {
        }
        if (commands && clients.remove(client)) {
            pushAll("GETUSERS\n", null, null);
        }
    }

    static void pushAll(String text, byte[] data, Client except) {
        for (Client c : clients) {
            if (c != except) c.write(text, data);
        }
    }

    static String fileList() {
        StringBuilder list = new StringBuilder();
        synchronized (files) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                list.append("UP-SHARED FILE \"").append(f.getKey()).append("\" ").append(f.getValue().length).append('\n');
            }
        }
        return list.append('\n').toString();
    }

    /** The name runs from the first to the last quote, the length follows the last space. */
    static String name(String header) {
        return header.substring(header.indexOf('"') + 1, header.lastIndexOf('"'));
    }

    static void serveCommands(Client client) throws IOException {
        clients.add(client);
        String line;
        while ((line = client.readLine()) != null) {
            System.out.println("command: " + line);
            if (line.startsWith("MYNICK ")) {
                client.nick = line.substring("MYNICK ".length());
            } else if (line.equals("GETUSERS")) {
                StringBuilder users = new StringBuilder();
                for (Client c : clients) {
                    if (c.nick != null) users.append("NEWNICK ").append(c.nick).append('\n');
                }
                client.write(users.append('\n').toString(), null);
            } else if (line.equals("REFILES") || line.equals("REDELFILES")) {
                client.write(fileList(), null);
            } else if (line.equals("REFRESH")) {
                pushAll("GETUSERS\n", null, null);
            } else if (line.startsWith("MESSAGE ")) {
                int len = Integer.parseInt(line.substring("MESSAGE ".length()).trim());
                byte[] message = Arrays.copyOf(client.readBytes(len), len + 1);
                client.readLine();
                message[len] = '\n';
                pushAll(line + "\n", message, null);
            } else if (line.startsWith("TABLE INSERT ")) {
                pushAll(line + "\n", null, client);
            } else if (line.startsWith("DELETEFILE ")) {
                files.remove(line.substring("DELETEFILE ".length()));
                pushAll("WASDELETED\n", null, null);
            }
        }
    }

    static void serveFiles(Client client) throws IOException {
        String line;
        while ((line = client.readLine()) != null) {
            System.out.println("file command: " + line);
            if (line.startsWith("FILE ")) {
                String name = name(line);
                byte[] data = client.readBytes(Integer.parseInt(line.substring(line.lastIndexOf(' ')).trim()));
                files.put(name, data);
                pushAll("SHARED FILE \"" + name + "\" " + data.length + "\n", null, null);
            } else if (line.startsWith("GETFILE ")) {
                String name = name(line);
                byte[] data = files.get(name);
                if (data != null) {
                    client.write("FILE \"" + name + "\" " + data.length + "\n", data);
                }
            }
        }
    }
}
