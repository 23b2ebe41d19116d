/*
 * Operations that take a uid act on this runtime's jobs. listJobs and listRunningJobs return
 * localized text reports.
 */
package org.garravio.core;

/**
 * Management operations of a SchedulerRuntime, which create registers as a standard MBean.
 */
public interface SchedulerRuntimeMBean {

	void startJob(String jobUid);

	void stopJob(String jobUid);

	void refreshJob(String jobUid);

	void refreshAllJobs();

	String listJobs();

	String listRunningJobs();

	void clearCache(String moduleID);
}
