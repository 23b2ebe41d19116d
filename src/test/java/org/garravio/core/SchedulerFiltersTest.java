/*
 * Checks the static job filters. After addOnlyJob, only the listed uids are scheduled. With
 * ignoreSchedule set, only forced jobs are scheduled. The finally block resets the flag and stops
 * every runtime so that this state cannot reach other work in the JVM.
 */
package org.garravio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.garravio.example.SchedulerExample;
import org.junit.Test;

/**
 * The job filters are static and cannot be cleared: surefire runs this class in a JVM of its own.
 */
public class SchedulerFiltersTest {

	@Test
	public void onlyTheFilteredOrForcedJobsAreScheduled() {
		SchedulerRuntime.addOnlyJob("filter.only");
		// filter.forced is also put on the only-list, so the only-list alone is not what drops
		// filter.only later.
		SchedulerRuntime.addOnlyJob("filter.forced");
		try {
			String jobs = SchedulerRuntime.create("filter.only", new SchedulerExample(
					SchedulerRuntimeTest.job("filter.only", "hour:1", ctx -> {}), SchedulerRuntimeTest.job("filter.other", "hour:1", ctx -> {})), "test").listJobs();
			assertTrue(jobs, jobs.contains("uid: filter.only,"));
			assertFalse(jobs, jobs.contains("uid: filter.other,"));

			// With ignoreSchedule set, filter.only is dropped from the second runtime even though
			// it is on the only-list. Forcing is what keeps filter.forced.
			SchedulerRuntime.ignoreSchedule = true;
			SchedulerRuntime.addForceJob("filter.forced");
			jobs = SchedulerRuntime.create("filter.forced", new SchedulerExample(
					SchedulerRuntimeTest.job("filter.forced", "hour:1", ctx -> {}), SchedulerRuntimeTest.job("filter.only", "hour:1", ctx -> {})), "test").listJobs();
			assertTrue(jobs, jobs.contains("uid: filter.forced,"));
			assertFalse(jobs, jobs.contains("uid: filter.only,"));
		} finally {
			SchedulerRuntime.ignoreSchedule = false;
			SchedulerRuntime.stopAllJobs();
		}
	}
}
