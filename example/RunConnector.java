// The engine's part and no more: hands the connector and the setterName=value pairs to ConnectorExecutor, and prints its outputs.
import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

public class RunConnector {

	public static void main(String[] args) throws Exception {
		Map<String, Object[]> inputs = new HashMap<String, Object[]>();
		for (String arg : args) {
			// Splits at the first '=', so a value may itself contain '='; an argument without '='
			// makes substring throw.
			int equals = arg.indexOf('=');
			inputs.put(arg.substring(0, equals), new Object[] {arg.substring(equals + 1)});
		}
		System.out.println(ConnectorExecutor.executeConnector(new Evaluate_if_an_object_has_children(), inputs));
	}
}
