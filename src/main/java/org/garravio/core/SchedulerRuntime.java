/*
 * Runs named Quartz schedulers whose jobs come from a delegated environment, turning each job
 * definition into a Quartz job with a cron or fixed-interval trigger. A JobDelegation runs each
 * job, calling either a Java action or a database stored procedure. A static registry of runtimes,
 * per-uid statistics and the set of user-level job ids are shared by all runtimes. `create`
 * registers a runtime, starts Quartz, loads the jobs and then registers the MBean, and it undoes
 * the registration if any step fails. When a trigger fires, Quartz calls `JobDelegation.execute`,
 * which checks the execution listener, switches the classloader and runs `jobBody`, and `jobBody`
 * updates the statistics and notifies the listeners. Per-job state travels in a JobData object
 * stored in each JobDetail's data map.
 */
package org.garravio.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;

/**
 * Exposed over JMX: each instance is registered on the platform MBean server under `oName`, and
 * all instances share the static maps and listeners declared below.
 */
public class SchedulerRuntime<T> implements SchedulerRuntimeMBean {

	public static final String QUARTZ_THREAD_POOL_COUNT_PROPERTY = "org.quartz.threadPool.threadCount";
	/**
	 * Read once when the class loads, with "8" used when the system property is absent; `init`
	 * writes it before the caller's properties, so an explicit thread count in those properties
	 * overrides it.
	 */
	private static final String DEFAULT_CUCKOO_THREAD_POOL_COUNT = System.getProperty("cuckoo.scheduler.runtime.thread.pool.count", "8");
	
	
	private Scheduler scheduler;
	private String name;
	private SchedulerRuntimeDelegation runtimeDelegation;
	private static final Map<String, SchedulerRuntime> registeredSchedulers = Collections.synchronizedMap(new HashMap<String, SchedulerRuntime>());
	/**
	 * Maps a context filter to the uids its runtime loaded at startup; it is written only when
	 * `loadJobs` receives a non-null filter, and a repeated filter overwrites the earlier list.
	 */
	private static final Map<String, ArrayList<String>> registeredJobsCtx = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
	/**
	 * Keyed by job uid alone, so a uid scheduled in two runtimes shares a single statistics entry;
	 * entries outlive job replacement and deletion.
	 */
	private static Map<String, JobStatistics> jobStatistics = Collections.synchronizedMap(new HashMap<String, JobStatistics>());
	private LocaleStrings localeStrings = null;
	private static SchedulerRuntimeDelegation.StatisticListener statisticListener = null;
	private static SchedulerRuntimeDelegation.ExecutionListener executionListener = null;
	/**
	 * Holds the uids of non-internal jobs that `addJob` has processed; only these ids may be
	 * paused or resumed, and entries are only ever added.
	 */
	private static Map<String, Boolean> levelUserJobs = new HashMap<String, Boolean>();
	
	//Propriedade que faz o scheduler ser iniciado, mas não ira adicionar/agendar os Jobs automaticamente.
	public static boolean ignoreSchedule = false;
	
	//Filtrar os jobs à serem inicializados
	private static Set<String> onlyJobsFilter = new HashSet<String>();
	
	/**
	 * Consulted only while `ignoreSchedule` is true, to let the listed uids through anyway.
	 */
	private static Set<String> forceJobsFilter = new HashSet<String>();
	
	
	/**
	 * Instances are built only by the `create` factory, which fills the fields before `init` runs.
	 */
	protected SchedulerRuntime() {}

	/**
	 * Uses the PT_BR strings, no context filter and the default Quartz properties.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, String groupName) {
		return create(name, rt, null, groupName, null, null);
	}

	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, String groupName, String ctxFilter) {
		return create(name, rt, null, groupName, ctxFilter, null);
	}

	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, Locale locale, String groupName) {
		return create(name, rt, locale, groupName, null, null);
	}
	
	/**
	 * Removes the runtime from the registry first, then shuts Quartz down without waiting for
	 * running jobs and unregisters the MBean; checked failures are printed and wrapped.
	 */
	public static void stop(String schedulerName) {
		SchedulerRuntime scheduler = registeredSchedulers.remove(schedulerName);
		if(scheduler != null) {
			try {
				scheduler.scheduler.shutdown(false);
				scheduler.unregisterMBean(scheduler); 
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();				
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The name is made unique per context, the runtime is registered, Quartz is started with its
	 * jobs, and then the MBean is registered.
	 */
	public static SchedulerRuntime create(String name, SchedulerRuntimeDelegation rt, Locale locale, String groupName, String ctxFilter, Properties quartzProperties) {
		// Example: name "sched" with ctxFilter "app1" becomes "sched@app1"; if the name already
		// contains "app1", it stays as it is.
		name = ctxFilter != null && !name.contains(ctxFilter) ? name + "@" + ctxFilter : name;
		if (registeredSchedulers.containsKey(name))
			throw new IllegalStateException("Scheduler already registered: " + name);

		SchedulerRuntime instance = new SchedulerRuntime();
		if (locale != null)
			instance.localeStrings = new LocaleStrings(locale);
		else
			instance.localeStrings = new LocaleStrings(Locale.PT_BR);
		instance.runtimeDelegation = rt;
		instance.name = name;
		// The runtime is put in the registry before it starts, so the catch below must remove it
		// again.
		registeredSchedulers.put(name, instance);
		try {
			// Jobs are scheduled here and may fire before the MBean exists.
			instance.init(ctxFilter, quartzProperties);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// The computed name is kept in `oName` so that `unregisterMBean` removes the same
			// name.
			if (rt.getJmxName() == null)
				instance.oName = new ObjectName("Scheduler:type=" + name);
			else
				instance.oName = new ObjectName(rt.getJmxName());
			mbs.registerMBean(instance, instance.oName);
		} catch (Exception e) {
			// A runtime that fails to start is neither left registered nor left running.
			registeredSchedulers.remove(name);
			try {
				if (instance.scheduler != null)
					instance.scheduler.shutdown(false);
			} catch (Exception shutdownError) {
				e.addSuppressed(shutdownError);
			}
			// `init` wraps its failures in IllegalStateException, so they pass through unchanged;
			// JMX failures are wrapped here.
			throw e instanceof IllegalStateException ? (IllegalStateException) e : new IllegalStateException(e);
		}
		return instance;
	}

	private void init(String ctxFilter, Properties properties) {
		try {
			// Properties are layered: the bundled quartz.properties, then the instance name, then
			// the thread count, then the caller's properties, each overriding the one before.
			Properties originalProperties = getSchedulerFactoryProps();
			originalProperties.setProperty(QUARTZ_THREAD_POOL_COUNT_PROPERTY, DEFAULT_CUCKOO_THREAD_POOL_COUNT);
			if (properties != null) {
				originalProperties.putAll(properties);
			}
			SchedulerFactory schedFactory = new StdSchedulerFactory(originalProperties);			
			scheduler = schedFactory.getScheduler();
			// Quartz is started before the jobs are added, so each trigger begins firing as soon
			// as it is scheduled.
			scheduler.start();
			log("initialized, schedulerName: " + name + " schedulerHashCode: " + scheduler.hashCode());			
			loadJobs(ctxFilter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes to standard output, tagged with the runtime's class name.
	 */
	private void log(String msg) {
		System.out.println("[Cuckoo: " + this.getClass().getName() + "] " + msg);
	}

	// Removes the job from the scheduler without checking whether it can be finalized
	public void stopJobInternal(final String jobUid) {
		// `deleteJob` removes the job together with its triggers; the call runs under the job's
		// callback classloader.
		CodeBlock cb = new CodeBlock() {
			public Object call() {
				try {
					log("Stopping job '" + jobUid + "'...");
					scheduler.deleteJob(JobKey.jobKey(jobUid));
					return null;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		doWithCallbacksClassloader(cb, jobUid);
	}

	/**
	 * Does nothing if the uid is not scheduled, throws if the job's metadata forbids finalizing,
	 * and otherwise deletes the job.
	 */
	public void stopJob(final String jobUid) {
		try {
			JobKey jobKey = JobKey.jobKey(jobUid);
			JobDetail jd = scheduler.getJobDetail(jobKey);
			if (jd == null)
				return;
			JobData jobData = JobData.get(jd);
			JobMetadata jbm = jobData.jobMetadata;
			if (!jbm.canFinalize())
				throw new RuntimeException("Nï¿½o ï¿½ posssï¿½vel finalizar este tipo de job.");

			stopJobInternal(jobUid);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shuts down the Quartz scheduler of every registered runtime without waiting; the runtimes
	 * stay in the registry with their MBeans, and the first failure stops the loop.
	 */
	public static void stopAllJobs() {
		try {
			for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
				if (scheduler.scheduler != null)
					scheduler.scheduler.shutdown(false);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adiciona um Job da implementação do Environment para dentro do Quartz
	 * Scheduler
	 */
	public void startJob(final String jobUid) {
		// The environment supplies the definition; a null result is ignored by the private
		// overload.
		startJob(getEnvironment().loadJob(jobUid));
	}

	/**
	 * Runs `addJob` under the job's callback classloader, so any failure comes out as
	 * IllegalStateException.
	 */
	private void startJob(final JobMetadata jbm) {
		if(jbm == null) return;
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				addJob(jbm);
				return null;
			}
		}, jbm.getUid());
	}

	/**
	 * Accepts only user-level ids. It pauses the key in every registered runtime that has it, then
	 * clears the statistics' next execution and notifies the listener with null metadata and
	 * whatever statistics entry exists, which may be null.
	 */
	public static void pauseJobInSchedules(String jobId) throws Exception {
		if (!levelUserJobs.containsKey(jobId))
			throw new Exception("Job interno nï¿½o pode ser pausado.");
		
		for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
			if (scheduler.scheduler != null) {
				JobKey jobKey = JobKey.jobKey(jobId);
				if (scheduler.scheduler.checkExists(jobKey))
					scheduler.scheduler.pauseJob(jobKey);
			}
		}
		updateJobStatusStatistics(jobId, SchedulerRuntimeDelegation.StatisticType.PAUSED);
		if (statisticListener != null) {
			statisticListener.onStatisticChanged(null,
																				 jobId, jobStatistics.get(jobId),
					                             SchedulerRuntimeDelegation.StatisticType.PAUSED);
		}
	}

	/**
	 * For each runtime holding the job, `triggerJob` fires it once at once and `resumeJob` then
	 * restores its regular triggers; the statistics' next execution is set to the current time.
	 */
	public static void resumeJob(String jobId) throws Exception {
		if (!levelUserJobs.containsKey(jobId))
			throw new Exception("Job interno nï¿½o pode ser iniciado manualmente.");
		
		for (SchedulerRuntime<?> scheduler : registeredSchedulers.values()) {
			if (scheduler.scheduler != null) {
				JobKey jobKey = JobKey.jobKey(jobId);
				if (scheduler.scheduler.checkExists(jobKey)) {
					scheduler.scheduler.triggerJob(jobKey);
					scheduler.scheduler.resumeJob(jobKey);
				}
			}
		}
		updateJobStatusStatistics(jobId, SchedulerRuntimeDelegation.StatisticType.RESUMED);
		if (statisticListener != null) {
			statisticListener.onStatisticChanged(null,	jobId, jobStatistics.get(jobId),
												 SchedulerRuntimeDelegation.StatisticType.RESUMED);
		}
	}

	/**
	 * Reloads one definition: if it is gone, the job is deleted; otherwise `addJob` replaces the
	 * scheduled copy.
	 */
	public void refreshJob(final String jobUid) {
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				JobMetadata jbm = getEnvironment().loadJob(jobUid);
				if (jbm == null)
					stopJobInternal(jobUid);
				else
					addJob(jbm);
				return null;
			}
		}, jobUid);
	}

	/**
	 * `clear` wipes every job and trigger in this Quartz scheduler, including jobs added by hand,
	 * and then all definitions are added again. Because this reload passes no context filter,
	 * `registeredJobsCtx` is not updated; it runs under the classloader returned for a null uid.
	 */
	public void refreshAllJobs() {
		doWithCallbacksClassloader(new CodeBlock() {
			public Object call() {
				getEnvironment().loadJobs();
				try {
					scheduler.clear();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				loadJobs();
				return null;
			}
		}, null);
	}

	public static SchedulerRuntime getRegisteredScheduler(String name) {
		return registeredSchedulers.get(name);
	}

	/**
	 * Quartz's no-argument `shutdown` does not wait for running jobs.
	 */
	public void stop() {
		try {
			log("shutdown");
			registeredSchedulers.remove(name);
			scheduler.shutdown();
			unregisterMBean(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The environment is asked for on every call instead of being cached; a null environment makes
	 * the calling operation fail.
	 */
	private SchedulerRuntimeDelegation.Environment getEnvironment() {
		SchedulerRuntimeDelegation.Environment env = runtimeDelegation.getEnvironment();
		if (env == null)
			throw new IllegalStateException("Null Environment reference on scheduler runtime.");
		return env;
	}

	private void loadJobs() {
		loadJobs(null);
	}

	/**
	 * Each definition is added on its own, so one failure is logged and the rest still load. A uid
	 * is recorded for the context even when adding it fails or a filter skips it.
	 */
	private void loadJobs(String ctxFilter) {
		Collection<JobMetadata> jobs = getEnvironment().loadJobs();
		ArrayList<String> jobsPerCtx = new ArrayList<String>();
		for (JobMetadata jbm : jobs) {
			jobsPerCtx.add(jbm.getUid());
			try {
				startJob(jbm);
			} catch (Exception e) {
				log("Error initializing job '" + jbm.getUid() + "': " + e.getMessage());
				e.printStackTrace();
			}
		}

		if (ctxFilter != null)
			registeredJobsCtx.put(ctxFilter, jobsPerCtx);
	}

	/**
	 * Sets the thread's context classloader to the loader the delegation returns for the uid and
	 * restores the previous loader in `finally`, even when the call throws. When that loader is
	 * null, the block runs on the current loader. Every exception leaves here wrapped in a new
	 * IllegalStateException.
	 */
	private Object doWithCallbacksClassloader(CodeBlock codeBlock,String jobUid) {
		try {
			ClassLoader cl = runtimeDelegation.getCallbackClassLoader(jobUid);
			if (cl != null) {
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
				try {
					Thread.currentThread().setContextClassLoader(cl);
					return codeBlock.call();
				} finally {
					Thread.currentThread().setContextClassLoader(oldClassLoader);
				}
			} else
				return codeBlock.call();
		} catch (Exception e) {
			throwUnchecked(e);
			// Never reached, because `throwUnchecked` always throws; the return only satisfies the
			// compiler.
			return null;
		}
	}

	/**
	 * Always throws, wrapping the cause, including an IllegalStateException, in a new
	 * IllegalStateException.
	 */
	private static void throwUnchecked(Throwable e) {
		throw new IllegalStateException(e);
	}

	/**
	 * Filters are applied in order: the `ignoreSchedule` gate first, then `onlyJobsFilter`.
	 * Example: with `ignoreSchedule` true, force set {A} and only set {B}, job A passes the first
	 * check but is skipped by the second.
	 */
	private void addJob(JobMetadata jbm) {

		// Trecho utilizado para nï¿½o agendar nenhum job, apenas para
		// inicializar o scheduler.
		if (ignoreSchedule) {			
			if (forceJobsFilter.isEmpty() || !forceJobsFilter.contains(jbm.getUid())) {
				log("Job " + jbm.getUid() + " sera ignorado pois o schedule esta desabilitado.");
				return;
			} else {
				log("Job " + jbm.getUid() + " sendo adicionado forÃ§adamente.");
			}
		}

		if (onlyJobsFilter.size() > 0) {
			if (onlyJobsFilter.contains(jbm.getUid())) {
				// OK
			} else {
				log("Job " + jbm.getUid() + " ignorado pelo onlyJobFilter.");
				return;
			}
		}

		// The job key is the bare uid in the default group; JobData is put into the detail's data
		// map so that execute and the listings can reach the runtime and the definition.
		JobDetail jobd = JobBuilder.newJob(JobDelegation.class).withIdentity(jbm.getUid()).build();
		JobData jobData = new JobData();
		jobData.env = getEnvironment();
		jobData.jobMetadata = jbm;
		jobData.schedRuntime = this;
		jobData.inject(jobd);

		ScheduleBuilder<?> scheduleBuilder = null;
		String timeExpression = jbm.getTriggerExp();
		if (timeExpression == null || timeExpression.length() == 0)
			throw new IllegalStateException("Trigger expression is empty on job '" + jbm.getUid() + "'");
		// The job is marked pausable before its trigger and action are checked, so a user job that
		// fails validation still counts as user-level.
		if (!jbm.isInternal())
			levelUserJobs.put(jbm.getUid(), true);

		switch (jbm.getTriggerType()) {
			case JobMetadata.TRIGGER_TYPE.CRON : {
				try {
					CronExpression.validateExpression(timeExpression);
				} catch (Exception e) {
					throw new IllegalStateException("Invalid CRON expression", e);
				}
				scheduleBuilder = CronScheduleBuilder.cronSchedule(timeExpression);
				break;
			}
			case JobMetadata.TRIGGER_TYPE.TIME_INTERVAL : {
				// The expression has the form unit:count, in any case. Example: "Min:15" gives the
				// unit "min" and the count 15, which becomes `repeatMinutelyForever(15)`. The
				// regex allows digits only, but a count too large for an int makes `parseInt`
				// throw NumberFormatException.
				Pattern regex = Pattern.compile("^(sec|min|hour):\\d+$", Pattern.CASE_INSENSITIVE);
				if (!regex.matcher(timeExpression).find())
					throw new IllegalStateException("Invalid trigger expression for a time interval job '" + jbm.getUid() + "': " + timeExpression);
				String intervalType = timeExpression.substring(0, timeExpression.indexOf(":")).toLowerCase();
				int time = Integer.parseInt(timeExpression.substring(timeExpression.indexOf(":") + 1));
				if ("sec".equals(intervalType))
					scheduleBuilder = SimpleScheduleBuilder.repeatSecondlyForever(time);
				else if ("min".equals(intervalType))
					scheduleBuilder = SimpleScheduleBuilder.repeatMinutelyForever(time);
				else if ("hour".equals(intervalType))
					scheduleBuilder = SimpleScheduleBuilder.repeatHourlyForever(time);
				break;
			}
			default : {
				throw new IllegalStateException("Unkown trigger type (" + jbm.getTriggerType() + ") on job '" + jbm.getUid() + "'");
			}
		}

		// Only JAVA and DB_PROCEDURE jobs have their required field checked; other action types
		// pass this switch unchanged.
		switch (jbm.getActionType()) {
			case JobMetadata.ACTION_TYPE.JAVA : {
				if (jbm.getJobAction() == null)
					throw new IllegalStateException("Java JobAction is null on job '" + jbm.getUid() + "'");
				break;
			}
			case JobMetadata.ACTION_TYPE.DB_PROCEDURE : {
				if (jbm.getTargetName() == null)
					throw new IllegalStateException("Database procedure name is null on job '" + jbm.getUid() + "'");
				break;
			}
		}

		// The trigger key is "trigger:" plus the uid; with no start time set, it starts at the
		// current time.
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity("trigger:" + jbm.getUid()).withSchedule(scheduleBuilder).build();
		log("adding job [" + "uid: " + jbm.getUid() + ", description: " + jbm.getDescription() + "] ...");
		try {
			// Deleting first lets a refresh replace a scheduled job without a duplicate-key
			// failure. The new JobData starts `totalExecutions` from zero, while the static
			// statistics entry for the uid is kept.
			scheduler.deleteJob(JobKey.jobKey(jbm.getUid()));
			// Set before scheduleJob: a trigger that fires at once can start jobBody, which reads
			// it, before scheduleJob returns. The -1 duration marks a job that has not run yet.
			((OperableTrigger) trigger).computeFirstFireTime(null);
			jobData.lastExecutionInfo = new SchedulerRuntimeDelegation.ExecutionInfo(SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL, null, null, -1,
																																							 trigger.getNextFireTime(),
																																							 "");
			scheduler.scheduleJob(jobd, trigger);
			// The ADDED update sets the status to normal and the next execution to the first fire
			// time; it records no duration, since only a FINISEHD update does.
			updateJobStatistics(jobData, SchedulerRuntimeDelegation.StatisticType.ADDED);
			if (statisticListener != null) {
				statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(),
																						 jobStatistics.get(jobData.jobMetadata.getUid()),
																						 SchedulerRuntimeDelegation.StatisticType.ADDED);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Prefers the name stored by `create`; if it is null, the name is rebuilt with the same rule
	 * `create` uses.
	 */
	private void unregisterMBean(SchedulerRuntime scheduler) {
		try {
			log("unregister mbean from: " + scheduler.name);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objName = scheduler.oName;
			if (objName == null) {
				if (scheduler.runtimeDelegation.getJmxName() == null)
					objName = new ObjectName("Scheduler:type=" + scheduler.name);
				else
					objName = new ObjectName(scheduler.runtimeDelegation.getJmxName());
			}
			mbs.unregisterMBean(objName);
			log("unregistred mbean: " + scheduler.name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Work run by `doWithCallbacksClassloader`; it may throw checked exceptions, which the caller
	 * wraps.
	 */
	private static interface CodeBlock {
		Object call() throws Exception;
	}

	/**
	 * Quartz will not run two executions of the same job key at once, so a run that overruns its
	 * interval delays the next firing instead of overlapping it.
	 */
	@DisallowConcurrentExecution
	public static class JobDelegation implements Job {

		/**
		 * Quartz's default job factory makes a new instance for every firing, so these fields
		 * describe only the current execution.
		 */
		public JobData jobDataInstance = null;
		public JobExecutionContext actualJec;

		/**
		 * Lets code outside `jobBody` record a failure for a uid without throwing; `jobBody` reads
		 * and clears it after the action. The map is static and keyed by uid, so it is shared by
		 * all runtimes.
		 */
		private static Map<String, Throwable> errorTrace = new HashMap<String, Throwable>();

		public static synchronized void registryError(String jobId, Throwable error) {
			errorTrace.put(jobId, error);
		}

		private static synchronized Throwable getError(String jobId) {
			return errorTrace.get(jobId);
		}

		private static synchronized void unregistryError(String jobId) {
			errorTrace.remove(jobId);
		}

		/**
		 * A listener veto skips only non-internal jobs, and internal jobs run anyway. If the
		 * listener itself throws, the error is printed and the job runs.
		 */
		public void execute(final JobExecutionContext jec) throws JobExecutionException {
			this.jobDataInstance = JobData.get(jec.getJobDetail());
			final JobData jobData = JobData.get(jec.getJobDetail());
			boolean canExec = true;

			try {
				if (executionListener != null) {
					canExec = executionListener.canExecute(jobData.jobMetadata);
					if (!canExec) {
						if (!jobData.jobMetadata.isInternal()) {
							System.out.println("[Cukoo] job " + jobData.jobMetadata.getUid() + " sendo ignorado pelo execution listener: "
									                                                            + executionListener.getClass().getName());
							return;
						} else {
							System.out.println("[Cukoo] job " + jobData.jobMetadata.getUid() + " nï¿½o sera ignorado pois e um job interno.");
						}
					}
				}
			} catch (Exception e) {
				System.out.println("[Cukoo] erro ao verificar o ExecutionListener do scheduler.");
				e.printStackTrace();
			}

			CodeBlock block = new CodeBlock() {
				public Object call() throws Exception {
					jobBody(jec, jobData);
					return null;
				}
			};
			jobData.schedRuntime.doWithCallbacksClassloader(block, jobData.jobMetadata.getUid());
		}

		/**
		 * Records the start, builds the action, runs it with optional login and a transaction,
		 * records an error or a finish, and then calls the job listener. All steps run on the
		 * Quartz worker thread.
		 */
		private void jobBody(JobExecutionContext jec, JobData jobData) throws org.quartz.JobExecutionException {
			this.actualJec = jec;
			try {
				// A STARTED update adds one to the statistics execution count and recomputes the
				// average against the duration total so far.
				updateJobStatistics(jobData, SchedulerRuntimeDelegation.StatisticType.STARTED);
				if (statisticListener != null) {
					statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(),
																							 jobStatistics.get(jobData.jobMetadata.getUid()),
																							 SchedulerRuntimeDelegation.StatisticType.STARTED);
				}

				if (jobData.schedRuntime.runtimeDelegation.getJobListener() != null)
					jobData.schedRuntime.runtimeDelegation.getJobListener().beforeExecution(jobData.jobMetadata, jobData.lastExecutionInfo);
				jobData.runningThread = Thread.currentThread();
				Runnable action = null;
				// A one-element array is used because the context is set only for JAVA jobs and is
				// read again after the switch; it stays null for procedure jobs.
				final ScheduledActionContext[] ctx = new ScheduledActionContext[1];

				switch (jobData.jobMetadata.getActionType()) {
					case JobMetadata.ACTION_TYPE.JAVA : {
						ctx[0] = new ScheduledActionContext(jobData.schedRuntime, jobData.jobMetadata);
						action = new Runnable() {
							public void run() {
								jobData.jobMetadata.getJobAction().onTime(ctx[0]);
							}
						};
						break;
					}
					case JobMetadata.ACTION_TYPE.DB_PROCEDURE : {
						action = new Runnable() {
							public void run() {
								SchedulerRuntimeDelegation.ConnectionHolder ch = null;
								try {
									ch = jobData.env.getConnectionHolder(jobData.jobMetadata);
									Connection con = ch.get();
									// The JDBC escape syntax calls the procedure named in the
									// metadata, with no parameters. A query timeout of 0 means no
									// time limit, and the connection holder is closed in `finally`
									// even on failure.
									try (CallableStatement cstm = con.prepareCall("{call " + jobData.jobMetadata.getTargetName() + " }")) {
										cstm.setQueryTimeout(0);
										cstm.execute();
									}
								} catch (Exception e) {
									throw new IllegalStateException(e);
								} finally {
									if (ch != null)
										ch.close();
								}
							}
						};
						break;
					}
				}

				Throwable error = null;
				int status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL;
				Date startTime = new Date();

				try {
					// A job runs under a login only when it has login data; a login failure is
					// wrapped and handled as a failed run, and logout is still attempted in
					// `finally`.
					if (jobData.jobMetadata.getLoginData() != null)
						try {
							jobData.env.login(jobData.jobMetadata);
						} catch (Exception e) {
							throw new IllegalStateException("Job login error.", e);
						}

					// The action context is registered only for the length of the action and
					// unregistered even if it throws.
					try {
						if (ctx[0] != null)
							ctx[0].registry();
						// AUTO runs the action in a transaction; every other transaction type runs
						// it without one.
						if (jobData.jobMetadata.getTxType() == JobMetadata.TRANSACTION.AUTO)
							jobData.env.runWithTransaction(jobData.jobMetadata, action);
						else 
							jobData.env.runWithoutTransaction(jobData.jobMetadata, action);
					} finally {
						if (ctx[0] != null)
							ctx[0].unregistry();
					}

					// An error recorded through `registryError` during the run marks it as failed
					// even when the action returned normally; it is removed so that the next run
					// starts clear.
					error = getError(jobData.jobMetadata.getUid());
					if (error != null) {
						unregistryError(jobData.jobMetadata.getUid());
						status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR;
						jobData.lastExecutionInfo =
							new SchedulerRuntimeDelegation.ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(),
																													 jec.getNextFireTime(), ctx[0] != null ? ctx[0].getInfo() : null);
						updateJobStatistics(jobData, SchedulerRuntimeDelegation.StatisticType.ERROR);
						if (statisticListener != null) {
							statisticListener.onStatisticChanged(jobData.jobMetadata, 
																									 jobData.jobMetadata.getUid(),
																									 jobStatistics.get(jobData.jobMetadata.getUid()),
																									 SchedulerRuntimeDelegation.StatisticType.ERROR);
						}
					}
				} catch (Throwable e) {
					error = e;
					status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR;
					jobData.lastExecutionInfo =
						new SchedulerRuntimeDelegation.ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(),
																												 jec.getNextFireTime(), ctx[0] != null ? ctx[0].getInfo() : null);
					updateJobStatistics(jobData, SchedulerRuntimeDelegation.StatisticType.ERROR);
					if (statisticListener != null) {
						statisticListener.onStatisticChanged(jobData.jobMetadata, 
																								 jobData.jobMetadata.getUid(),
																								 jobStatistics.get(jobData.jobMetadata.getUid()),
																								 SchedulerRuntimeDelegation.StatisticType.ERROR);
					}
				} finally {
					if (jobData.jobMetadata.getLoginData() != null)
						try {
							jobData.env.logout(jobData.jobMetadata);
						} catch(Exception e) {}
				}

				// Rebuilt after both paths with the final status and a measured duration. Example:
				// a run starting at 10:00:00.000 and ending at 10:00:02.500 records 2500 ms, which
				// the FINISEHD update adds to the duration total.
				jobData.lastExecutionInfo =
					new SchedulerRuntimeDelegation.ExecutionInfo(status, error, startTime, System.currentTimeMillis() - startTime.getTime(), jec.getNextFireTime(),
																											 ctx[0] != null ? ctx[0].getInfo() : null);
				// Counts finished runs for this JobData only, while the statistics count started
				// runs.
				jobData.totalExecutions++;
				updateJobStatistics(jobData, SchedulerRuntimeDelegation.StatisticType.FINISEHD);
				if (statisticListener != null) {
					statisticListener.onStatisticChanged(jobData.jobMetadata, jobData.jobMetadata.getUid(),
																							 jobStatistics.get(jobData.jobMetadata.getUid()),
																							 SchedulerRuntimeDelegation.StatisticType.FINISEHD);
				}
				if (jobData.schedRuntime.runtimeDelegation.getJobListener() != null)
					jobData.schedRuntime.runtimeDelegation.getJobListener().afterExecution(jobData.jobMetadata, jobData.lastExecutionInfo);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Per-job state shared by the scheduler and the executing job through the JobDetail data map;
	 * `addJob` creates a new one each time a job is added or replaced.
	 */
	private static class JobData {

		private JobMetadata jobMetadata; // A definiï¿½ï¿½o original do Job
		private SchedulerRuntimeDelegation.Environment env; // Referï¿½ncia ï¿½ implementaï¿½ï¿½o do Environment
		// para execuï¿½ï¿½o do Job
		private SchedulerRuntime schedRuntime; // Referï¿½ncia ï¿½ lï¿½gica genï¿½rica do Cuckoo
		private SchedulerRuntimeDelegation.ExecutionInfo lastExecutionInfo; // Informaï¿½ï¿½o sobre a ï¿½ltima execuï¿½ï¿½o
		private long totalExecutions;
		private Thread runningThread;

		/**
		 * The single data-map key under which the JobData object is stored and read back.
		 */
		private static final String JOB_DATA_MAP_KEY = "_JOB.DATA$";

		private void inject(JobDetail jd) {
			jd.getJobDataMap().put(JOB_DATA_MAP_KEY, this);
		}

		private static JobData get(JobDetail jd) {
			return (JobData) jd.getJobDataMap().get(JOB_DATA_MAP_KEY);
		}
	}

	/**
	 * Builds a text report of every job key in this scheduler, using the runtime's locale strings
	 * and the format dd/MM/yyyy HH:mm:ss.
	 */
	public String listJobs() {
		try {
			Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.anyJobGroup());
			StringBuffer result = new StringBuffer();
			if (jobs.isEmpty()) {
				result.append(localeStrings.getString(I18nKeys.NO_REGISTERED_JOB.getValue()));
			} else {
				result.append(localeStrings.getString(I18nKeys.LISTING_RUNNING_JOBS.getValue()));
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				int count = 1;
				for (JobKey jkey : jobs) {
					JobDetail jd = scheduler.getJobDetail(jkey);
					JobData jobData = JobData.get(jd);
					JobMetadata jbm = jobData.jobMetadata;
					result.append("#").append(count++).append("\n");
					result.append(jbm.toString());
					String status = "";
					// `addJob` always sets this value, so a job that has not run yet shows a
					// duration of -1 and its first fire time.
					if (jobData.lastExecutionInfo != null) {
						if (jobData.lastExecutionInfo.getStatus() == SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL)
							status = localeStrings.getString(I18nKeys.NORMAL.getValue());
						else
							status = localeStrings.getString(I18nKeys.ERROR.getValue());
						result.append(localeStrings.getString(I18nKeys.TOTAL_EXECUTIONS.getValue())).append(jobData.totalExecutions).append("\n");
						if (jobData.lastExecutionInfo.getStartTime() != null)
							result.append(localeStrings.getString(I18nKeys.EXECUTIONS.getValue())).append(sdf.format(jobData.lastExecutionInfo.getStartTime()));
						result.append(localeStrings.getString(I18nKeys.DURATION.getValue())).append(jobData.lastExecutionInfo.getDuration());
						if (jobData.lastExecutionInfo.getNextFire() != null)
							result.append(localeStrings.getString(I18nKeys.NEXT.getValue())).append(sdf.format(jobData.lastExecutionInfo.getNextFire()));
						result.append(localeStrings.getString(I18nKeys.STATUS.getValue()));
						result.append(status).append("]\n");
						result.append(localeStrings.getString(I18nKeys.EXECUTION_INFO.getValue()));
						if (jobData.lastExecutionInfo.getStatus() == SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR && jobData.lastExecutionInfo.getError() != null)
							result.append(jobData.lastExecutionInfo.getError());
						if (jobData.lastExecutionInfo.getExecInfo() != null)
							result.append("\n").append(jobData.lastExecutionInfo.getExecInfo());
						result.append("\n");
					} else {
						result.append(localeStrings.getString(I18nKeys.NO_EXECUTION_REGISTERED.getValue()));
					}
					result.append("----------------------------------------------\n");
				}
			}
			return result.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lists only the jobs running in this runtime's scheduler, with a live stack for each thread;
	 * any failure ends the listing and appends the exception message to what was built so far.
	 */
	public String listRunningJobs() {
		StringBuffer result = new StringBuffer();
		try {
			List<JobExecutionContext> jobs = scheduler.getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				int count = 1;
				for (JobExecutionContext jec : jobs) {
					JobData jobData = JobData.get(jec.getJobDetail());
					result.append("#").append(count++);
					result.append("\nuid: ").append(jobData.jobMetadata.getUid());
					result.append(localeStrings.getString(I18nKeys.DESCRIPTION.getValue())).append(jobData.jobMetadata.getDescription()).append("'");
					result.append(localeStrings.getString(I18nKeys.STARTED.getValue())).append(sdf.format(jec.getFireTime()));
					result.append(localeStrings.getString(I18nKeys.THREAD.getValue())).append(jobData.runningThread.getName());
					result.append(localeStrings.getString(I18nKeys.STACK_TRACE.getValue()));
					result.append(stackTrace(jobData.runningThread));
					result.append("\n--------------------------------------\n");
				}
			} else {
				result.append(localeStrings.getString(I18nKeys.NO_RUNNING_JOB.getValue()));
			}
		} catch (Exception e) {
			result.append(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Skips frames whose text starts with "sun.reflect." and renames proxy frames; for example
	 * "$Proxy12.run(Unknown Source)" becomes "GeneratedProxy.run(Unknown Source)". The trace is
	 * taken at the moment of the call, so the thread may have moved on.
	 */
	private String stackTrace(Thread t) {
		StringBuffer idBuf = new StringBuffer();
		StackTraceElement[] stackElement = t.getStackTrace();
		for (int i = 0; i < stackElement.length; i++) {
			String elem = stackElement[i].toString();

			// Try to suppress some unwanted elements
			if (elem.startsWith("sun.reflect."))
				continue;

			if (elem.startsWith("$Proxy")) {
				elem = "GeneratedProxy" + elem.substring(elem.indexOf('.'));
			}
			idBuf.append("\n\t").append(elem);
		}
		return idBuf.toString();
	}

	@Override
	public void clearCache(String moduleID) {
	}

	/**
	 * Totals per uid, changed only through the class-locked update methods of the runtime.
	 */
	public static class JobStatistics {
		private Date lastExecution;
		private Date nextExecution;
		private String info;
		private int status;
		private long lastExecDuration;
		private long averageExecDuration;
		private int totalExecutions;
		private int totalErrors;
		private long totalDuration;
		private String error;
		private Throwable errorTrace;
		private long maxTimeExec;
		private long minTimeExec;

		public Date getLastExecution() {
			return lastExecution;
		}

		public Date getNextExecution() {
			return nextExecution;
		}

		public String getInfo() {
			return info;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Setting NORMAL clears the message and the trace but keeps `totalErrors`.
		 */
		public void setStatus(int status) {
			this.status = status;
			if (status == SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL) {
				error = "";
				errorTrace = null;
			}
		}

		public long getLastExecDuration() {
			return lastExecDuration;
		}

		public long getAverageExecDuration() {
			return averageExecDuration;
		}

		public int getTotalExecutions() {
			return totalExecutions;
		}

		public long getTotalDuration() {
			return totalDuration;
		}

		public String getError() {
			return error;
		}

		public Throwable getErrorTrace() {
			return errorTrace;
		}

		public int gettoTalErrors() {
			return totalErrors;
		}

		private void setErrorTrace(Throwable ex) {
			status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR;
			error = ex.getLocalizedMessage();
			errorTrace = ex;
			totalErrors++;
		}

		/**
		 * Counts an error only for an ERROR update. Example: a failing run triggers an ERROR
		 * update that counts one, then a FINISEHD update that still sees the error status and
		 * refreshes the fields without counting again.
		 */
		private void setErrorTrace(Throwable ex, SchedulerRuntimeDelegation.StatisticType statisticType) {
			status = SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR;
			error = ex.getLocalizedMessage();
			errorTrace = ex;
			if (statisticType == SchedulerRuntimeDelegation.StatisticType.ERROR) {
				totalErrors++;
			}
		}

		/**
		 * Called on STARTED, so the average is recomputed before the run's duration is known.
		 */
		private void addTotalExecutions() {
			totalExecutions++;
			recalcAvg();
		}

		/**
		 * The -1 duration of a job that has not run is excluded from the minimum, and a minimum of
		 * 0 is treated as unset. Example: durations 300 and then 120 give a maximum of 300 and a
		 * minimum of 120.
		 */
		private void setLastExecDuration(long lastExecDuration) {
			totalDuration = totalDuration + lastExecDuration;
			this.lastExecDuration = lastExecDuration;
			recalcAvg();

			if (maxTimeExec < lastExecDuration) {
				maxTimeExec = lastExecDuration;
			}
			if ((minTimeExec > lastExecDuration || minTimeExec == 0) && lastExecDuration != -1) {
				minTimeExec = lastExecDuration;
			}
		}

		/**
		 * Integer division truncates: a total of 1000 ms over 3 executions gives 333.
		 */
		private void recalcAvg() {
			averageExecDuration = totalDuration / totalExecutions;
		}

		public int getTotalErrors() {
			return totalErrors;
		}

		private void setLastExecution(Date lastExecution) {
			this.lastExecution = lastExecution;
		}

		private void setNextExecution(Date nextExecution) {
			this.nextExecution = nextExecution;
		}

		public long getMaxTimeExec() {
			return maxTimeExec;
		}

		public long getMinTimeExec() {
			return minTimeExec;
		}

	}

	/**
	 * Chooses which LocaleStrings table the reports use; each constant carries its language tag.
	 */
	public enum Locale {
		PT_BR("pt_BR"),
		EN_US("en_US");

		private String value;

		Locale(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	// functions for get quartzs properties
	private Properties getSchedulerFactoryProps() {
		// The relative resource name resolves inside the org.quartz package. An IOException is
		// logged, and loading continues with only the properties set here.
		Properties prop = new Properties();
		try (InputStream in = Scheduler.class.getResourceAsStream("quartz.properties")) {
			prop.load(in);
		} catch (IOException e) {
			System.out.println("Erro ao carregar arquivo quartz.properties.");
			e.printStackTrace();
		}
		// The runtime name becomes the Quartz instance name, and StdSchedulerFactory returns one
		// scheduler per instance name, so runtimes with different names get separate schedulers.
		prop.put("org.quartz.scheduler.instanceName", name);
		return prop;
	}

	/**
	 * One listener shared by every runtime; set it before jobs run so that the ADDED and STARTED
	 * events reach it.
	 */
	public static void setStatisticListener(SchedulerRuntimeDelegation.StatisticListener stListener) {
		statisticListener = stListener;
	}

	/**
	 * Synchronized on the class so that updates from concurrent worker threads do not interleave.
	 * The entry is created on first use, an error status in the last execution info overrides the
	 * normal status, and only FINISEHD records a duration and a last-execution time.
	 */
	private static synchronized void updateJobStatistics(JobData jb, SchedulerRuntimeDelegation.StatisticType statisticType) {
		final JobMetadata jmd = jb.jobMetadata;
		final SchedulerRuntimeDelegation.ExecutionInfo info = jb.lastExecutionInfo;
		JobStatistics statistic = jobStatistics.get(jmd.getUid());

		if (statistic == null) {
			statistic = new JobStatistics();
			jobStatistics.put(jmd.getUid(), statistic);
		}

		if (statisticType == SchedulerRuntimeDelegation.StatisticType.STARTED) {
			statistic.addTotalExecutions();
		}

		if (info.getStatus() == SchedulerRuntimeDelegation.ExecutionInfo.STATUS_ERROR) {
			statistic.setErrorTrace(info.getError(), statisticType);
		} else {
			statistic.setStatus(SchedulerRuntimeDelegation.ExecutionInfo.STATUS_NORMAL);
		}

		if (statisticType == SchedulerRuntimeDelegation.StatisticType.FINISEHD) {
			statistic.setLastExecDuration(info.getDuration());
			statistic.setLastExecution(new Date());
		}
		statistic.setNextExecution(info.getNextFire());
		statistic.info = info.getExecInfo();
	}

	/**
	 * Changes only the next-execution date, and does nothing for a uid that has no statistics yet.
	 */
	private static synchronized void updateJobStatusStatistics(String jobId, SchedulerRuntimeDelegation.StatisticType statisticType) {

		JobStatistics statistic = jobStatistics.get(jobId);
		if (statistic == null) {
			return;
		}

		if (statisticType == SchedulerRuntimeDelegation.StatisticType.PAUSED) {
			statistic.setNextExecution(null);
		}

		if (statisticType == SchedulerRuntimeDelegation.StatisticType.RESUMED) {
			statistic.setNextExecution(new Date());
		}

	}

	/**
	 * Affects only later `addJob` calls; jobs that are already scheduled stay in place.
	 */
	public static void addOnlyJob(String jobId) {
		onlyJobsFilter.add(jobId);
	}

	/**
	 * Applies only while `ignoreSchedule` is true, and still has to pass `onlyJobsFilter` when
	 * that set is not empty.
	 */
	public static void addForceJob(String jobId) {
		forceJobsFilter.add(jobId);
	}

	/**
	 * Shared by all runtimes and consulted at each firing before the job body runs.
	 */
	public static void setExecutionListener(SchedulerRuntimeDelegation.ExecutionListener listener) {
		executionListener = listener;
	}
	
	/**
	 * Set by `create` only after `init`, so it is null while the jobs load; `unregisterMBean`
	 * rebuilds the name when it is null.
	 */
	private ObjectName oName;
}
