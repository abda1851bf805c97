// A stand-in for the Alfresco server, which these machines lack: it serves a local folder as the repository
// through the two CMIS 1.1 AtomPub calls the connector makes, on loopback only, behind Basic authentication.
// Start: java stubs/AlfrescoStub.java FOLDER PORT USERNAME PASSWORD
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

public class AlfrescoStub {

	private static final String ATOM = "/alfresco/api/-default-/public/cmis/versions/1.1/atom/";
	private static final String NAMESPACES = " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:cmis=\"http://docs.oasis-open.org/ns/cmis/core/200908/\"";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("Alfresco stand-in on port " + server.getAddress().getPort() + ", serving " + args[0]);
	}

	public static HttpServer start(Path folder, int port, String username, String password) throws IOException {
		final Path root = folder.toAbsolutePath().normalize();
		final String credentials = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(ATOM, exchange -> {
			String call = exchange.getRequestURI().getPath().substring(ATOM.length());
			String query = String.valueOf(exchange.getRequestURI().getRawQuery());
			// Everything after the first equals sign is taken as one value, so further query
			// parameters are ignored, whereas a CMIS server reads them as separate parameters.
			String value = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
			Path object = null;
			if (call.equals("path") && query.startsWith("path=")) {
				object = Paths.get(root + "/" + value).normalize();
			} else if (call.equals("children") && query.startsWith("id=")) {
				try (Stream<Path> all = Files.walk(root)) {
					object = all.filter(path -> id(root, path).equals(value)).findFirst().orElse(null);
				}
			}
			String body = "";
			int status = 200;
			if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else if (object == null || !object.startsWith(root) || !Files.exists(object)) {
				status = 404;
			} else if (call.equals("path")) {
				body = entry(root, object, NAMESPACES);
			} else if (!Files.isDirectory(object)) {
				status = 400;
			} else {
				try (Stream<Path> children = Files.list(object)) {
					body = "<atom:feed" + NAMESPACES + ">" + children.map(child -> entry(root, child, "")).collect(Collectors.joining()) + "</atom:feed>";
				}
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	// The object's id: stable for the same file or folder under the root
	private static String id(Path root, Path object) {
		return UUID.nameUUIDFromBytes(root.relativize(object).toString().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Entries carry only the object id in a bare cmis:propertyId, whereas a CMIS AtomPub entry
	 * wraps the object's properties in cmisra:object and also holds links.
	 */
	private static String entry(Path root, Path object, String namespaces) {
		return "<atom:entry" + namespaces + "><cmis:propertyId propertyDefinitionId=\"cmis:objectId\"><cmis:value>workspace://SpacesStore/"
				+ id(root, object) + "</cmis:value></cmis:propertyId></atom:entry>";
	}
}
