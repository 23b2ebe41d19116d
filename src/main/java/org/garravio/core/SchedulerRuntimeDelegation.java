/*
 * Contracts between the runtime and its host. The delegation supplies the environment, the JMX
 * name, the callback class loader and an optional job listener. The environment loads jobs and
 * wraps each run in login, connection and transaction handling. The listener interfaces report run
 * and statistic events, and ExecutionInfo carries one run's outcome to them.
 */
package org.garravio.core;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;

/**
 * What the application that embeds the runtime implements and hands to SchedulerRuntime.create.
 */
public interface SchedulerRuntimeDelegation {

	/**
	 * SchedulerExample returns itself, because it is both the delegation and the environment.
	 */
	Environment getEnvironment();

	/**
	 * The MBean's object name, or null for "Scheduler:type=" followed by the runtime's name.
	 */
	String getJmxName();

	/**
	 * The context class loader while the job's code runs, or null to keep the current one. The
	 * uid is null for work on all jobs.
	 */
	ClassLoader getCallbackClassLoader(String jobUid);

	/**
	 * Null when nothing listens.
	 */
	JobListener getJobListener();

	/**
	 * Holds the jobs and runs them.
	 */
	interface Environment {

		/**
		 * Null when the environment has no such job.
		 */
		JobMetadata loadJob(String jobUid);

		Collection<JobMetadata> loadJobs();

		/**
		 * The connection on which a procedure job is called; closed after the call.
		 */
		ConnectionHolder getConnectionHolder(JobMetadata jobMetadata) throws Exception;

		/**
		 * Called before a job whose metadata has login data.
		 */
		void login(JobMetadata jobMetadata) throws Exception;

		/**
		 * Paired with login. The tests expect the order login, action, logout.
		 */
		void logout(JobMetadata jobMetadata) throws Exception;

		/**
		 * Runs a job of TRANSACTION.AUTO inside a transaction.
		 */
		void runWithTransaction(JobMetadata jobMetadata, Runnable action) throws Exception;

		/**
		 * Runs a job of TRANSACTION.MANUAL.
		 */
		void runWithoutTransaction(JobMetadata jobMetadata, Runnable action) throws Exception;
	}

	/**
	 * Wraps the connection of one procedure call. An implementation that opens a connection per
	 * holder releases it in close.
	 */
	interface ConnectionHolder {

		Connection get() throws Exception;

		void close();
	}

	/**
	 * The two calls bracket each run. In the tests, afterExecution receives the status and the
	 * info the action set.
	 */
	interface JobListener {

		/**
		 * @param lastExecutionInfo the job's previous run
		 */
		void beforeExecution(JobMetadata jobMetadata, ExecutionInfo lastExecutionInfo);

		void afterExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo);
	}

	/**
	 * Set for all runtimes at once through the static SchedulerRuntime.setStatisticListener. Each
	 * event carries the job's statistics as they stand after it.
	 */
	interface StatisticListener {

		/**
		 * @param jobMetadata null on PAUSED and RESUMED
		 */
		void onStatisticChanged(JobMetadata jobMetadata, String jobId, SchedulerRuntime.JobStatistics statistics, StatisticType type);
	}

	/**
	 * Set through the static SchedulerRuntime.setExecutionListener. The tests show that an
	 * internal job still runs when this returns false.
	 */
	interface ExecutionListener {

		/**
		 * False skips the run of a job that is not internal.
		 */
		boolean canExecute(JobMetadata jobMetadata);
	}

	/**
	 * As the tests check, a clean run sends STARTED then FINISEHD, and a failed run sends STARTED,
	 * ERROR, FINISEHD. An ADDED event may also arrive while a job runs.
	 */
	enum StatisticType {
		ADDED, STARTED, ERROR, FINISEHD, PAUSED, RESUMED
	}

	/**
	 * The outcome of one run.
	 */
	class ExecutionInfo {

		/**
		 * The English report prints 0 as Normal, and the Portuguese report prints 1 as Erro. A run
		 * counts as an error when its action throws, when its procedure call fails, or when it
		 * calls registryError.
		 */
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_ERROR = 1;

		private final int status;
		private final Throwable error;
		private final Date startTime;
		private final long duration;
		private final Date nextFire;
		private final String execInfo;

		public ExecutionInfo(int status, Throwable error, Date startTime, long duration, Date nextFire, String execInfo) {
			this.status = status;
			this.error = error;
			this.startTime = startTime;
			this.duration = duration;
			this.nextFire = nextFire;
			this.execInfo = execInfo;
		}

		public int getStatus() {
			return status;
		}

		public Throwable getError() {
			return error;
		}

		public Date getStartTime() {
			return startTime;
		}

		/**
		 * In milliseconds; -1 before the job's first run.
		 */
		public long getDuration() {
			return duration;
		}

		public Date getNextFire() {
			return nextFire;
		}

		/**
		 * The text the action recorded with ScheduledActionContext.setInfo.
		 */
		public String getExecInfo() {
			return execInfo;
		}
	}
}
