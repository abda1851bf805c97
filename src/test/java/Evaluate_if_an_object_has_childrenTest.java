/*
 * Runs the connector end to end through ConnectorExecutor against a local HTTP server that serves
 * a temporary folder as the repository, started once for the class and stopped after it. Each test
 * builds the setter inputs through execute, which points them at the port the server was given,
 * and then checks either the result output or the exception thrown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.bonita.definition.activity.ConnectorExecutor;

import com.sun.net.httpserver.HttpServer;

// Runs the connector through the engine's ConnectorExecutor against the Alfresco stand-in in stubs/
public class Evaluate_if_an_object_has_childrenTest {

	@ClassRule
	public static TemporaryFolder repository = new TemporaryFolder();
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The folder name holds a space and an ampersand, so the path resolves only if the
		// connector encodes it in the query; Sites gets one child folder, and that folder gets one
		// file.
		new File(repository.newFolder("Sites", "a b&c"), "doc.txt").createNewFile();
		repository.newFolder("Empty");
		// Port 0 lets the system pick a free port, which execute reads back from the server
		// address.
		server = AlfrescoStub.start(repository.getRoot().toPath(), 0, "admin", "secret");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Map<String, Object> execute(String folder_path) throws Exception {
		Map<String, Object[]> inputs = new HashMap<String, Object[]>();
		inputs.put("setAlfresco_host", new Object[] {"localhost"});
		inputs.put("setAlfresco_port", new Object[] {String.valueOf(server.getAddress().getPort())});
		inputs.put("setAlfresco_username", new Object[] {"admin"});
		inputs.put("setAlfresco_password", new Object[] {"secret"});
		// A null path leaves the setter out entirely, so the connector's required-input check can
		// be tested.
		if (folder_path != null) {
			inputs.put("setFolder_path", new Object[] {folder_path});
		}
		return ConnectorExecutor.executeConnector(new Evaluate_if_an_object_has_children(), inputs);
	}

	@Test
	public void folderWithChildrenGivesTrue() throws Exception {
		assertEquals(true, execute("/Sites").get("result"));
		assertEquals(true, execute("/Sites/a b&c").get("result"));
	}

	@Test
	public void emptyFolderGivesFalse() throws Exception {
		assertEquals(false, execute("/Empty").get("result"));
	}

	@Test
	public void folderPathLeftOutIsRefused() {
		try {
			execute(null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("folder_path"));
		}
	}

	@Test(expected = Exception.class)
	public void pathTheServerDoesNotHoldFails() throws Exception {
		execute("/Missing");
	}
}
