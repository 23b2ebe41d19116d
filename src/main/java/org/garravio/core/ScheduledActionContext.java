/*
 * Carries one run's runtime, job metadata and the info text the action sets. Between registry and
 * unregistry it is bound to the running thread, so code with no ctx parameter still reaches it
 * through getCurrent.
 */
package org.garravio.core;

/**
 * Built for each run of a Java job. While the job runs it is the current context of the thread
 * that runs it; the text recorded with setInfo goes into the run's execution info.
 */
public class ScheduledActionContext {

	/**
	 * One value per thread, so jobs running at once on different threads each see only their own
	 * context.
	 */
	private static final ThreadLocal<ScheduledActionContext> current = new ThreadLocal<ScheduledActionContext>();

	private final SchedulerRuntime runtime;
	private final JobMetadata jobMetadata;
	private String info;

	ScheduledActionContext(SchedulerRuntime runtime, JobMetadata jobMetadata) {
		this.runtime = runtime;
		this.jobMetadata = jobMetadata;
	}

	/**
	 * The context of the job running on this thread, or null outside a run.
	 */
	public static ScheduledActionContext getCurrent() {
		return current.get();
	}

	/**
	 * Must be paired with unregistry on the same thread. Otherwise a pooled thread keeps returning
	 * this context to later work.
	 */
	void registry() {
		current.set(this);
	}

	void unregistry() {
		current.remove();
	}

	public SchedulerRuntime getRuntime() {
		return runtime;
	}

	public JobMetadata getJobMetadata() {
		return jobMetadata;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
