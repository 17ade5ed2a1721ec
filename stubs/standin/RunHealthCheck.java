package standin;

import com.wm.pkg.art.health.Indicators;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.json.JsonWriter;

/**
 * Stand-in for the server that loads the health indicator: takes the server home folder, loads its
 * state, runs the health check of Indicators and prints the Health as JSON.
 */
public final class RunHealthCheck {

	private RunHealthCheck() {
	}

	public static void main(String[] args) throws Exception {
		// Set before Indicators loads, which fixes its WmAS400 config path then.
		System.setProperty("server.home", args[0]);
		ServerState.load(new File(args[0]));
		Health.Builder builder = new Health.Builder();
		new Indicators().doHealthCheck(builder);
		Health health = builder.build();
		System.out.println(JsonWriter.standard().writeToString(
				new TreeMap<>(Map.of("status", health.getStatus().getCode(), "details", health.getDetails()))));
	}
}
