/*
 * One object acts as both the delegation and the environment. Jobs live in a public ordered map
 * that loadJob and loadJobs read on each call, so tests change the job set by editing the map and
 * refreshing. Each procedure job gets a new H2 connection inside its holder, and the holder closes
 * it. login, logout and the two transaction hooks do no more than run the action, and tests
 * subclass them to observe calls.
 */
package org.garravio.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.garravio.core.JobMetadata;
import org.garravio.core.ScheduledAction;
import org.garravio.core.ScheduledActionContext;
import org.garravio.core.SchedulerRuntime;
import org.garravio.core.SchedulerRuntimeDelegation;

/**
 * The caller's part: a delegation and environment over a few jobs and an in-memory H2 database.
 * main runs a Java job every second and a procedure job on a CRON expression, then prints listJobs.
 */
public class SchedulerExample implements SchedulerRuntimeDelegation, SchedulerRuntimeDelegation.Environment {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so the table and alias made by createDatabase persist.
	 */
	public static final String DB_URL = "jdbc:h2:mem:scheduler-example;DB_CLOSE_DELAY=-1";

	/**
	 * Keyed by uid. A later job with the same uid replaces the earlier one but keeps its first
	 * position.
	 */
	public final Map<String, JobMetadata> jobs = new LinkedHashMap<String, JobMetadata>();

	public SchedulerExample(JobMetadata... jobs) {
		for (JobMetadata job : jobs)
			this.jobs.put(job.getUid(), job);
	}

	/**
	 * Creates the table TICKS and the procedure TICK, which adds a row to it.
	 */
	public static void createDatabase() throws SQLException {
		try (Connection con = DriverManager.getConnection(DB_URL); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS TICKS(AT TIMESTAMP)");
			// H2 binds the alias TICK to the static method tick below and passes its own
			// connection as that method's leading Connection parameter.
			st.execute("CREATE ALIAS IF NOT EXISTS TICK FOR '" + SchedulerExample.class.getName() + ".tick'");
		}
	}

	/**
	 * Called by H2 through the TICK alias, on the connection that runs the call.
	 */
	public static void tick(Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate("INSERT INTO TICKS VALUES (CURRENT_TIMESTAMP)");
		}
	}

	public Environment getEnvironment() {
		return this;
	}

	public String getJmxName() {
		return null;
	}

	public ClassLoader getCallbackClassLoader(String jobUid) {
		return null;
	}

	public JobListener getJobListener() {
		return null;
	}

	public JobMetadata loadJob(String jobUid) {
		return jobs.get(jobUid);
	}

	public Collection<JobMetadata> loadJobs() {
		// Returns a copy, so later edits to the map do not change a collection the runtime already
		// holds.
		return new ArrayList<JobMetadata>(jobs.values());
	}

	public ConnectionHolder getConnectionHolder(JobMetadata jobMetadata) throws SQLException {
		// Each holder opens its own connection. close wraps SQLException in IllegalStateException
		// because ConnectionHolder.close declares no checked exception.
		final Connection con = DriverManager.getConnection(DB_URL);
		return new ConnectionHolder() {
			public Connection get() {
				return con;
			}

			public void close() {
				try {
					con.close();
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * Does nothing; tests override login and logout to record the order of calls.
	 */
	public void login(JobMetadata jobMetadata) {
	}

	public void logout(JobMetadata jobMetadata) {
	}

	/**
	 * Runs the action directly on the calling thread with no transaction, exactly as
	 * runWithoutTransaction does.
	 */
	public void runWithTransaction(JobMetadata jobMetadata, Runnable action) {
		action.run();
	}

	public void runWithoutTransaction(JobMetadata jobMetadata, Runnable action) {
		action.run();
	}

	public static void main(String[] args) throws Exception {
		createDatabase();
		// EN_US is given to the jobs as well as the runtime, so the printed report is English
		// throughout.
		JobMetadata hello = new JobMetadata("example.hello", JobMetadata.ACTION_TYPE.JAVA, SchedulerRuntime.Locale.EN_US);
		hello.setDescription("Says hello every second");
		hello.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		hello.setTriggerExp("sec:1");
		hello.setJobAction(new ScheduledAction() {
			public void onTime(ScheduledActionContext ctx) {
				ctx.setInfo("Hello at " + new Date());
			}
		});
		JobMetadata tick = new JobMetadata("example.tick", JobMetadata.ACTION_TYPE.DB_PROCEDURE, SchedulerRuntime.Locale.EN_US);
		tick.setDescription("Calls the procedure TICK every second");
		tick.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		tick.setTriggerExp("* * * * * ?");
		tick.setTargetName("TICK()");

		SchedulerRuntime runtime = SchedulerRuntime.create("example", new SchedulerExample(hello, tick), SchedulerRuntime.Locale.EN_US, "example");
		// Waits 3.5 seconds so that both every-second jobs fire a few times before the report is
		// printed.
		Thread.sleep(3500);
		System.out.println(runtime.listJobs());
		SchedulerRuntime.stop("example");
	}
}
