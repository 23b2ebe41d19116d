/*
 * Integration tests that start real Quartz-backed runtimes through create, using SchedulerExample
 * as delegation and environment. Each test then polls with await for fires, statistics, listener
 * calls or report text. Every runtime a test creates is recorded in runtimes; the After method
 * stops them and clears the static statistic and execution listeners, so nothing carries over to
 * the next test. An hour:1 interval is used where a test needs a single early fire, sec:1 where it
 * needs repeats, and a far-future cron where it needs none.
 */
package org.garravio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.garravio.core.SchedulerRuntimeDelegation.ExecutionInfo;
import org.garravio.core.SchedulerRuntimeDelegation.StatisticType;
import org.garravio.example.SchedulerExample;
import org.junit.After;
import org.junit.Test;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.SchedulerRepository;

/**
 * Runs the runtime through SchedulerRuntime.create with the example's delegation, as a caller does.
 * The runtime's registries are static, so each test has its own runtime names and job uids.
 */
public class SchedulerRuntimeTest {

	/**
	 * Names to stop after the test. A runtime created without the create helper has to be added by
	 * hand, as create@ctx and reports.en are.
	 */
	private final List<String> runtimes = new ArrayList<String>();

	@After
	public void stopRuntimes() {
		// Stops by name, so a runtime also stopped inside the test body, such as jmx or stop.one,
		// is named here once more.
		for (String name : runtimes)
			SchedulerRuntime.stop(name);
		SchedulerRuntime.setStatisticListener(null);
		SchedulerRuntime.setExecutionListener(null);
	}

	/**
	 * The name is recorded before create is called, so a runtime is stopped afterwards even if a
	 * later step of the test throws.
	 */
	private SchedulerRuntime create(String name, SchedulerExample delegation) {
		runtimes.add(name);
		return SchedulerRuntime.create(name, delegation, "test");
	}

	/**
	 * Builds an interval job. A null action makes it a DB_PROCEDURE job, which also needs a target
	 * name; any other action makes it a JAVA job. It is static and package-level so that
	 * SchedulerFiltersTest can reuse it.
	 */
	static JobMetadata job(String uid, String interval, ScheduledAction action) {
		JobMetadata job = new JobMetadata(uid, action == null ? JobMetadata.ACTION_TYPE.DB_PROCEDURE : JobMetadata.ACTION_TYPE.JAVA);
		job.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		job.setTriggerExp(interval);
		job.setJobAction(action);
		return job;
	}

	/**
	 * Polls every 20 ms for up to 30 seconds and fails the test on timeout. An exception thrown by
	 * the condition propagates and fails the test at once.
	 */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline)
				fail("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Counts runs and records the count as the run's info, so the first run's info is "run 1". The
	 * statistics and report tests check that text.
	 */
	static class Counter implements ScheduledAction {
		final AtomicInteger runs = new AtomicInteger();

		public void onTime(ScheduledActionContext ctx) {
			ctx.setInfo("run " + runs.incrementAndGet());
		}
	}

	/** Collects the statistic events of every job, and the statistics of each job's last event. */
	private final Map<String, List<StatisticType>> events = new ConcurrentHashMap<String, List<StatisticType>>();
	/**
	 * Only the latest statistics of each job id are kept, so the assertions read the state after
	 * the last event.
	 */
	private final Map<String, SchedulerRuntime.JobStatistics> statistics = new ConcurrentHashMap<String, SchedulerRuntime.JobStatistics>();

	private void listenToStatistics() {
		SchedulerRuntime.setStatisticListener((jobMetadata, jobId, jobStatistics, type) -> {
			// The lists are synchronized because runs append to them while the test thread reads
			// them.
			events.computeIfAbsent(jobId, id -> Collections.synchronizedList(new ArrayList<StatisticType>())).add(type);
			statistics.put(jobId, jobStatistics);
		});
	}

	private boolean finished(String jobId) {
		// Used as the await condition before runEvents, so the copied list holds a run that has
		// ended.
		return events.containsKey(jobId) && events.get(jobId).contains(StatisticType.FINISEHD);
	}

	/** The events of one run of a job, after the ADDED event that the job may send while it runs. */
	private List<StatisticType> runEvents(String jobId) {
		// The copy leaves the recorded events untouched. remove drops only the first ADDED, and
		// the assert fails if no ADDED event was sent.
		List<StatisticType> run = new ArrayList<StatisticType>(events.get(jobId));
		assertTrue(jobId, run.remove(StatisticType.ADDED));
		return run;
	}

	@Test
	public void createRegistersTheRuntimeAndRunsTheEnvironmentsJobs() throws Exception {
		Counter counter = new Counter();
		// sec:1 makes the job fire repeatedly; one run is enough to pass.
		SchedulerRuntime runtime = create("create", new SchedulerExample(job("create.job", "sec:1", counter)));
		assertSame(runtime, SchedulerRuntime.getRegisteredScheduler("create"));
		await("the loaded job to run", () -> counter.runs.get() > 0);

		// The fourth argument "ctx" registers the runtime as create@ctx, so that is the name it
		// must be stopped by.
		runtimes.add("create@ctx");
		SchedulerRuntime.create("create", new SchedulerExample(), "test", "ctx");
		assertNotNull(SchedulerRuntime.getRegisteredScheduler("create@ctx"));
	}

	@Test
	public void createRefusesARegisteredNameAndAppliesTheCallersQuartzProperties() {
		SchedulerRuntime first = create("twice", new SchedulerExample());
		// A second create with a registered name throws and leaves the first runtime registered.
		assertThrows(IllegalStateException.class, () -> SchedulerRuntime.create("twice", new SchedulerExample(), "test"));
		assertSame(first, SchedulerRuntime.getRegisteredScheduler("twice"));

		Properties noThreads = new Properties();
		// A thread count of 0 makes create throw IllegalStateException. This shows that the
		// caller's Properties reach Quartz.
		noThreads.setProperty(SchedulerRuntime.QUARTZ_THREAD_POOL_COUNT_PROPERTY, "0");
		assertThrows(IllegalStateException.class,
				() -> SchedulerRuntime.create("no.threads", new SchedulerExample(), null, "test", null, noThreads));
	}

	@Test
	public void cronAndHourlyJobsFire() throws Exception {
		Counter cron = new Counter();
		Counter hourly = new Counter();
		// A Quartz cron whose first field is seconds. Every field is a wildcard, so the job fires
		// every second.
		JobMetadata cronJob = job("trigger.cron", "* * * * * ?", cron);
		cronJob.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		create("triggers", new SchedulerExample(cronJob, job("trigger.hourly", "hour:1", hourly)));
		await("both jobs to fire", () -> cron.runs.get() > 0 && hourly.runs.get() > 0);
	}

	@Test
	public void javaActionsRunWithOrWithoutTransactionAndRecordTheirInfo() throws Exception {
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// The uid is recorded only if getCurrent returns this same context, which proves registry
		// ran on the job's thread.
		ScheduledAction action = ctx -> ctx.setInfo(ScheduledActionContext.getCurrent() == ctx ? ctx.getJobMetadata().getUid() + " ran" : "no current context");
		JobMetadata auto = job("action.auto", "hour:1", action);
		JobMetadata manual = job("action.manual", "hour:1", action);
		// The auto job keeps the default transaction type and goes through runWithTransaction.
		// MANUAL goes through runWithoutTransaction.
		manual.setTxType(JobMetadata.TRANSACTION.MANUAL);
		SchedulerRuntime runtime = create("actions", new SchedulerExample(auto, manual) {
			@Override
			public void runWithTransaction(JobMetadata jobMetadata, Runnable run) {
				calls.add("with " + jobMetadata.getUid());
				run.run();
			}

			@Override
			public void runWithoutTransaction(JobMetadata jobMetadata, Runnable run) {
				calls.add("without " + jobMetadata.getUid());
				run.run();
			}
		});
		await("both infos in listJobs", () -> runtime.listJobs().contains("action.auto ran") && runtime.listJobs().contains("action.manual ran"));
		// Exactly two calls are expected: each hour:1 job ran once and took only the path that
		// matches its type.
		assertEquals(2, calls.size());
		assertTrue(calls.toString(), calls.containsAll(Arrays.asList("with action.auto", "without action.manual")));
	}

	@Test
	public void procedureJobCallsTheProcedure() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the whole JVM, so it may already hold
		// rows from another test. That is why the count is compared with its value before the job
		// starts.
		SchedulerExample.createDatabase();
		int before = ticks();
		JobMetadata tick = job("procedure.tick", "sec:1", null);
		// TICK() calls the alias that createDatabase defines.
		tick.setTargetName("TICK()");
		create("procedure", new SchedulerExample(tick));
		await("a row written by the procedure", () -> ticks() > before);
	}

	private static int ticks() throws Exception {
		// Opens its own connection to the same named in-memory database that the jobs use.
		try (Connection con = DriverManager.getConnection(SchedulerExample.DB_URL);
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM TICKS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void aNormalRunUpdatesStatisticsAndListeners() throws Exception {
		// The listener is set before create, so that every event of the first run is caught.
		listenToStatistics();
		List<String> listened = Collections.synchronizedList(new ArrayList<String>());
		SchedulerRuntimeDelegation.JobListener jobListener = new SchedulerRuntimeDelegation.JobListener() {
			public void beforeExecution(JobMetadata jobMetadata, ExecutionInfo lastExecutionInfo) {
				listened.add("before");
			}

			public void afterExecution(JobMetadata jobMetadata, ExecutionInfo executionInfo) {
				listened.add("after " + executionInfo.getStatus() + " " + executionInfo.getExecInfo());
			}
		};
		create("statistics", new SchedulerExample(job("statistics.job", "hour:1", new Counter())) {
			@Override
			public JobListener getJobListener() {
				return jobListener;
			}
		});
		// Waits for both the FINISEHD event and the second JobListener call. They arrive through
		// separate listeners, so neither one alone shows that the other has come.
		await("the run to finish", () -> finished("statistics.job") && listened.size() == 2);
		// With ADDED removed, one run gives exactly STARTED and then FINISEHD.
		assertEquals(Arrays.asList(StatisticType.STARTED, StatisticType.FINISEHD), runEvents("statistics.job"));
		SchedulerRuntime.JobStatistics stats = statistics.get("statistics.job");
		assertEquals(1, stats.getTotalExecutions());
		assertEquals(0, stats.getTotalErrors());
		assertEquals(ExecutionInfo.STATUS_NORMAL, stats.getStatus());
		assertEquals("run 1", stats.getInfo());
		assertNotNull(stats.getLastExecution());
		assertNotNull(stats.getNextExecution());
		assertEquals(Arrays.asList("before", "after " + ExecutionInfo.STATUS_NORMAL + " run 1"), listened);
	}

	@Test
	public void reportsAreInPortugueseOrEnglish() throws Exception {
		// Neither the runtime nor the job names a locale here, and the reports come out in
		// Portuguese.
		SchedulerRuntime portuguese = create("reports.pt", new SchedulerExample(job("reports.pt.job", "hour:1", new Counter())));
		await("the Portuguese report of a run", () -> portuguese.listJobs().contains("Total de execu\u00e7\u00f5es: 1"));
		String jobs = portuguese.listJobs();
		// A job with no description prints the text 'null' in quotes.
		assertTrue(jobs, jobs.contains("uid: reports.pt.job, descri\u00e7\u00e3o: 'null'\n"));
		assertTrue(jobs, jobs.contains("gatilho: intervalo -> 'hour:1'\n"));
		assertTrue(jobs, jobs.contains("Status: [Normal]\nInforma\u00e7\u00f5es da execu\u00e7\u00e3o: \nrun 1\n"));
		assertEquals("Nenhum job em execu\u00e7\u00e3o.\n", portuguese.listRunningJobs());

		// started tells the test that the job is inside its action. release holds the job there so
		// that listRunningJobs can be read while it runs.
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		JobMetadata blocking = new JobMetadata("reports.en.job", JobMetadata.ACTION_TYPE.JAVA, SchedulerRuntime.Locale.EN_US);
		blocking.setTriggerType(JobMetadata.TRIGGER_TYPE.TIME_INTERVAL);
		blocking.setTriggerExp("hour:1");
		blocking.setJobAction(ctx -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		runtimes.add("reports.en");
		// Both the job and the runtime are given EN_US, so every label of the report is English.
		SchedulerRuntime english = SchedulerRuntime.create("reports.en", new SchedulerExample(blocking), SchedulerRuntime.Locale.EN_US, "test");
		assertTrue(started.await(30, TimeUnit.SECONDS));
		String running = english.listRunningJobs();
		// The job is released right after reading and before the assertions, so a failing
		// assertion never leaves it blocked.
		release.countDown();
		// A running job is listed with its number, uid, description, start time and its thread's
		// stack trace.
		assertTrue(running, running.startsWith("#1\nuid: reports.en.job, description: 'null'\nStarted at: "));
		assertTrue(running, running.contains("\nStack trace:\n\t"));
		await("the English report of a run", () -> english.listJobs().contains("Total executions: 1"));
		jobs = english.listJobs();
		assertTrue(jobs, jobs.startsWith("Registered jobs:\n#1\nuid: reports.en.job, description: 'null'\naction: java -> 'null'\ntrigger: interval -> 'hour:1'\n"));
		assertTrue(jobs, jobs.contains("Status: [Normal]\nExecution info: \n"));
		// Once the run has ended, the running report falls back to the empty-list message.
		await("no running job", () -> english.listRunningJobs().equals("No job running.\n"));
	}

	@Test
	public void jobsAreStoppedStartedAndRefreshed() {
		// Jobs that do not fire while the test runs, so that none is replaced during a run.
		SchedulerExample environment = new SchedulerExample(idle("control.job"));
		SchedulerRuntime runtime = create("control", environment);
		// stopJob removes the job from the schedule, and startJob schedules it again from the
		// environment.
		runtime.stopJob("control.job");
		assertEquals("Nenhum job registrado.\n", runtime.listJobs());
		runtime.startJob("control.job");
		assertTrue(runtime.listJobs().contains("uid: control.job,"));

		// refreshJob reloads the uid from the environment. A changed entry replaces the scheduled
		// job, and a missing entry unschedules it.
		JobMetadata replaced = idle("control.job");
		replaced.setDescription("replaced");
		environment.jobs.put("control.job", replaced);
		runtime.refreshJob("control.job");
		assertTrue(runtime.listJobs().contains("'replaced'"));
		environment.jobs.remove("control.job");
		runtime.refreshJob("control.job");
		assertEquals("Nenhum job registrado.\n", runtime.listJobs());

		// refreshAllJobs picks up a job added to the environment after create.
		environment.jobs.put("control.added", idle("control.added"));
		runtime.refreshAllJobs();
		assertTrue(runtime.listJobs().contains("uid: control.added,"));
	}

	private static JobMetadata idle(String uid) {
		// In Quartz's seconds-first format this cron means midnight on 1 January 2099.
		JobMetadata job = job(uid, "0 0 0 1 1 ? 2099", new Counter());
		job.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		return job;
	}

	@Test
	public void userJobsArePausedAndResumed() throws Exception {
		listenToStatistics();
		Counter counter = new Counter();
		JobMetadata userJob = job("pause.job", "sec:1", counter);
		// Marked as not internal, the kind of job that pause and resume are checked on here.
		userJob.setIsInternal(false);
		create("pause", new SchedulerExample(userJob));
		await("the first run", () -> counter.runs.get() > 0);
		// Read with the uid prefixed by "trigger:" in Quartz's default group. The state is then
		// read straight from Quartz's repository under the runtime's name.
		TriggerKey trigger = TriggerKey.triggerKey("trigger:pause.job");

		// pauseJobInSchedules is static and gets only the uid.
		SchedulerRuntime.pauseJobInSchedules("pause.job");
		assertEquals(Trigger.TriggerState.PAUSED, SchedulerRepository.getInstance().lookup("pause").getTriggerState(trigger));
		assertTrue(events.get("pause.job").contains(StatisticType.PAUSED));
		// A paused job reports no next execution.
		assertNull(statistics.get("pause.job").getNextExecution());
		// The count is taken while the job is paused, so the final await needs a run that happens
		// after resuming.
		int runs = counter.runs.get();

		SchedulerRuntime.resumeJob("pause.job");
		assertNotEquals(Trigger.TriggerState.PAUSED, SchedulerRepository.getInstance().lookup("pause").getTriggerState(trigger));
		assertTrue(events.get("pause.job").contains(StatisticType.RESUMED));
		await("a run after resuming", () -> counter.runs.get() > runs);
	}

	@Test
	public void runtimesAreManagedOverJmx() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		create("jmx", new SchedulerExample(job("jmx.job", "hour:1", new Counter())));
		ObjectName name = new ObjectName("Scheduler:type=jmx");
		assertTrue(((String) server.invoke(name, "listJobs", null, null)).contains("uid: jmx.job,"));
		// Stopping the runtime unregisters its MBean.
		SchedulerRuntime.stop("jmx");
		assertFalse(server.isRegistered(name));

		// A non-null getJmxName is used as the object name as given.
		create("jmx.named", new SchedulerExample() {
			@Override
			public String getJmxName() {
				return "Test:type=named";
			}
		});
		assertTrue(server.isRegistered(new ObjectName("Test:type=named")));
	}

	@Test
	public void stoppedRuntimesRunNoMore() {
		SchedulerRuntime all = create("stop.all", new SchedulerExample());
		// stopAllJobs stops every registered runtime, and listJobs on one of them then throws
		// IllegalStateException.
		SchedulerRuntime.stopAllJobs();
		assertThrows(IllegalStateException.class, all::listJobs);

		SchedulerRuntime one = create("stop.one", new SchedulerExample());
		one.stop();
		// Stopping the instance also unregisters its name, so the same name can be created again
		// below; the After method stops that runtime by name.
		assertNull(SchedulerRuntime.getRegisteredScheduler("stop.one"));
		assertThrows(IllegalStateException.class, one::listJobs);
		SchedulerRuntime.create("stop.one", new SchedulerExample(), "test");
	}

	@Test
	public void jobsWithBadTriggersOrNothingToRunAreRefused() {
		// Each job is bad in one way: an empty trigger, an unparsable cron, an interval with an
		// unknown unit, trigger type 7 which the runtime does not accept, a Java job with no
		// action, and a procedure job with no target.
		JobMetadata emptyTrigger = job("refused.empty", "", new Counter());
		JobMetadata badCron = job("refused.cron", "every day", new Counter());
		badCron.setTriggerType(JobMetadata.TRIGGER_TYPE.CRON);
		JobMetadata badInterval = job("refused.interval", "xsec:1", new Counter());
		JobMetadata unknownTrigger = job("refused.type", "sec:1", new Counter());
		unknownTrigger.setTriggerType(7);
		JobMetadata noAction = new JobMetadata("refused.action", JobMetadata.ACTION_TYPE.JAVA);
		noAction.setTriggerExp("* * * * * ?");
		JobMetadata noTarget = job("refused.target", "sec:1", null);
		SchedulerExample environment = new SchedulerExample(emptyTrigger, badCron, badInterval, unknownTrigger, noAction, noTarget);
		SchedulerRuntime runtime = create("refused", environment);
		for (String uid : environment.jobs.keySet())
			assertThrows(uid, IllegalStateException.class, () -> runtime.startJob(uid));
		assertEquals("Nenhum job registrado.\n", runtime.listJobs());
	}

	@Test
	public void failedRunsAreErrorRunsCountedOnce() throws Exception {
		listenToStatistics();
		JobMetadata throwing = job("error.thrown", "hour:1", ctx -> {
			throw new IllegalStateException("thrown");
		});
		JobMetadata reporting = job("error.reported", "hour:1",
				ctx -> SchedulerRuntime.JobDelegation.registryError(ctx.getJobMetadata().getUid(), new Exception("reported")));
		JobMetadata failingCall = job("error.call", "hour:1", null);
		// Calling a procedure that does not exist makes the run fail.
		failingCall.setTargetName("NO_SUCH_PROCEDURE()");
		SchedulerRuntime runtime = create("errors", new SchedulerExample(throwing, reporting, failingCall));
		for (String uid : Arrays.asList("error.thrown", "error.reported", "error.call")) {
			await(uid + " to finish", () -> finished(uid));
			// Each kind of failure gives STARTED, ERROR, FINISEHD and counts one error, never two.
			assertEquals(uid, Arrays.asList(StatisticType.STARTED, StatisticType.ERROR, StatisticType.FINISEHD), runEvents(uid));
			assertEquals(uid, ExecutionInfo.STATUS_ERROR, statistics.get(uid).getStatus());
			assertEquals(uid, 1, statistics.get(uid).getTotalErrors());
		}
		String jobs = runtime.listJobs();
		assertTrue(jobs, jobs.contains("Status: [Erro]\nInforma\u00e7\u00f5es da execu\u00e7\u00e3o: java.lang.Exception: reported\n"));
	}

	@Test
	public void executionListenerVetoesOnlyUserJobs() throws Exception {
		Map<String, AtomicInteger> asked = new ConcurrentHashMap<String, AtomicInteger>();
		SchedulerRuntime.setExecutionListener(jobMetadata -> {
			asked.computeIfAbsent(jobMetadata.getUid(), uid -> new AtomicInteger()).incrementAndGet();
			return false;
		});
		Counter user = new Counter();
		Counter internal = new Counter();
		JobMetadata userJob = job("veto.user", "sec:1", user);
		userJob.setIsInternal(false);
		create("veto", new SchedulerExample(userJob, job("veto.internal", "sec:1", internal)));
		// A second question about the user job comes after its first fire has ended.
		await("two fires of each job", () -> internal.runs.get() > 0 && asked.containsKey("veto.user") && asked.get("veto.user").get() > 1);
		// The internal job ran even though the listener returned false. The user job was asked
		// about more than once and never ran.
		assertEquals(0, user.runs.get());
	}

	@Test
	public void jobsThatMayNotBeFinalizedPausedOrResumedAreRefused() throws Exception {
		JobMetadata internal = job("kept.job", "hour:1", new Counter());
		// With canFinalize false, stopJob throws and leaves the job listed, and pausing and
		// resuming are refused as well.
		internal.setCanFinalize(false);
		SchedulerRuntime runtime = create("kept", new SchedulerExample(internal));
		assertThrows(RuntimeException.class, () -> runtime.stopJob("kept.job"));
		assertTrue(runtime.listJobs().contains("uid: kept.job,"));
		assertThrows(Exception.class, () -> SchedulerRuntime.pauseJobInSchedules("kept.job"));
		assertThrows(Exception.class, () -> SchedulerRuntime.resumeJob("kept.job"));
	}

	@Test
	public void jobsRunBetweenLoginAndLogoutUnderTheCallbackClassLoader() throws Exception {
		// An empty URLClassLoader, used only as an identity that the action compares against.
		ClassLoader callbackLoader = new URLClassLoader(new URL[0]);
		List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		JobMetadata job = job("login.job", "hour:1",
				ctx -> steps.add(Thread.currentThread().getContextClassLoader() == callbackLoader ? "run in callback loader" : "run"));
		// Login data makes the runtime call login before the run and logout after it.
		job.setLoginData("user");
		create("login", new SchedulerExample(job) {
			@Override
			public ClassLoader getCallbackClassLoader(String jobUid) {
				return callbackLoader;
			}

			@Override
			public void login(JobMetadata jobMetadata) {
				steps.add("login");
			}

			@Override
			public void logout(JobMetadata jobMetadata) {
				steps.add("logout");
			}
		});
		await("the logout", () -> steps.contains("logout"));
		// The exact order is login, then the action under the callback loader, then logout.
		assertEquals(Arrays.asList("login", "run in callback loader", "logout"), steps);
	}
}
