import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

// The application run under the stand-in agent: renders each line of standard input with $bean set.
public class Example {
	/**
	 * Templates reach this as $bean.name, and the reload test looks it up by this name.
	 */
	public String getName() {
		return "example";
	}

	public static void main(String[] args) throws Exception {
		Velocity.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// A fresh context and bean for each line keep a #set in one line from reaching the
			// next.
			VelocityContext context = new VelocityContext();
			context.put("bean", new Example());
			StringWriter out = new StringWriter();
			Velocity.evaluate(context, out, "example", line);
			System.out.println(out);
		}
	}
}
